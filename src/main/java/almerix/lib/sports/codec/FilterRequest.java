/*
 * Wraps FilterData with a request id, exposing the namespace and rules by delegating to it. JSON
 * output lists requestId and namespace first and omits the FilterData object itself.
 */
package almerix.lib.sports.codec;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Collection;

import almerix.model.IDataFilterRule;

@JsonPropertyOrder({"requestId", "namespace"})
public class FilterRequest {

  private final int requestId;
  private final FilterData filterData;
  public static final int IGNORED_REQUEST_ID = -1;

  // The one-argument form stores IGNORED_REQUEST_ID (-1) as the id.
  public FilterRequest(FilterData filterData) {
    this(IGNORED_REQUEST_ID, filterData);
  }

  public FilterRequest(int requestId, FilterData filterData) {
    this.filterData = filterData;
    this.requestId = requestId;
  }

  public int getRequestId() {
    return requestId;
  }

  // filterData must be non-null here and in getFilterRules, or these calls throw
  // NullPointerException.
  public String getNamespace() {
    return filterData.getNamespace();
  }


  public Collection<IDataFilterRule> getFilterRules() {
    return filterData.getFilterRules();
  }

  @JsonIgnore
  public FilterData getFilterData() {
    return filterData;
  }
}
