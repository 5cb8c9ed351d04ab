/*
 * Maps data filters to endpoint groups. Requests without a filter share one relay group. Each
 * distinct filter gets its own group from the factory, which is wired to the filter listener and
 * registered with the stream command processor the first time it is made. Filter groups are torn
 * down and dropped once they hold no dispatchers. Lookups find every group that contains a given
 * dispatcher.
 */
package almerix.lib.sports.dispatch;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import almerix.lib.sports.receive.StreamCommandProcessor;
import almerix.model.IDataFilter;
import almerix.model.IFilterEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EPGCache implements IFilterEventListener
{
    private static Logger log = LoggerFactory.getLogger(EPGCache.class);
    private Map<IDataFilter, IEndPointGroup> cachedTEPGs;
    private IEndPointGroup relayEPG;
    private OutFactory.EPGFactory epgFactory;
    private FilterListenerImpl filterListener;
    private StreamCommandProcessor scp;

    @Inject
    public EPGCache(OutFactory.EPGFactory epgFactory, FilterListenerImpl filterListener,
        StreamCommandProcessor scp)
    {
        this.epgFactory = epgFactory;
        this.filterListener = filterListener;
        // Gives the filter listener a back-reference to this cache.
        this.filterListener.setEpgCache(this);

        this.scp = scp;

        relayEPG = epgFactory.createREPG();
        cachedTEPGs = new ConcurrentHashMap<>();

        // The relay group is registered once, here, and destroyEPG never deregisters it.
        this.scp.registerEPG(relayEPG);
    }

    public synchronized IEndPointGroup createEPG(IDataFilter filter, String stream)
    {
        // No filter means the relay stream, which shares the single relay EPG
        if (filter == null)
        {
            return relayEPG;
        }

        // Deal with concurrency
        IEndPointGroup epg = cachedTEPGs.get(filter);
        if (epg == null)
        {
            IEndPointGroup tepg = epgFactory.createTEPG();
            IEndPointGroup prev = cachedTEPGs.putIfAbsent(filter, tepg);
            if (prev == null)
            {
                // Only the first call should register here
                filterListener.setupFilter(tepg, filter);
                scp.registerEPG(tepg);
            }
        }

        // Runs on every call, for a reused group as well as a new one, so each stream that asks
        // for the filter gets createEPGCP on the shared group.
        cachedTEPGs.get(filter).createEPGCP(stream);
        printStat();

        return cachedTEPGs.get(filter);
    }

    public synchronized void destroyEPG(IEndPointGroup epg)
    {
        if (epg == relayEPG)
        {
            return;
        }

        // A group that still holds dispatchers is left in place. Only an empty group is torn down,
        // removed from the cache, deregistered and cleaned up.
        if (epg.isEmpty())
        {
            filterListener.teardownFilter(epg);

            // Remove TEPG
            removeFromCache(epg.getFilter());

            scp.deregisterEPG(epg);
            epg.cleanUp();
        }
        // This line is logged on both paths, whether or not the group was destroyed.
        log.debug("Destroying epg for filter: {}", epg.getFilter());
        printStat();
    }

    void addToCache(IEndPointGroup epg)
    {
        // Keyed by the group's own filter, so any existing entry for that filter is replaced.
        cachedTEPGs.put(epg.getFilter(), epg);
    }

    IEndPointGroup removeFromCache(IDataFilter filter)
    {
        return cachedTEPGs.remove(filter);
    }

    public IEndPointGroup getEPG(IDataFilter filter)
    {
        return cachedTEPGs.get(filter);
    }

    public IEndPointGroup getEPG(IEndPointDispatcher epd)
    {
        // When the dispatcher belongs to several groups, the relay group is returned if it holds
        // the dispatcher; otherwise the first match in map order is returned.
        Collection<IEndPointGroup> epgs = getEPGs(epd);
        if (epgs.isEmpty())
        {
            return null;
        }
        else
        {
            return epgs.iterator().next();
        }
    }

    public Collection<IEndPointGroup> getEPGs(IEndPointDispatcher epd)
    {
        List<IEndPointGroup> epgs = new ArrayList<>();
        // The relay group is checked first, then the filter groups in ConcurrentHashMap iteration
        // order, which is not fixed.
        if (relayEPG.hasEPD(epd.getStream(), epd.id()))
        {
            epgs.add(relayEPG);
        }

        for (IEndPointGroup epg : cachedTEPGs.values())
        {
            if (epg.hasEPD(epd.getStream(), epd.id()))
            {
                epgs.add(epg);
            }
        }

        return epgs;
    }

    public IEndPointGroup getRelayEPG()
    {
        return relayEPG;
    }

    public FilterListenerImpl getFilterListenerImpl()
    {
        return filterListener;
    }

    public void printStat()
    {
        log.debug("TEPG Count: {}", cachedTEPGs.size());
    }
}
