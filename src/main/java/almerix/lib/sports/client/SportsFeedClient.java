package almerix.lib.sports.client;

import com.google.inject.Inject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.events.EPEvent;
import almerix.lib.delivery.module.subscriber.ISubscriber;
import almerix.lib.delivery.module.subscriber.StreamId;
import almerix.lib.delivery.module.subscriber.events.ConsumptionErrorEvent;
import almerix.lib.delivery.module.subscriber.events.ConsumptionStartEvent;
import almerix.lib.delivery.module.subscriber.events.ConsumptionStopEvent;
import almerix.lib.feed.api.IBetEvent;
import almerix.lib.feed.api.IBetMatch;
import almerix.lib.feed.api.IBetRecord;
import almerix.lib.sports.codec.FilterData;
import almerix.lib.sports.codec.FilterRequest;
import almerix.lib.sports.receive.InEndPointEventHandler;
import almerix.lib.sports.receive.SportsFeedInConfig;
import almerix.lib.sports.receive.SportsFeedInProcessor;
import almerix.model.IDataFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Couples the subscriber to the endpoint event handler, applies stream filters, and creates
 * filtered views from one shared template. Each filter switch is tracked by a future until every
 * affected stream reports that it has started or one reports failure.
 */
public class SportsFeedClient implements InternalDeltaEventHandler<IBetMatch, IBetEvent, IBetRecord> {

  private static Logger log = LoggerFactory.getLogger(SportsFeedClient.class);

  private ISubscriber subscriber;
  private InEndPointEventHandler eventHandler;
  private SportsFeedInConfig config;
  private FeedView<IBetMatch> viewTemplate;
  private Set<FeedView<?>> createdViews;
  /**
   * Maps each pending switch request id to its switch's future. Several ids can share one future,
   * and an id stays here only until its start or fail callback has been handled.
   */
  private Map<Integer, CompletableFuture<Boolean>> switchFilterResults;
  /**
   * Maps each pending future to the id set returned by updateFilter. onSwitchFilterStart removes
   * ids from that same set.
   */
  private Map<CompletableFuture<Boolean>, Set<Integer>> switchFilterIds;
  private ScheduledExecutorService executor;

  @Inject
  public SportsFeedClient( ISubscriber subscriber, 
      SportsFeedInConfig config, 
      FeedView<IBetMatch> viewTemplate, 
      InEndPointEventHandler eventHandler, 
      SportsFeedInProcessor inProcessor,
      ScheduledExecutorService executor){
   
    this.subscriber = subscriber;
    this.config = config; 
    this.viewTemplate = viewTemplate;
    // Attach Default listener
    attachDefaultListener();
    //attach endpoint event handler
    this.eventHandler = eventHandler;
    // Must run after subscriber, config and eventHandler are assigned. The initial filter path
    // runs here and does not touch the switch maps, which are only created below.
    configureEventHandler(eventHandler);

    createdViews = Collections.synchronizedSet(new HashSet<>());
    // Register to template callback 
    this.viewTemplate.register(this);
    switchFilterResults = new ConcurrentHashMap<>();
    switchFilterIds = new ConcurrentHashMap<>();
    this.executor = executor;
    // attach message processor
    subscriber.attachMessageGroupProcessor(inProcessor);

    // start TTL verification only after processor is completely setup
    inProcessor.startTtlVerification(executor);
    
  }
  
  private void attachDefaultListener() {
    subscriber.attachListener(new IEndPointListener(){
      @Override
      public void onEvent(EPEvent event) {
        eventListener(event);
      }});

  }

  private void eventListener(EPEvent event) {
    if (event instanceof ConsumptionStartEvent) {
      ConsumptionStartEvent eve = (ConsumptionStartEvent) event;
      for (StreamId streamId : eve.getStreams()) {
        log.trace("ConsumptionStartEvent for streams {} from {} "
            , streamId.getIdentifier(), event.getEndpoint().getIdentifier());
      }
    } else if (event instanceof ConsumptionErrorEvent) {
      ConsumptionErrorEvent eve = (ConsumptionErrorEvent) event;
      for (StreamId streamId : eve.getStreams()) {
        log.error("ConsumptionErrorEvent for stream {} ", streamId.getIdentifier());
      }
    } else if (event instanceof ConsumptionStopEvent) {
      ConsumptionStopEvent eve = (ConsumptionStopEvent) event;
      for (StreamId streamId : eve.getStreams()) {
        log.trace("ConsumptionStopEvent for stream {} ", streamId.getIdentifier());
      }
    } else {
      log.trace("Received event {} from {}", event, event.getEndpoint().getIdentifier());
    }
  }

  private void configureEventHandler(InEndPointEventHandler eventHandler) {
    // attach the event handler as a listener to the subscriber
    subscriber.attachListener(eventHandler);
    
    // Set up stream filter
    setUpStreamFilter(config.getFilterData(), true);
    
    // disable usage of rateId as modelID decoder if it is configured to be excluded.
    if (config.isExcludeRateId()) {
      eventHandler.excludeRateId();
    }
  }
  
  public CompletableFuture<Boolean> setUpStreamFilter(FilterData filterData) {
    // Treated as an initial filter while the handler has no stream sources yet, so no switch
    // events are awaited.
    return setUpStreamFilter(filterData, eventHandler.getStreamSources().isEmpty());
  }

  /**
   * @param filterData
   *          the filter to apply
   * @param initialFilter
   *          set this to true when calling on initial startup and false when calling after the
   *          subscriber is started
   * @return a CompletableFuture<Boolean> which completes immediately to true for an
   *         initial filter. Otherwise it completes to true once all streams have
   *         started consumption with the new filter, or to false when the
   *         filter switch fails.
   */
  public synchronized CompletableFuture<Boolean> setUpStreamFilter(FilterData filterData, boolean initialFilter) {
    if (initialFilter) {
      // not fire off any switch filter event if this is initial filter
      eventHandler.updateFilter(filterData, true);
      CompletableFuture<Boolean> result = new CompletableFuture<Boolean>();
      result.complete(true);
      return result;
    } else {

      // Every returned id points to the same future, so one fail callback settles the whole
      // switch.
      Set<Integer> requestIds = eventHandler.updateFilter(filterData, false);
      CompletableFuture<Boolean> switchFilterResult = new CompletableFuture<Boolean>();
      for (Integer requestId : requestIds) {
        switchFilterResults.put(requestId, switchFilterResult);
      }
      switchFilterIds.put(switchFilterResult, requestIds);
      return switchFilterResult;
    }
  }

  @Override
  public synchronized void onSwitchFilterFail(int requestId) {
    // The ignored id and ids already settled are dropped, so callbacks arriving after a failure do
    // nothing.
    if (requestId != FilterRequest.IGNORED_REQUEST_ID && switchFilterResults.containsKey(requestId)) {
      CompletableFuture<Boolean> current = switchFilterResults.remove(requestId);
      current.complete(false);
      // remove all other request ids
      Set<Integer> requestIds = switchFilterIds.get(current);
      // Drop the sibling ids too, so later start callbacks for them cannot complete the
      // already-failed future with true.
      for (int existingId : requestIds) {
        switchFilterResults.remove(existingId);
      }
    }
  }

  @Override
  public synchronized void onSwitchFilterStart(int requestId) {
    if (requestId != FilterRequest.IGNORED_REQUEST_ID && switchFilterResults.containsKey(requestId)) {
      CompletableFuture<Boolean> current = switchFilterResults.remove(requestId);
      Set<Integer> requestIds = switchFilterIds.get(current);
      // This mutates the set stored in switchFilterIds. The future is settled only when the last
      // stream's id is removed.
      requestIds.remove(requestId);
      // remove the completable future if all request ids used are removed
      // this means all streams have started data consumption.
      if (requestIds.isEmpty()) {
        current.complete(true);
        switchFilterIds.remove(current);
      }
    }
  }
  
  public ISubscriber getSubscriber(){
    return subscriber;
  }

  public void start() {
    getSubscriber().startConsuming();
  }

  public void stop() {
    getSubscriber().stopConsuming();
    // After shutdown the executor accepts no new tasks, including the TTL verification scheduled
    // in the constructor.
    executor.shutdown();
  }
  
  public <M extends IBetMatch> FeedView<M> view(Class<M> clazz) {
    // A null filter is passed through to the view unchanged.
    return view(null, clazz);
  }
  
  public <M extends IBetMatch>FeedView<M> view(IDataFilter filter, Class<M> clazz) {
    // Views are built from the template this client registered with. They are kept in createdViews
    // until removeView.
    FeedView<M> newView = new FeedView<>(viewTemplate, filter, clazz);
    createdViews.add(newView);

    return newView;
  }

  public <M extends IBetMatch> void removeView(FeedView<M> view) {
    // The view is cleaned up before it is dropped from tracking.
    view.cleanUp();
    createdViews.remove(view);

  }

  public Map<CompletableFuture<Void>, IEndPoint> sendKeepAlive() {
    return sendKeepAlive(0);
  }

  public Map<CompletableFuture<Void>, IEndPoint> sendKeepAlive(long timeOut) {
    return eventHandler.sendKeepAlive(timeOut);
  }

}
