// Stand-in for the delivery framework (almerix.lib.delivery): helpers for Guice modules.
package almerix.lib.delivery.module;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ThreadFactory;

public final class ModuleUtility {

    private ModuleUtility() {
    }

    /** Daemon threads named by {@code nameFormat}, e.g. "CommonExecutor-%d". */
    public static ThreadFactory getNamedThreadFactory(String nameFormat) {
        return new ThreadFactoryBuilder().setNameFormat(nameFormat).setDaemon(true).build();
    }
}
