/*
 * Routes client messages of the sports feed message group to the feed subscriptions, keyed by the
 * sending endpoint and the stream name from the message's meta information. A filter request sets
 * a filter, and a start command starts the subscription. A filter-remove message is turned into a
 * filter request with a null filter. Registration and deregistration callbacks do nothing.
 */
package almerix.lib.sports.dispatch.network;

import com.google.inject.Inject;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.delivery.api.messages.IMessageGroup;
import almerix.lib.delivery.api.messages.MessageWrapper;
import almerix.lib.delivery.core.metainfo.StreamNameCode;
import almerix.lib.sports.codec.FilterRequest;
import almerix.lib.sports.codec.StartSubscribeFeed;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.service.delivery.IOutProcessor;

public class ClientMsgHandler implements IOutProcessor {
	final SportsFeedMessageGroup msgGroup;
	final FeedSubscriptions subscriptions;
	final StreamNameCode streamNameCode;

	@Inject
	public ClientMsgHandler(SportsFeedMessageGroup msgGroup,
	                        FeedSubscriptions subscriptions,
	                        StreamNameCode streamNameCode) {
		this.msgGroup = msgGroup;
		this.subscriptions = subscriptions;
		this.streamNameCode = streamNameCode;
	}

	@Override
	public void process(MessageWrapper mw) throws Exception {
		String stream = mw.getMetaInformation(streamNameCode);
		IEndPoint socket = mw.getEndpoint();
		Object message = mw.msg();

		if (message instanceof FilterRequest) {
			FilterRequest filterRequest = (FilterRequest) message;
			subscriptions.setFilter(socket, stream, filterRequest);

		} else if (message instanceof StartSubscribeFeed) {
			StartSubscribeFeed startCmd = (StartSubscribeFeed) message;
			subscriptions.start(socket, stream, startCmd);

		} else if (mw.getMessageClass().id() == msgGroup.FILTER_REMOVE.id()) {
			// The payload's string form must parse as an int: "7" gives FilterRequest(7, null),
			// and anything else throws NumberFormatException out of process.
			FilterRequest filterRequest = new FilterRequest(Integer.parseInt(mw.msg().toString()), null);
			subscriptions.setFilter(socket, stream, filterRequest);
		}

	}

	@Override
	public IMessageGroup messageGroup() {

		return msgGroup;
	}

	@Override
	public void onDeregistered(IEndPoint endpoint) {
	}

	@Override
	public void onRegistered(IEndPoint endpoint) {
	}
}
