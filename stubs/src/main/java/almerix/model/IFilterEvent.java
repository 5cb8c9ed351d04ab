// Stand-in for the filter model library (almerix.model): marker of the events a filter sends to its listeners.
package almerix.model;

public interface IFilterEvent {
}
