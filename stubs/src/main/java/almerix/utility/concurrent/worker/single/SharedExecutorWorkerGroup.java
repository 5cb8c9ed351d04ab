// Stand-in for the utility library (almerix.utility): named sequential work queues on a shared executor.
package almerix.utility.concurrent.worker.single;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.function.Function;

/** One {@link SharedExecutorWorker} queue per name, created on first use; queues run independently. */
public class SharedExecutorWorkerGroup<I, O> {

    private final Executor executor;
    private final ConcurrentMap<String, SharedExecutorWorker<I, O>> workers = new ConcurrentHashMap<>();

    public SharedExecutorWorkerGroup(Executor executor) {
        this.executor = executor;
    }

    public CompletableFuture<O> submit(String queueName, I item, Function<I, O> handler) {
        return workers.computeIfAbsent(queueName, n -> new SharedExecutorWorker<>(executor)).submit(item, handler);
    }

    /** Cancels the waiting items of that queue and forgets it. */
    public void clear(String queueName) {
        SharedExecutorWorker<I, O> worker = workers.remove(queueName);
        if (worker != null) {
            worker.clear();
        }
    }
}
