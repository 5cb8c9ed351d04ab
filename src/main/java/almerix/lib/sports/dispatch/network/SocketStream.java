/*
 * Pairs a client endpoint with a stream name as a value key. Two instances are equal only when
 * both the endpoint, by its own equals, and the stream name match.
 */
package almerix.lib.sports.dispatch.network;

import java.util.Objects;

import almerix.lib.delivery.api.IEndPoint;

/**
 * A stream subscribed by one client socket.
 */
public final class SocketStream {
	final IEndPoint socket;
	final String stream;

	public SocketStream(IEndPoint socket, String stream) {
		this.socket = socket;
		this.stream = stream;
	}

	@Override
	public int hashCode() {
		return Objects.hash(socket, stream);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		SocketStream other = (SocketStream) obj;
		return Objects.equals(socket, other.socket) && Objects.equals(stream, other.stream);
	}

	@Override
	public String toString() {
		// Prints the endpoint's identifier rather than the endpoint itself, and "null" when the
		// socket is missing.
		return (socket == null ? "null" : socket.getIdentifier()) + "/" + stream;
	}
}
