/*
 * Mutable holder pairing a data filter, a subscribe-start command and an endpoint dispatcher.
 * Every accessor is synchronized on the instance, so a value set through a setter on one thread is
 * visible to a getter on another.
 */
package almerix.lib.sports.dispatch.network;

import almerix.lib.sports.codec.StartSubscribeFeed;
import almerix.lib.sports.dispatch.IEndPointDispatcher;
import almerix.model.IDataFilter;

class AdminMsg {
	IDataFilter filter;
	StartSubscribeFeed startCmd;
	IEndPointDispatcher dispatcher;

	public AdminMsg() {
	}

	public synchronized IDataFilter getFilter() {
		return filter;
	}

	public synchronized void setFilter(IDataFilter filter) {
		this.filter = filter;
	}

	public synchronized StartSubscribeFeed getStartCmd() {
		return startCmd;
	}

	public synchronized void setStartCmd(StartSubscribeFeed startCmd) {
		this.startCmd = startCmd;
	}

	public synchronized IEndPointDispatcher getDispatcher() {
		return dispatcher;
	}

	public synchronized void setDispatcher(IEndPointDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}
}
