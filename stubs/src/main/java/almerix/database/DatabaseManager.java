// Stand-in for the database library (almerix.database): opens JPA entity managers (Hibernate over H2) for the
// persistence units of META-INF/persistence.xml. The JDBC URL of the default unit is the system property
// almerix.db.url (default: an in-memory H2 database). Each unit's factory is created once per process.
package almerix.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

public class DatabaseManager {
    public static final String DEFAULT_UNIT = "almerix";
    public static final String URL_PROPERTY = "almerix.db.url";
    public static final String DEFAULT_URL = "jdbc:h2:mem:almerix;DB_CLOSE_DELAY=-1";

    static final Map<String, EntityManagerFactory> FACTORIES = new ConcurrentHashMap<>();

    public EntityManager getEM() {
        return getEM(DEFAULT_UNIT);
    }

    /** A new EntityManager of the unit (null or empty: the default unit); the caller closes it. */
    public EntityManager getEM(String persistUnit) {
        String unit = persistUnit == null || persistUnit.isEmpty() ? DEFAULT_UNIT : persistUnit;
        Map<String, String> props = unit.equals(DEFAULT_UNIT)
                ? Map.of("javax.persistence.jdbc.url", System.getProperty(URL_PROPERTY, DEFAULT_URL))
                : Map.of();
        return FACTORIES.computeIfAbsent(unit + " " + props, k -> Persistence.createEntityManagerFactory(unit, props))
                .createEntityManager();
    }
}
