/*
 * Maps an input stream name to an output name and reports aggregation.
 */
package almerix.lib.sports.core;

public interface StreamNameMapper {

    public String getOutputStreamName(String inputStreamName);

    public boolean isAggregated();

}
