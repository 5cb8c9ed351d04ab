/*
 * Connects the inbound sports feed to client endpoints and publishes stream advertisements. The
 * constructor gives the in-processor's recycle bin its TTL settings, then starts TTL verification
 * on the shared executor. onStartUp attaches the inbound event handler and processor to the
 * subscriber, then advertises streams. Stream registration records each accepted socket under its
 * scope and username and adds the subscription. When an endpoint goes away, every stream it
 * consumes is deregistered before its socket entry is removed.
 */
package almerix.lib.sports.dispatch.network;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.IEndPointListener;
import almerix.lib.delivery.api.events.EPEvent;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.core.server.ServerEndPoint;
import almerix.lib.delivery.module.subscriber.StreamId;
import almerix.lib.delivery.module.subscriber.events.ConsumptionErrorEvent;
import almerix.lib.delivery.module.subscriber.events.ConsumptionStartEvent;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.dispatch.EPDispatcherException;
import almerix.lib.sports.receive.InEndPointEventHandler;
import almerix.lib.sports.receive.SportsFeedInConfig;
import almerix.lib.sports.receive.SportsFeedInProcessor;
import almerix.lib.sports.util.InjectLogger;
import almerix.service.delivery.AbstractProcessingEngine;
import almerix.service.delivery.IInProcessor;
import almerix.service.delivery.IOutProcessor;

import org.slf4j.Logger;

@Singleton
public class SportsProcessingEngine extends AbstractProcessingEngine {

  @InjectLogger Logger log;

  final SportsFeedMessageGroup msgGroup;

  final ClientMsgHandler outProcessor;
  final SportsFeedInProcessor inProcessor;

  final ConfigLoader configLoader;
  final FeedAccessChecker accessChecker;
  final SocketCounter userSockets;
  final FeedSubscriptions subscriptions;

  final InEndPointEventHandler inEventHandler;

  final SportsConfig sportsConfig;

  @Inject
  public SportsProcessingEngine(
      SportsFeedMessageGroup msgGroup,
      ClientMsgHandler outProcessor,
      SportsFeedInProcessor inProcessor,
      ConfigLoader configLoader,
      FeedAccessChecker accessChecker,
      SocketCounter userSockets,
      FeedSubscriptions subscriptions,
      InEndPointEventHandler inEventHandler,
      SportsConfig soccerConfig,
      ScheduledExecutorService executor) {

    this.msgGroup = msgGroup;

    this.outProcessor = outProcessor;
    this.inProcessor = inProcessor;

    this.configLoader = configLoader;
    this.accessChecker = accessChecker;

    this.userSockets = userSockets;
    this.subscriptions = subscriptions;

    this.inEventHandler = inEventHandler;

    this.sportsConfig = soccerConfig;

    // This runs before startTTL, so the TTL settings are already in place when verification
    // starts.
    this.inProcessor.getRecycleBin().setTtlConfig(sportsConfig.getInConfig().getTtlConfig());

    startTTL(executor);
  }

  @Override
  public void onStartUp() {
    // The inbound handler is attached before doAdvertisement, which may attach a second listener
    // in relay mode.
    getSubscriber().attachListener(inEventHandler);

    getSubscriber().attachMessageGroupProcessor(inProcessor);
    doAdvertisement();
  }

  /**
   * The rate id is excluded only when an inbound config exists and its flag is set. TTL
   * verification starts in every case.
   */
  private void startTTL(ScheduledExecutorService ses) {
    SportsFeedInConfig inConf = sportsConfig.getInConfig();
    if (inConf != null) {
      if (inConf.isExcludeRateId()) {
        inEventHandler.excludeRateId();
      }
    }
    inProcessor.startTtlVerification(ses);
  }

  /**
   * There are three modes, checked in order. A non-empty aggregated name gives a single
   * advertisement. Otherwise each configured stream is advertised at the configured level; for
   * example, an empty name and streams [a, b] give two advertisements. With neither, received
   * streams are re-advertised as they appear.
   */
  private void doAdvertisement() {
    if (sportsConfig.getAggregatedStreamName() != null
        && !sportsConfig.getAggregatedStreamName().isEmpty()) {
      log.info(
          "Advertising aggregated stream {} level {}",
          sportsConfig.getAggregatedStreamName(),
          sportsConfig.getLevel());
      getAdvertiser()
          .advertise(getMessageGroup().id(), sportsConfig.getAggregatedStreamName(), sportsConfig.getLevel());
    } else if (!sportsConfig.getStreams().isEmpty()) {
      for (String stream : sportsConfig.getStreams()) {
        log.info("Advertising stream {} level {}", stream, sportsConfig.getLevel());
        getAdvertiser().advertise(getMessageGroup().id(), stream, sportsConfig.getLevel());
      }
    } else {
      log.info(
          "No Aggregated Stream name or publishing stream names found. Stream based relayer setting is enabled."
              + "Readvertising received streams with increased level");
      getSubscriber()
          .attachListener(
              new IEndPointListener() {
                @Override
                public void onEvent(EPEvent event) {
                  reAdvertise(event);
                }
              });
    }
  }

  /**
   * Only streams whose group matches this engine's message group are handled. A consumption start
   * adds an advertisement at the fixed level 2, a consumption error removes it, and all other
   * events are ignored.
   */
  private void reAdvertise(EPEvent event) {

    if (event instanceof ConsumptionStartEvent) {
      ConsumptionStartEvent castedEvent = (ConsumptionStartEvent) event;
      for (StreamId streamId : castedEvent.getStreams()) {
        if (streamId.group == msgGroup.id()) {
          log.info("Adding advertisement {} {} {}", streamId.group, streamId.stream, 2);
          getAdvertiser().advertise(streamId.group, streamId.stream, 2);
        }
      }
    } else if (event instanceof ConsumptionErrorEvent) {
      ConsumptionErrorEvent castedEvent = (ConsumptionErrorEvent) event;
      for (StreamId streamId : castedEvent.getStreams()) {
        if (streamId.group == msgGroup.id()) {
          log.info("Removing advertisement {} {}", streamId.group, streamId.stream);
          getAdvertiser().remove(streamId.group, streamId.stream);
        }
      }
    }
  }

  /**
   * The endpoint must be a ServerEndPoint, because it is cast without a check. The result of
   * findConfigFor is discarded; only an IOException matters, and it rejects the request.
   */
  @Override
  protected boolean actOnStreamRegistrationRequest(IEndPoint ep, String stream) {

    try {
      configLoader.findConfigFor((ServerEndPoint) ep, msgGroup.id(), stream);
    } catch (IOException e) {
      log.debug(e.getMessage() + " | " + Arrays.asList(e.getStackTrace()));

      return false;
    }

    // The scope and username are read from the socket's data, and removeSocket uses the same keys
    // so that its removal matches this entry.
    if (accessChecker.canConnect((ServerEndPoint) ep)) {

      final ServerEndPoint socket = (ServerEndPoint) ep;
      String scope = (String) socket.getData("scope");
      String username = (String) socket.getData("username");

      userSockets.add(scope, username, socket);

      subscriptions.add(ep, stream);

      return true;
    }

    return false;
  }

  /**
   * This always reports success. A failed subscription removal is only logged.
   */
  @Override
  protected boolean actOnStreamDeRegistrationRequest(IEndPoint ep, String stream) {

    try {
      subscriptions.remove(ep, stream);
    } catch (EPDispatcherException e) {

      log.error("", e);
    }

    return true;
  }

  /**
   * If the registry returns a null set, the loop is skipped, but the socket is still removed.
   */
  @Override
  protected void actOnEndPointDiscontinued(IEndPoint ep) {

    final Set<String> consumingStreams =
        getStreamRegistry().getConsumingStreams(getMessageGroup().id(), ep);

    if (consumingStreams != null) {

      for (String stream : consumingStreams) {

        actOnStreamDeRegistrationRequest(ep, stream);
      }
    }

    removeSocket(ep);
  }

  protected void removeSocket(IEndPoint ep) {

    final ServerEndPoint socket = (ServerEndPoint) ep;
    String scope = (String) socket.getData("scope");
    String username = (String) socket.getData("username");
    userSockets.remove(scope, username, socket);
  }

  /**
   * Left empty, so registration itself does not start any publishing.
   */
  @Override
  protected void startPublishing(IEndPoint ep, String stream) {}

  @Override
  public IMessageGroup getMessageGroup() {
    return msgGroup;
  }

  @Override
  public IInProcessor getInProcessor() {
    return inProcessor;
  }

  @Override
  public IOutProcessor getOutProcessor() {
    return outProcessor;
  }
}
