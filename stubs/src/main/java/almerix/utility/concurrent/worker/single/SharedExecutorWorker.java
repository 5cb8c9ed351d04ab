// Stand-in for the utility library (almerix.utility): a sequential work queue on a shared executor.
package almerix.utility.concurrent.worker.single;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

/**
 * One FIFO queue whose items run one at a time, in order, on a shared executor. Items without their own handler
 * use the default handler; while there is none they wait. The handler may be swapped from inside a running item:
 * the change applies from the next item on.
 */
public class SharedExecutorWorker<I, O> {

    private static final class Task<I, O> {
        final I item;
        final Function<I, O> handler;
        final CompletableFuture<O> future = new CompletableFuture<>();

        Task(I item, Function<I, O> handler) {
            this.item = item;
            this.handler = handler;
        }
    }

    private final Executor executor;
    private final Queue<Task<I, O>> queue = new ArrayDeque<>();
    private Function<I, O> defaultHandler;
    private boolean running;

    public SharedExecutorWorker(Executor executor) {
        this(executor, null);
    }

    public SharedExecutorWorker(Executor executor, Function<I, O> defaultHandler) {
        this.executor = executor;
        this.defaultHandler = defaultHandler;
    }

    /** @return completes with the handler's result, exceptionally with what it threw, or cancelled by clear() */
    public CompletableFuture<O> submit(I item) {
        return submit(item, null);
    }

    synchronized CompletableFuture<O> submit(I item, Function<I, O> handler) {
        Task<I, O> task = new Task<>(item, handler);
        queue.add(task);
        schedule();
        return task.future;
    }

    public synchronized Function<I, O> getDefaultHandler() {
        return defaultHandler;
    }

    public synchronized void setDefaultHandler(Function<I, O> handler) {
        defaultHandler = handler;
        schedule();
    }

    public synchronized void removeDefaultHandler() {
        defaultHandler = null;
    }

    /** Cancels every waiting item; a running one completes. */
    public void clear() {
        List<Task<I, O>> dropped;
        synchronized (this) {
            dropped = new ArrayList<>(queue);
            queue.clear();
        }
        dropped.forEach(t -> t.future.cancel(false));
    }

    private Function<I, O> handlerOf(Task<I, O> task) {
        return task == null ? null : task.handler != null ? task.handler : defaultHandler;
    }

    /** Called with the lock held. */
    private void schedule() {
        if (!running && handlerOf(queue.peek()) != null) {
            running = true;
            executor.execute(this::runNext);
        }
    }

    private void runNext() {
        Task<I, O> task;
        Function<I, O> handler;
        synchronized (this) {
            task = queue.peek();
            handler = handlerOf(task);
            if (handler == null) {
                running = false;
                return;
            }
            queue.poll();
        }
        try {
            task.future.complete(handler.apply(task.item));
        } catch (Throwable e) {
            task.future.completeExceptionally(e);
        }
        synchronized (this) {
            running = false;
            schedule();
        }
    }
}
