package almerix.lib.sports.dispatch.network;

import java.lang.management.ManagementFactory;

import almerix.lib.delivery.api.IEndPoint;

/**
 * Names a client socket uniquely across the relayers that share the session store: the relayer process and host,
 * then the peer address and port. Its string form is the session key of the socket.
 */
public final class SocketIdentity {
	/**
	 * The JVM runtime name, read once per class load, so every socket of this process shares the
	 * same prefix.
	 */
	static final String HOST_ID = ManagementFactory.getRuntimeMXBean().getName();

	final String id;

	public SocketIdentity(IEndPoint socket) {
		// The peer address and port set sockets of one process apart, and HOST_ID sets processes
		// apart.
		this.id = HOST_ID + "|" + socket.getPeerIp() + ":" + socket.getPeerPort();
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The exact class must match. Since the class is final, this is the same as an instanceof
		// check.
		if (obj == null || getClass() != obj.getClass())
			return false;
		return id.equals(((SocketIdentity) obj).id);
	}

	@Override
	public String toString() {
		return id;
	}
}
