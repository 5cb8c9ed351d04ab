/*
 * Tracks each socket's subscription to a stream and drives the dispatcher's lifecycle through the
 * group manager. add creates an empty admin record, setFilter stores a filter, start creates a
 * dispatcher and registers it with that filter, and remove deregisters it. After start, filter
 * changes go to the manager as a filter switch. setFilter and start need a prior add for the same
 * socket and stream; otherwise they log an error and do nothing.
 */
package almerix.lib.sports.dispatch.network;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.sports.codec.FilterRequest;
import almerix.lib.sports.codec.StartSubscribeFeed;
import almerix.lib.sports.dispatch.EPDispatcherException;
import almerix.lib.sports.dispatch.IEndPointDispatcher;
import almerix.lib.sports.dispatch.IEndPointGroupManager;
import almerix.lib.sports.util.InjectLogger;
import almerix.model.IDataFilter;

import org.slf4j.Logger;

@Singleton
public class FeedSubscriptions {

	@InjectLogger
	Logger log;

	/**
	 * Holds one admin record per socket and stream pair, in a concurrent map shared by all callers
	 * of this singleton.
	 */
	final Map<SocketStream, AdminMsg> subscriptions;
	final IEndPointGroupManager epgm;
	final DistributedDispatcherFactory dispatcherFactory;

	@Inject
	public FeedSubscriptions(IEndPointGroupManager epgm, DistributedDispatcherFactory factory) {
		this.subscriptions = new ConcurrentHashMap<>();
		this.epgm = epgm;
		this.dispatcherFactory = factory;
	}

	public void add(IEndPoint socket, String stream) {
		this.subscriptions.put(new SocketStream(socket, stream), new AdminMsg());
	}

	public void remove(IEndPoint socket, String stream) throws EPDispatcherException {

		AdminMsg msg = this.subscriptions.remove(new SocketStream(socket, stream));
		// Only a started subscription has a registered dispatcher, so records that were never
		// started skip deregistration.
		if (msg != null && msg.getStartCmd() != null) {
			epgm.deregisterEPD(msg.getDispatcher());

		}
	}

	public void setFilter(IEndPoint socket, String stream, FilterRequest filterRequest) {
		AdminMsg msgs = this.subscriptions.get(new SocketStream(socket, stream));
		if (msgs == null) {
			log.error("Unable to add filter for " + socket.getIdentifier() + " " + stream
					+ ". Unknown subscription");
			return;
		}

		// A request without filter data stores a null filter.
		IDataFilter filter = filterRequest.getFilterData() != null ?
				filterRequest.getFilterData().getFilter() : null;

		log.trace("Received Filter for {} {} {}", stream, socket.getIdentifier(), filter);

		msgs.setFilter(filter);

		// Before start, the filter is only stored and is passed to registerEPD later; after start,
		// the running dispatcher is moved with switchFilter.
		if (msgs.getStartCmd() != null) {
			IEndPointDispatcher epd = msgs.getDispatcher();
			epgm.switchFilter(epd, filterRequest);
		}
	}

	public void start(IEndPoint socket, String stream, StartSubscribeFeed start) {
		AdminMsg msgs = this.subscriptions.get(new SocketStream(socket, stream));
		if (msgs == null) {
			log.error("Unable to start feed for " + socket.getIdentifier() + " " + stream + ". Unknown subscription");
			return;
		}
		// A second start for the same pair is rejected, so at most one dispatcher is created per
		// record.
		if (msgs.getStartCmd() != null) {
			log.error(socket.getIdentifier() + " " + stream + " has already been started");
			return;
		}

		msgs.setStartCmd(start);

		final IEndPointDispatcher epd = dispatcherFactory.createEPD(socket, stream);

		log.trace("Register EPD and Pushing FS for {} {}. Exclusion list {}",
				stream, socket.getIdentifier(), start.getExclude());

		msgs.setDispatcher(epd);
		epgm.registerEPD(epd, msgs.getFilter());
	}

	/**
	 * Replaces the logger otherwise set by injection.
	 */
	public void setLogger(Logger logger) {
		this.log = logger;
	}
}
