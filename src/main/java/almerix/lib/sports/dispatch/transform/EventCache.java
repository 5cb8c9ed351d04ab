/*
 * Per-event cache entry identified by eventId; partition-key tracking comes from Cache.
 */
package almerix.lib.sports.dispatch.transform;

class EventCache extends Cache {
    public final String eventId;
    public EventCache(String eventId) {
        this.eventId = eventId;
    }
}
