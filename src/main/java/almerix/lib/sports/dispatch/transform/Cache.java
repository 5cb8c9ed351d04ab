/*
 * Keeps a set of partition keys that subclasses share through the protected field; the set ignores
 * a key that is added twice.
 */
package almerix.lib.sports.dispatch.transform;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import almerix.lib.feed.api.PartitionKey;

abstract class Cache {

	protected Set<PartitionKey> keys;
	
	protected Cache() {
		keys = new HashSet<>();
	}
	
	public void addKey(PartitionKey key) {
		keys.add(key);
	}
	
	/**
	 * The parameter hides the field, so this loop walks the given collection while each addKey
	 * call writes into the field.
	 */
	public void addKeys(Collection<PartitionKey> keys) {
		keys.forEach(key -> addKey(key));
	}
	
	public void removeKey(PartitionKey key) {
		keys.remove(key);
	}
	
	public void removeKeys(Collection<PartitionKey> keys) {
		keys.forEach(key -> removeKey(key));
	}
	
	public boolean hasKey(PartitionKey key) {
		return keys.contains(key);
	}

	public boolean isEmpty() {
		return keys.isEmpty();
	}
	
	/**
	 * Returns the field itself, so changes the caller makes show up in this cache.
	 */
	public Set<PartitionKey> getKeys() {
		return keys;
	}
}
