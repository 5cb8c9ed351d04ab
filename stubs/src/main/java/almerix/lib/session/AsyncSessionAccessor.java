// Stand-in for the session library (almerix.lib.session): one key space of the shared session store, held in memory;
// each key lives until its TTL runs out or it is removed.
package almerix.lib.session;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class AsyncSessionAccessor {
    record Entry(String value, long expiresAtNanos) {
    }

    final Map<String, Entry> entries = new ConcurrentHashMap<>();

    /** The live keys that match the regex. */
    public CompletableFuture<List<String>> getKeys(String regex) {
        long now = System.nanoTime();
        entries.values().removeIf(e -> e.expiresAtNanos() - now <= 0);
        Pattern pattern = Pattern.compile(regex);
        return CompletableFuture.completedFuture(entries.keySet().stream()
                .filter(k -> pattern.matcher(k).matches())
                .collect(Collectors.toList()));
    }

    /** Writes or refreshes a key for ttlSeconds. */
    public CompletableFuture<Boolean> write(String key, String value, int ttlSeconds) {
        entries.put(key, new Entry(value, System.nanoTime() + TimeUnit.SECONDS.toNanos(ttlSeconds)));
        return CompletableFuture.completedFuture(true);
    }

    /** Removes a key; true when it was there. */
    public CompletableFuture<Boolean> remove(String key) {
        return CompletableFuture.completedFuture(entries.remove(key) != null);
    }
}
