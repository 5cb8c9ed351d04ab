// Stand-in for the database library (almerix.database): binds the relayer's database and session services.
package almerix.database;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import almerix.lib.session.SessionModelFactory;
import almerix.lib.streamfinder.UserRepository;
import almerix.service.delivery.ScopePersist;

public class DatabaseModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(DatabaseManager.class).in(Singleton.class);
        bind(UserRepository.class).in(Singleton.class);
        bind(ScopePersist.class).in(Singleton.class);
        bind(SessionModelFactory.class).in(Singleton.class);
    }
}
