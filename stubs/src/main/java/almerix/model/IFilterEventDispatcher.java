// Stand-in for the filter model library (almerix.model): a (runnable) filter that sends events to its listeners.
package almerix.model;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Implementers only keep a live, thread-safe collection of listeners (e.g. a CopyOnWriteArrayList) and return it
 * from {@link #registeredListeners()}; {@link #dispatchFilterEvent} delivers an event to each of them on the caller's
 * thread.
 */
public interface IFilterEventDispatcher {

    Collection<IFilterEventListener> registeredListeners();

    default void addFilterEventListener(IFilterEventListener listener) {
        Collection<IFilterEventListener> listeners = registeredListeners();
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    default void removeFilterEventListener(IFilterEventListener listener) {
        registeredListeners().remove(listener);
    }

    default void dispatchFilterEvent(IFilterEvent event) {
        for (IFilterEventListener listener : new ArrayList<>(registeredListeners())) {
            listener.handlerFilterEvent(event);
        }
    }
}
