/*
 * Looks up the feed user config for a connecting endpoint and stores it on the endpoint under
 * EPF_CONFIG, where FeedAccessChecker reads it. The socket's scope is mapped to a persistence unit
 * name. That unit and the username select the user, and the user's config id for the given group
 * and stream selects the config.
 */
package almerix.lib.sports.dispatch.network;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import almerix.database.soccer.SoccerFeedUserConfig;
import almerix.lib.delivery.core.server.ServerEndPoint;
import almerix.lib.streamfinder.User;
import almerix.lib.streamfinder.UserRepository;
import almerix.service.delivery.ScopePersist;

@Singleton
public class ConfigLoader {
	public static final String EPF_CONFIG = "config";

	final UserRepository userRepo;
	final ConfigRepository configRepo;
	final ScopePersist scopeToPersist;

	@Inject
	public ConfigLoader(UserRepository userRepo,
	                    ConfigRepository configRepo,
	                    ScopePersist scopePersist) {
		this.userRepo = userRepo;
		this.configRepo = configRepo;
		this.scopeToPersist = scopePersist;
	}

	public void findConfigFor(ServerEndPoint socket, byte group, String stream) throws IOException {
		String scope = (String) socket.getData("scope");
		String puName = scopeToPersist.get(scope);
		String username = (String) socket.getData("username");
		User user = userRepo.findFeedUserByName(puName, username);
		long configId = user.getConfigIdFor(group, stream);
		SoccerFeedUserConfig config = configRepo.findById(puName, configId);
		// A missing config fails the load with an IOException, and the socket data is never set.
		if (config == null) {
			throw new IOException("Cannot load configuration for " + scope + ":" + username);
		}

		socket.setData(EPF_CONFIG, config);
	}

}
