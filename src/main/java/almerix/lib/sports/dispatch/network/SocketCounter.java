/*
 * Keeps a session store in step with the sockets each scoped user has open, so count reads from
 * the store rather than from local state. add and remove change the local maps and write the
 * change to the store at once, blocking up to UPDATE_TIMEOUT_S seconds. update is started by the
 * constructor and reschedules itself every ttlS/2 seconds. Each run rewrites every local socket
 * with a ttlS-second expiry and deletes those queued in removedSockets. A socket that is no longer
 * refreshed expires after ttlS. Each user maps to one accessor named from scope and username, and
 * each socket is a key in it.
 */
package almerix.lib.sports.dispatch.network;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.stream.Collectors;

import almerix.lib.delivery.api.IEndPoint;
import almerix.lib.session.AsyncSessionAccessor;
import almerix.lib.session.SessionModel;
import almerix.lib.session.SessionModelFactory;
import almerix.lib.session.datastructure.AccessorSpecification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SocketCounter {
    final SessionModel storage;
    /**
     * Key lifetime in seconds, which also sets the refresh period ttlS/2. For example, 60
     * refreshes every 30 s, so a live key is rewritten about twice per lifetime. Because of
     * integer division, 1 gives a delay of 0.
     */
    final int ttlS;

    /**
     * A user's entry is dropped when its last socket is removed.
     */
    final Map<ScopedUser, Set<SocketIdentity>> localSockets;
    /**
     * Deletions waiting for the next update, which drains this map.
     */
    final Map<ScopedUser, Set<SocketIdentity>> removedSockets;
    final ScheduledExecutorService executor;

    /**
     * Bounds both the blocking writes in add/remove and each whole update batch.
     */
    static final int UPDATE_TIMEOUT_S = 7;

    static final Logger log = LoggerFactory.getLogger(SocketCounter.class);

    @Inject
    public SocketCounter(SessionModelFactory modelFactory, SportsConfig config, ScheduledExecutorService executor) {

        storage = modelFactory.getSessionModel(config.getSessionName());
        this.ttlS = config.getSocketMemoTtlS();
        this.localSockets = new ConcurrentHashMap<>();
        this.removedSockets = new ConcurrentHashMap<>();

        this.executor = executor;
        // Only the first refresh is submitted here; each later one is scheduled by the previous
        // update.
        executor.submit(this::update);
    }

    public boolean hasSocket(String scope, String username, IEndPoint socket) {
        ScopedUser user = new ScopedUser(scope, username);

        // The getOrDefault fallback covers the entry disappearing between these two calls when a
        // concurrent remove drops the last socket.
        if (localSockets.containsKey(user)) {
            SocketIdentity id = new SocketIdentity(socket);
            return localSockets.getOrDefault(user, Collections.emptySet()).contains(id);
        }
        return false;
    }

    public void add(String scope, String username, IEndPoint socket) {
        ScopedUser user = new ScopedUser(scope, username);
        SocketIdentity id = new SocketIdentity(socket);
        // compute makes creating the set and inserting into it atomic for this user.
        localSockets.compute(user, (u, sockets) -> {
            Set<SocketIdentity> updated = sockets == null ? ConcurrentHashMap.newKeySet() : sockets;
            updated.add(id);
            return updated;
        });
        // Re-adding a socket cancels its pending deletion, so the next update does not delete the
        // key just written.
        Set<SocketIdentity> exSockets = removedSockets.get(user);
        if(exSockets!=null)
            exSockets.remove(new SocketIdentity(socket));

        // Speed up updating the new sockets to storage
        CompletionStage<AsyncSessionAccessor> session = getSessionFor(scope, username);
        // On failure or timeout, the error is only logged; the socket stays in localSockets, so
        // the next update writes it again.
        CompletableFuture<Boolean> immediateWrite = upsertUserSocket(session, id);
        try {
            immediateWrite.get(UPDATE_TIMEOUT_S, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            log.error("Error while adding user {} {}", scope, user, e);
        }

    }

    public void remove(String scope, String username, IEndPoint socket) {
        ScopedUser user = new ScopedUser(scope, username);
        SocketIdentity id = new SocketIdentity(socket);
        // Returning null removes the user's entry, so hasSocket then answers false.
        localSockets.computeIfPresent(user, (u, sockets) -> {
            sockets.remove(id);
            if(sockets.isEmpty()) {
                return null;
            }
            return sockets;
        });
        // Speed up updating the new sockets to storage
        removedSockets.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet()).add(new SocketIdentity(socket)); // remove it anyway.
        CompletionStage<AsyncSessionAccessor> session = getSessionFor(scope, username);
        CompletableFuture<Boolean> immediateRemove = removeUserSocket(session, id);
        try {
            immediateRemove.get(UPDATE_TIMEOUT_S, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            log.error("Error while removing user {} {}", scope, user, e);
        }
    }

    public CompletionStage<Integer> count(String scope, String username) {
        // Counts the keys matching ".*" in the user's session, which are the socket keys written
        // and not yet expired or removed.
        return getSessionFor(scope, username)
                .thenCompose(session -> session.getKeys(".*"))
                .thenApply(List::size);
    }

    CompletionStage<Void> update() {
        // Upsert all the active sockets
        List<CompletableFuture<Void>> upsertActions = localSockets.entrySet().stream()
                .map(entry -> upsertUser(entry.getKey().getScope(), entry.getKey().getUsername(), entry.getValue()))
                .collect(Collectors.toList());

        // For those removed socket we would like to remove them quickly in the storage;
        List<CompletableFuture<Void>> deleteActions = removedSockets.entrySet().stream()
                .map(entry -> removeUser(entry.getKey().getScope(), entry.getKey().getUsername(), entry.getValue()))
                .collect(Collectors.toList());

        // Cleared once the deletion futures exist. A failed deletion is not queued again, and its
        // key is left to expire after ttlS.
        removedSockets.clear();
        List<CompletableFuture<Void>> writeActions = new ArrayList<>(upsertActions);
        writeActions.addAll(deleteActions);

        CompletionStage<Void> whenWritten = within(waitForAll(writeActions), Duration.ofSeconds(UPDATE_TIMEOUT_S));

        return whenWritten
                .exceptionally(e -> null)
                .thenApply(result -> {
                    executor.schedule(this::update, ttlS / 2, TimeUnit.SECONDS);
                    return null;
                });
    }

    <T> CompletionStage<T> within(CompletionStage<T> future, Duration duration) {
        // applyToEither takes whichever stage completes first. If the timer fires first, the
        // result completes with a TimeoutException.
        final CompletionStage<T> timeout = failAfter(duration);
        return future.applyToEither(timeout, Function.identity());
    }

    <T> CompletionStage<T> failAfter(Duration duration) {
        final CompletableFuture<T> promise = new CompletableFuture<>();
        executor.schedule(() -> {
            final TimeoutException ex = new TimeoutException("Timeout after " + duration);
            return promise.completeExceptionally(ex);
        }, duration.toMillis(), TimeUnit.MILLISECONDS);
        return promise;
    }


    /**
     * Resolves one session for the user and issues one write per socket.
     */
    CompletableFuture<Void> upsertUser(String scope, String username, Set<SocketIdentity> sockets) {
        CompletionStage<AsyncSessionAccessor> session = getSessionFor(scope, username);
        List<CompletableFuture<Boolean>> userFuture = sockets.stream()
                .map(sock -> upsertUserSocket(session, sock))
                .collect(Collectors.toList());
        return waitForAll(userFuture);
    }

    CompletableFuture<Boolean> upsertUserSocket(CompletionStage<AsyncSessionAccessor> sessionStage, SocketIdentity socket) {
        // Stores the socket's string form as key, with an empty value and a ttlS-second expiry.
        return sessionStage.thenCompose(session -> session.write(socket.toString(), "", ttlS))
                .toCompletableFuture();
    }

    CompletableFuture<Void> removeUser(String scope, String username, Set<SocketIdentity> sockets) {
        CompletionStage<AsyncSessionAccessor> session = getSessionFor(scope, username);
        List<CompletableFuture<Boolean>> userFuture = sockets.stream()
                .map(sock -> removeUserSocket(session, sock))
                .collect(Collectors.toList());
        return waitForAll(userFuture);
    }

    CompletableFuture<Boolean> removeUserSocket(CompletionStage<AsyncSessionAccessor> sessionStage, SocketIdentity socket) {
        return sessionStage.thenCompose(session -> session.remove(socket.toString()))
                .toCompletableFuture();
    }

    <T> CompletableFuture<Void> waitForAll(List<CompletableFuture<T>> futures) {
        // allOf completes when every future is done and fails if any fails; an empty list
        // completes immediately.
        CompletableFuture<?>[] futureArray = futures.toArray(new CompletableFuture<?>[0]); 
        return CompletableFuture.allOf(futureArray);
    }

    CompletionStage<AsyncSessionAccessor> getSessionFor(String scope, String username) {
        // For scope s1 and username u1, the key is "_sc_s1_u1" under the fixed accessor name.
        return storage.getAccessor(new AccessorSpecification("sports_feed_pe", String.format("_sc_%s_%s", scope, username)));
    }
}
