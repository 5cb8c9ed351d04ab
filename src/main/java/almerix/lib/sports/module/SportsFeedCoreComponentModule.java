/*
 * Registers the bindings shared by the client and relayer modules: codecs, the inbound processors,
 * one shared scheduled executor, and assisted-inject factories for dispatchers and endpoint
 * groups. Two factories both produce IEndPointDispatcher, one backed by NetworkDispatcher and one
 * by MemoryDispatcher. The endpoint-group factory picks its implementation by binding name.
 */
package almerix.lib.sports.module;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.name.Names;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import almerix.lib.delivery.module.ModuleUtility;
import almerix.lib.sports.client.MemoryDispatcher;
import almerix.lib.sports.client.MemoryDispatcherFactory;
import almerix.lib.sports.codec.PartitionCodec;
import almerix.lib.sports.codec.SportCodecs;
import almerix.lib.sports.core.SportsFeedMessageGroup;
import almerix.lib.sports.dispatch.EndPointGroupManager;
import almerix.lib.sports.dispatch.IEndPointDispatcher;
import almerix.lib.sports.dispatch.IEndPointGroup;
import almerix.lib.sports.dispatch.IEndPointGroupManager;
import almerix.lib.sports.dispatch.OutFactory;
import almerix.lib.sports.dispatch.network.DistributedDispatcherFactory;
import almerix.lib.sports.dispatch.network.NetworkDispatcher;
import almerix.lib.sports.dispatch.relay.RelayEPG;
import almerix.lib.sports.dispatch.transform.FilteringEPG;
import almerix.lib.sports.receive.SportsFeedInProcessor;
import almerix.lib.sports.receive.StreamCommandProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bindings shared by the client and relayer modules
 */
public class SportsFeedCoreComponentModule extends AbstractModule {
    private static Logger log = LoggerFactory.getLogger(
            SportsFeedCoreComponentModule.class);
	@Override
	protected void configure() {
		// An untargetted binding, so Guice builds this class itself, unscoped, with a new instance
		// per injection.
		bind(SportsFeedMessageGroup.class);
		bind(SportCodecs.class).toInstance(new SportCodecs());
		
		bind(PartitionCodec.class).toInstance(new PartitionCodec());
        bind(SportsFeedInProcessor.class);
        // Unlike SportsFeedInProcessor above, which is unscoped, the command processor is shared
        // as one instance per injector.
        bind(StreamCommandProcessor.class).in(Singleton.class);
        // The pool gets twice the reported processor count; for example, 4 available processors
        // give 8 threads.
        int cores = Runtime.getRuntime().availableProcessors() * 2;
        log.info("Setting executors with {} threads", cores);
        ThreadFactory executorThread = ModuleUtility.getNamedThreadFactory("CommonExecutor-%d");
        // The pool is created when configure runs rather than on first use, so each installation
        // of this module creates its own executor.
        ScheduledExecutorService commonExecutor = Executors.newScheduledThreadPool(cores, executorThread);
        bind(ScheduledExecutorService.class).toInstance(commonExecutor);

        // Both factories return IEndPointDispatcher, and implement() decides which concrete
        // dispatcher each factory constructs.
        binder().install(
                new FactoryModuleBuilder()
                        .implement(IEndPointDispatcher.class, NetworkDispatcher.class)
                        .build(DistributedDispatcherFactory.class));
        binder().install(
                new FactoryModuleBuilder()
                        .implement(IEndPointDispatcher.class, MemoryDispatcher.class)
                        .build(MemoryDispatcherFactory.class));
        // Factory methods annotated with the name tepg get a FilteringEPG and those with repg get
        // a RelayEPG, so the names here must match the annotations on OutFactory.EPGFactory.
        binder().install(
                new FactoryModuleBuilder()
                        .implement(IEndPointGroup.class, Names.named("tepg"), FilteringEPG.class)
                        .implement(IEndPointGroup.class, Names.named("repg"), RelayEPG.class)
                        .build(OutFactory.EPGFactory.class));
        // A linked binding, so consumers depend on the interface while Guice constructs
        // EndPointGroupManager.
        binder().bind(IEndPointGroupManager.class).to(EndPointGroupManager.class);
    }
}
