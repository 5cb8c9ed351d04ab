/*
 * Guice wiring for two deployments that share the core bindings and differ in their strategy
 * objects: a client and two relayer variants. Client installs the shared core, exposes its
 * SportsFeedInConfig and TTL settings, and maps every stream onto the in-memory stream name. Both
 * relayer modules also install SportsFeedPEModule with their SportsConfig. Aggregated maps all
 * streams to one configured name, while Stream keeps stream names unchanged. Each module is
 * self-contained, so an injector is built from just one of them.
 */
package almerix.lib.sports.module;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;

import almerix.lib.sports.client.MemoryDispatcher;
import almerix.lib.sports.client.SportsFeedClient;
import almerix.lib.sports.core.AggregatedStreamNameMapper;
import almerix.lib.sports.core.ClientDeltaTransformingLogicImpl;
import almerix.lib.sports.core.DeltaTransformingLogic;
import almerix.lib.sports.core.FSRepoFactory;
import almerix.lib.sports.core.IdentityStreamNameMapper;
import almerix.lib.sports.core.RelayerDeltaTransformingLogicImpl;
import almerix.lib.sports.core.StreamNameMapper;
import almerix.lib.sports.core.TTLConfig;
import almerix.lib.sports.dispatch.network.SportsConfig;
import almerix.lib.sports.dispatch.transform.CacheTrackingLogic;
import almerix.lib.sports.dispatch.transform.ClientCacheTrackingLogicImpl;
import almerix.lib.sports.dispatch.transform.ClientMessageEncoderImpl;
import almerix.lib.sports.dispatch.transform.MessageEncoder;
import almerix.lib.sports.dispatch.transform.RelayerCacheTrackingLogicImpl;
import almerix.lib.sports.dispatch.transform.RelayerMessageEncoderImpl;
import almerix.lib.sports.receive.SportsFeedInConfig;

/**
 * Guice modules for the client and the relayer
 */
public class Module {

    /**
     * 
     * Constructs a client consisting of 
     * 
     * (1) FSRepository
     * (2) one delta transformer
     * 
     */
    public static class Client extends AbstractModule {

        /**
         * Supplies both the TTL settings and the config binding, so it must be non-null, since
         * Guice rejects null instances.
         */
        SportsFeedInConfig config;
        public Client(SportsFeedInConfig config) {
            this.config = config;
        }

        @Override
        protected void configure() {
            install(new SportsFeedCoreComponentModule());
            // TTLConfig is pulled out of the config at configure time, so components can inject it
            // without depending on the whole client config.
            bind(TTLConfig.class).toInstance(config.getTtlConfig());
            bind(SportsFeedInConfig.class).toInstance(config);
            
            // Eager singleton, so the client is built as soon as the injector is created and any
            // construction failure surfaces at startup.
            bind(SportsFeedClient.class).asEagerSingleton();
            
            // With no implement() calls, Guice generates FSRepoFactory directly and builds the
            // concrete return types of its methods, filling assisted parameters from the call
            // arguments.
            binder().install(new FactoryModuleBuilder()
                    .build(FSRepoFactory.class));         
            // Every incoming stream name is mapped to the in-memory stream name, so client
            // consumers see a single merged stream.
            bind(StreamNameMapper.class).
            toInstance(new AggregatedStreamNameMapper(MemoryDispatcher.MEMORY_STREAM));
            // Instance bindings share one object across all injection points, so each of these
            // strategy objects acts as a singleton for the injector.
            bind(DeltaTransformingLogic.class).toInstance(new ClientDeltaTransformingLogicImpl());
            bind(CacheTrackingLogic.class).toInstance(new ClientCacheTrackingLogicImpl());
            bind(MessageEncoder.class).toInstance(new ClientMessageEncoderImpl());
        }
    }
    
    /**
     * 
     * Relayer modules. The Stream relayer keeps each incoming stream separate via 
     * the IdentityStreamNameMapper; the Aggregated relayer maps all streams to the
     * configured aggregated stream name.
     */
	public static class Relayer {
		public static class Aggregated extends AbstractModule {

	        final SportsConfig config;
	        
			public Aggregated(SportsConfig config) {
	            super();
	            this.config = config;
            }

			@Override
			protected void configure() {
		        install(new SportsFeedCoreComponentModule());
		        // The relayer needs the SportsConfig-driven bindings of SportsFeedPEModule, which
		        // the client module does not install.
		        install(new SportsFeedPEModule(config));
		        binder().install(new FactoryModuleBuilder()
	                .build(FSRepoFactory.class));
		        // The aggregated stream name is read from the config once, when the module is
		        // configured.
		        bind(StreamNameMapper.class).toInstance(
		        		new AggregatedStreamNameMapper(config.getAggregatedStreamName()));
		        bind(DeltaTransformingLogic.class).toInstance(new RelayerDeltaTransformingLogicImpl());
		        bind(CacheTrackingLogic.class).toInstance(new RelayerCacheTrackingLogicImpl());
		        bind(MessageEncoder.class).toInstance(new RelayerMessageEncoderImpl());
			}
		}
				
		public static class Stream extends AbstractModule {
			final SportsConfig config;

			public Stream(SportsConfig config) {
	            super();
	            this.config = config;
            }

			@Override
			protected void configure() {
				    install(new SportsFeedCoreComponentModule());
				    install(new SportsFeedPEModule(config));
				    
			        binder().install(new FactoryModuleBuilder()
			                .build(FSRepoFactory.class));
				    
			        // Bound by class rather than by instance, so Guice constructs the mapper, and
			        // without a scope annotation on that class each injection gets a new one.
			        bind(StreamNameMapper.class).to(IdentityStreamNameMapper.class);
			        bind(DeltaTransformingLogic.class).
			        toInstance(new RelayerDeltaTransformingLogicImpl());
			        bind(CacheTrackingLogic.class).
			        toInstance(new RelayerCacheTrackingLogicImpl());
			        bind(MessageEncoder.class).toInstance(new RelayerMessageEncoderImpl());
			        
			}
		}		
	}
}
