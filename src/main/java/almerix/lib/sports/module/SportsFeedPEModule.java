/*
 * Guice module that adds SportsProcessingEngine to the set of AbstractProcessingEngine bindings
 * and registers a Log4JTypeListener for every type. It also installs DatabaseModule and binds the
 * given SportsConfig as a fixed instance.
 */
package almerix.lib.sports.module;

import com.google.inject.AbstractModule;
import com.google.inject.matcher.Matchers;
import com.google.inject.multibindings.Multibinder;

import java.util.Arrays;
import java.util.List;

import almerix.database.DatabaseModule;
import almerix.lib.sports.dispatch.network.SportsConfig;
import almerix.lib.sports.dispatch.network.SportsProcessingEngine;
import almerix.lib.sports.util.Log4JTypeListener;
import almerix.service.delivery.AbstractProcessingEngine;

/**
 * Binds the sports processing engine and its configuration
 */
public class SportsFeedPEModule extends AbstractModule {

    final SportsConfig config;
    public static final String SESSION_NAMESPACE = "sports_feed_pe";
    /**
     * Format pattern with two %s placeholders, for use with String.format.
     */
    public static final String SOCK_COUNT_SESS_NAME = "_sc_%s_%s";

    public SportsFeedPEModule(SportsConfig config) {
        // Defaults to precision 3 and empty odd, event and state column lists.
        this(config, 3, Arrays.asList(), Arrays.asList(), Arrays.asList());
    }

    public SportsFeedPEModule(
            SportsConfig config, int precision,
            List<String> oddColumns, List<String> eventColumns,
            List<String> stateColumns) {
        super();
        this.config = config;
    }

    @Override
    protected void configure() {
        // A set binder, so other modules can add their own engines to the same injected Set.
        final Multibinder<AbstractProcessingEngine> peBinder = Multibinder.newSetBinder(
                binder(), AbstractProcessingEngine.class);
        peBinder.addBinding().to(SportsProcessingEngine.class);
        // Matchers.any() applies the listener to every type Guice encounters in this injector.
        bindListener(Matchers.any(), new Log4JTypeListener());
        install(new DatabaseModule());
        bind(SportsConfig.class).toInstance(config);
    }
}
