// Stand-in for the delivery framework (almerix.lib.delivery): binds a subscriber built from a SubscriberConfig.
package almerix.lib.delivery.module.subscriber;

import com.google.inject.AbstractModule;

/** Binds ISubscriber; StreamNameCode and KeepAliveGroupProcessor are just-in-time singletons. */
public class StandAloneSubscriberModule extends AbstractModule {
    private final SubscriberConfig config;

    public StandAloneSubscriberModule(SubscriberConfig config) {
        this.config = config;
    }

    @Override
    protected void configure() {
        bind(ISubscriber.class).toInstance(new Subscriber(config));
    }
}
