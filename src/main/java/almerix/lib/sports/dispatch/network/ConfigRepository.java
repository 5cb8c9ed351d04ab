/*
 * Loads a user config by id through a new entity manager on each call. The manager is closed in
 * the finally block whether the lookup returns or throws.
 */
package almerix.lib.sports.dispatch.network;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import javax.persistence.EntityManager;

import almerix.database.DatabaseManager;
import almerix.database.soccer.SoccerFeedUserConfig;

@Singleton
public class ConfigRepository {
	final DatabaseManager manager;

	@Inject
	public ConfigRepository(DatabaseManager manager) {
		this.manager = manager;
	}

	public SoccerFeedUserConfig findById(String persistUnit, long id) {
		EntityManager em;
		// A null or empty unit name falls back to the manager's default entity manager.
		if (persistUnit == null || persistUnit.isEmpty()) {
			em = manager.getEM();
		} else {
			em = manager.getEM(persistUnit);
		}

		try {
			return SoccerFeedUserConfig.findById(em, id);
		} finally {
			em.close();
		}
	}

}
