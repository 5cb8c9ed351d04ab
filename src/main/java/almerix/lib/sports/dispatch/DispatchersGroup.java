/*
 * Tracks the endpoint dispatchers for a named stream in a ConcurrentHashMap, so registration,
 * removal and lookup by id can run from several threads.
 */
package almerix.lib.sports.dispatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Dispatchers of one stream, keyed by dispatcher id
class DispatchersGroup
{
    private String stream;
    private Map<String, IEndPointDispatcher> dispatchers;

    public DispatchersGroup(String stream)
    {
        dispatchers = new ConcurrentHashMap<>();
        this.stream = stream;
    }

    public void addEpd(IEndPointDispatcher epd)
    {
        // A dispatcher whose id is already present replaces the earlier entry.
        dispatchers.put(epd.id(), epd);
    }

    public void removeEpd(IEndPointDispatcher epd)
    {
        // Removes by id alone, so a different instance sharing the id is removed too.
        dispatchers.remove(epd.id());
    }

    public IEndPointDispatcher get(String id)
    {
        return dispatchers.get(id);
    }

    public Collection<IEndPointDispatcher> getAll()
    {
        // Copies the values so callers iterate a snapshot that later adds or removals do not
        // change.
        return new ArrayList<>(dispatchers.values());
    }

    public boolean isEmpty()
    {
        return dispatchers.isEmpty();
    }

    public String getStreamName()
    {
        return stream;
    }
}
