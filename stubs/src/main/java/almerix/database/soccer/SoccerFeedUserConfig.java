// Stand-in for the database library (almerix.database): a feed user's access settings, stored in table soccer_feed_user_config.
package almerix.database.soccer;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "soccer_feed_user_config")
public class SoccerFeedUserConfig {
    @Id
    long id;

    /** Allowed client IPs: entries "a.b.c.d" or "a.b.c.d-e.f.g.h", separated by ";". */
    @Column(name = "allowed_ip", nullable = false)
    String allowedIp;

    @Column(name = "max_connections", nullable = false)
    int maxConnections;

    /** The config with that id, or null. */
    public static SoccerFeedUserConfig findById(EntityManager em, long id) {
        return em.find(SoccerFeedUserConfig.class, id);
    }

    public long getId() {
        return id;
    }

    public String getAllowedIp() {
        return allowedIp;
    }

    public int getMaxConnections() {
        return maxConnections;
    }
}
