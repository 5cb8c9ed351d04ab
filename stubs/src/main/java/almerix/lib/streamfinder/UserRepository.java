// Stand-in for the streamfinder library (almerix.lib.streamfinder): looks feed users up in the database.
package almerix.lib.streamfinder;

import com.google.inject.Inject;

import javax.persistence.EntityManager;

import almerix.database.DatabaseManager;

public class UserRepository {
    final DatabaseManager manager;

    @Inject
    public UserRepository(DatabaseManager manager) {
        this.manager = manager;
    }

    /** The user of that name in the persistence unit (null or empty: the default unit), or null. */
    public User findFeedUserByName(String persistUnit, String username) {
        EntityManager em = manager.getEM(persistUnit);
        try {
            return em.createQuery("select u from FeedUser u where u.name = :name", User.class)
                    .setParameter("name", username)
                    .getResultList().stream().findFirst().orElse(null);
        } finally {
            em.close();
        }
    }
}
