/*
 * Tracks which endpoint serves each sports-feed stream and sends control messages to those
 * endpoints. When consumption starts, onEvent records the stream's endpoint in streamSources, then
 * sends the current filter (or a filter-remove when none is set) followed by the start-subscribe
 * message; error and stop events drop the stream from the map. sendMessage tags each wrapper with
 * the stream name and looks the endpoint up in that map, so a stream must be registered before
 * anything can reach it. updateFilter stores a new filter and pushes it to every registered
 * stream, returning the request ids used, while sendKeepAlive pings each distinct endpoint once.
 */
package almerix.lib.sports.receive;

import com.google.inject.Inject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.events.EPEvent;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.core.keepalive.KeepAliveGroupProcessor;
import almerix.lib.delivery.core.metainfo.StreamNameCode;
import almerix.lib.delivery.module.subscriber.StreamId;
import almerix.lib.delivery.module.subscriber.events.ConsumptionErrorEvent;
import almerix.lib.delivery.module.subscriber.events.ConsumptionStartEvent;
import almerix.lib.delivery.module.subscriber.events.ConsumptionStopEvent;
import almerix.lib.sports.codec.FilterData;
import almerix.lib.sports.codec.FilterRequest;
import almerix.lib.sports.codec.StartSubscribeFeed;
import almerix.lib.sports.core.SportsFeedMessageGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The purpose of the class is to handle the event happening in the endpoint. Event could be of any type,
 * like ConsumptionStartEvent,ConsumptionErrorEvent etc.For ConsumptionStartEvent, it will send START_SUBSCRIBE_FEED message to the
 * Provider for each of the stream coming from that endpoint
 */
public class InEndPointEventHandler implements IEndPointListener {
    private static Logger log = LoggerFactory.getLogger(InEndPointEventHandler.class);

    /**
     * Current filter; null means no filter, in which case both the start path and filter updates
     * send FILTER_REMOVE instead of FILTER_SET.
     */
    private FilterData filterData;
    private SportsFeedMessageGroup sportsFeedGroup;
    private StreamNameCode streamNameCode;
    /**
     * Stream to endpoint map, holding only streams of sportsFeedGroup; ConcurrentHashMap lets
     * sendFilter and sendKeepAlive iterate it while entries are added or removed without
     * ConcurrentModificationException.
     */
    private ConcurrentHashMap<StreamId, IEndPoint> streamSources = new ConcurrentHashMap<>();
    private StartSubscribeFeed startMessage;
    private KeepAliveGroupProcessor keepAliveGroupProcessor;
    /**
     * Supplies per-stream request ids for non-initial filter updates; it starts at 0, so the first
     * id handed out is 1.
     */
    private AtomicInteger filterRequestCounter;

    @Inject
    public InEndPointEventHandler(StartSubscribeFeed startMessage,
                                  SportsFeedMessageGroup sportsFeedGroup,
                                  StreamNameCode streamNameCode,
                                  KeepAliveGroupProcessor keepAliveGroupProcessor) {
        this.startMessage = startMessage;
        this.sportsFeedGroup = sportsFeedGroup;
        this.streamNameCode = streamNameCode;
        this.keepAliveGroupProcessor = keepAliveGroupProcessor;
        this.filterRequestCounter = new AtomicInteger();
    }

    public void onEvent(EPEvent event) {
        if (event instanceof ConsumptionStartEvent) {
            ConsumptionStartEvent castedEvent = (ConsumptionStartEvent) event;

            //after consumption start,send StartSubscribeFeed message out.
            for (StreamId streamId : castedEvent.getStreams()) {
                // Events can list streams of other groups; only this feed group's streams are
                // handled, the rest are skipped silently.
                if (streamId.group.equals(sportsFeedGroup.id())) {
                    log.info("Received ConsumptionStartEvent for {} from {}", streamId.getIdentifier(), event.getEndpoint().getIdentifier());
                    // Must be stored before the sends below, because sendMessage finds the
                    // endpoint through streamSources and would otherwise log an error and drop
                    // each message.
                    streamSources.put(streamId, event.getEndpoint());

                    // Each started stream gets exactly one filter message before the
                    // start-subscribe message: FILTER_SET with the ignored request id, or
                    // FILTER_REMOVE carrying that id as text.
                    if (filterData != null) {
                        log.info("Sending Filter {} to the Stream {}", filterData.getFilter(), streamId.getIdentifier());
                        FilterRequest filterRequest = new FilterRequest(FilterRequest.IGNORED_REQUEST_ID, this.filterData);
                        MessageWrapper mw = new MessageWrapper(filterRequest, sportsFeedGroup.FILTER_SET);
                        sendMessage(streamId, mw);
                    }
                    else {
                        log.info("No Filter set.Sending empty filter message to Stream {}", streamId.getIdentifier());
                        // The remove payload is the request id as a String, the same form
                        // sendFilterRequest uses.
                        String requestId = String.valueOf(FilterRequest.IGNORED_REQUEST_ID);
                        MessageWrapper mw = new MessageWrapper(requestId, sportsFeedGroup.FILTER_REMOVE);
                        sendMessage(streamId, mw);
                    }
                    log.info("Sending start_subscribe message to stream {} with exclusions {}", streamId.getIdentifier(), startMessage.getExclude());
                    MessageWrapper mw = new MessageWrapper(startMessage, sportsFeedGroup.ADMIN_START_SUBSCRIBE_FEED);
                    sendMessage(streamId, mw);
                }
            }
        } else if (event instanceof ConsumptionErrorEvent) {
            for (StreamId streamId : ((ConsumptionErrorEvent) event).getStreams()) {
                if (streamId.group.equals(sportsFeedGroup.id())) {
                    String streamIdentifier = streamId != null ? streamId.getIdentifier() : "null";
                    String epIdentifier = event.getEndpoint() != null ? event.getEndpoint().getIdentifier() : "null";
                    log.info("Received ConsumptionErrorEvent for {} from {}", streamIdentifier, epIdentifier);
                    // Once removed, the stream no longer receives filter updates or keep-alives,
                    // and direct sendMessage calls for it only log an error.
                    streamSources.remove(streamId);
                }
            }
        } else if (event instanceof ConsumptionStopEvent) {
            for (StreamId streamId : ((ConsumptionStopEvent) event).getStreams()) {
                if (streamId.group.equals(sportsFeedGroup.id())) {
                    log.info("Received ConsumptionStopEvent for {} from {}", streamId.getIdentifier(), event.getEndpoint().getIdentifier());
                    streamSources.remove(streamId);
                }
            }
        } else {
            // Any other event type is only logged and changes no state.
            log.warn("InEndPointEventHandler received event {} from {}", event.toString(), event.getEndpoint().getIdentifier());
        }
    }

    /**
     * The stream name is attached as meta information before the lookup, so the wrapper is tagged
     * even if no endpoint is found; send exceptions are logged and swallowed, so one failing
     * endpoint does not stop the loops in onEvent or sendFilter.
     */
    public void sendMessage(StreamId streamId, MessageWrapper mw) {
        mw.addMetaInformation(streamNameCode, streamId.stream);
        IEndPoint ep = streamSources.get(streamId);
        if (ep == null) {
            log.error("No Endpoint present corresponding to stream {}. Unable to send message", streamId.getIdentifier());
        } else {
            try {
                ep.send(mw);
            }
            catch (Exception e) {
                log.error("", e);
            }
        }
    }

    public ConcurrentHashMap<StreamId, IEndPoint> getStreamSources() {
        return streamSources;
    }

    /**
     * Replaces the map wholesale; later events, sends and keep-alives use the new map only.
     */
    public void setStreamSources(ConcurrentHashMap<StreamId, IEndPoint> streamSources) {
        this.streamSources = streamSources;
    }

    public FilterData getFilter() {
        return this.filterData;
    }

    public void setFilter(FilterData filter) {
        this.filterData = filter;
    }

    public SportsFeedMessageGroup getSportsFeedGroup() {
        return this.sportsFeedGroup;
    }

    /**
     * Alters the shared start message, so every start-subscribe sent afterwards carries the
     * exclusion.
     */
    public void excludeRateId() {
        startMessage.excludeRateId();
    }

    public StreamNameCode getStreamNameCode() {
        return streamNameCode;
    }

    /**
     * The filter is stored before sending, so streams that start later also receive it through
     * onEvent.
     */
    public Set<Integer> updateFilter(FilterData filterData, boolean initialFilter) {
        this.filterData = filterData;
        return sendFilter(filterData, initialFilter);
    }

    /**
     * Initial mode sends one request with IGNORED_REQUEST_ID to all streams and returns a set
     * holding just that id, even when no stream exists; otherwise each stream gets its own id,
     * e.g. with the counter at 4 and three streams the ids 5, 6 and 7 are sent and returned, and
     * no streams gives an empty set.
     */
    private Set<Integer> sendFilter(FilterData filterData, boolean initialFilter) {
        if (initialFilter) {
            FilterRequest request = new FilterRequest(FilterRequest.IGNORED_REQUEST_ID, filterData);
            for (StreamId streamId : streamSources.keySet()) {
                sendFilterRequest(request, streamId);
            }
            return new HashSet<>(Arrays.asList(FilterRequest.IGNORED_REQUEST_ID));
        }
        Set<Integer> requestIds = new HashSet<>();
        for (StreamId streamId : streamSources.keySet()) {
            int requestId = filterRequestCounter.incrementAndGet();
            FilterRequest request = new FilterRequest(requestId, filterData);
            sendFilterRequest(request, streamId);
            requestIds.add(requestId);
        }
        return requestIds;
    }

    /**
     * A null filter inside the request becomes FILTER_REMOVE carrying the request id as text; a
     * non-null one is sent whole as FILTER_SET.
     */
    private void sendFilterRequest(FilterRequest filterRequest, StreamId streamId){
        FilterData filterData = filterRequest.getFilterData();
        if (filterData != null) {
            log.info("Sending Filter {} to the Stream {}", filterData.getFilter(), streamId.getIdentifier());
            MessageWrapper mw = new MessageWrapper(filterRequest, sportsFeedGroup.FILTER_SET);
            sendMessage(streamId, mw);
        }
        else {
            log.info("No Filter set.Sending empty filter message to Stream {}", streamId.getIdentifier());
            MessageWrapper mw = new MessageWrapper(String.valueOf(filterRequest.getRequestId()), sportsFeedGroup.FILTER_REMOVE);
            sendMessage(streamId, mw);
        }
    }
    /**
     * The HashSet collapses endpoints serving several streams, so each endpoint gets one
     * keep-alive; the result maps each future from the keep-alive processor to its endpoint.
     */
    public Map<CompletableFuture<Void>, IEndPoint> sendKeepAlive(long timeOut) {
        Set<IEndPoint> uniqueEndPoints = new HashSet<>(streamSources.values());
        return keepAliveGroupProcessor.sendKeepAlive(uniqueEndPoints, timeOut);
    }
}
