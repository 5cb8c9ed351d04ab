// Stand-in for the filter model library (almerix.model): receives the events of the dispatchers it registers with.
package almerix.model;

public interface IFilterEventListener {

    /** Called on the dispatcher's thread for each event it dispatches. */
    default void handlerFilterEvent(IFilterEvent event) {
    }

    default void registerDispatcher(IFilterEventDispatcher dispatcher) {
        dispatcher.addFilterEventListener(this);
    }

    /** Tolerates a dispatcher this listener is no longer registered with. */
    default void deregisterDispatcher(IFilterEventDispatcher dispatcher) {
        dispatcher.removeFilterEventListener(this);
    }
}
