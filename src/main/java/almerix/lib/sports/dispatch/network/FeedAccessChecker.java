/*
 * Decides whether an endpoint may join the feed, using the config ConfigLoader stored on it plus
 * the scope and username in its data. An endpoint already counted for that user is admitted at
 * once. Otherwise it must pass the IP allowlist and stay below the config's connection cap. A
 * failure to count sockets or to parse addresses denies access and is logged.
 */
package almerix.lib.sports.dispatch.network;

import com.google.inject.Inject;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import almerix.database.soccer.SoccerFeedUserConfig;
import almerix.lib.delivery.core.server.ServerEndPoint;
import almerix.lib.sports.util.InjectLogger;

import org.slf4j.Logger;

public class FeedAccessChecker {
	final SocketCounter userSockets;

	@InjectLogger
	Logger log;

	@Inject
	public FeedAccessChecker(SocketCounter counter) {
		this.userSockets = counter;
	}

	public boolean canConnect(ServerEndPoint socket) {
		SoccerFeedUserConfig config = (SoccerFeedUserConfig) socket.getData(ConfigLoader.EPF_CONFIG);
		String scope = (String) socket.getData("scope");
		String username = (String) socket.getData("username");
		if (userSockets.hasSocket(scope, username, socket)) {
			return true;
		}

		// Because && short-circuits, the socket count is not queried when the IP is rejected.
		return isIpAllowed(config, socket) && canAddSockets(scope, username, config);
	}

	boolean canAddSockets(String scope, String username, SoccerFeedUserConfig config) {
		int socketCount;

		try {
			// Blocks the calling thread until the count completes.
			socketCount = userSockets.count(scope, username).toCompletableFuture().get();
		} catch (InterruptedException | ExecutionException e) {
			log.warn("Cannot retrieve socket count for " + scope
					+ " " + username + ": " + e.getMessage() + " | "
					+ Arrays.asList(e.getStackTrace()));
			return false;
		}

		// The test is a strict less-than, so with a maximum of 3 and 3 existing sockets, access is
		// denied.
		boolean isAllowed = socketCount < config.getMaxConnections();
		if (!isAllowed) {
			log.debug(scope + ":" + username + " denied access to soccer feed. Too many connections: " + socketCount
					+ "/" + config.getMaxConnections());

		}
		return isAllowed;
	}


	boolean isIpAllowed(SoccerFeedUserConfig config, ServerEndPoint socket) {
		try {
			IpFilter allowedIp = new IpFilter(config.getAllowedIp());
			boolean isAllowed = allowedIp.includes(socket.getPeerIp());
			if (!isAllowed) {
				log.debug(socket.getIdentifier() + " denied access to soccer feed. Ip disallowed.");
			}
			return isAllowed;
		} catch (IllegalArgumentException e) {
			log.warn("Cannot parse IP. Caused by " + e.getMessage() + " | "
					+ Arrays.asList(e.getStackTrace()));
			return false;
		}
	}

	public void setLogger(Logger log) {
		this.log = log;
	}
}
