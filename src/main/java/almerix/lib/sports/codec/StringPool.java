/*
 * Assigns each distinct string a dense integer index in the order it is first seen, and getAll
 * rebuilds the list in index order.
 */
package almerix.lib.sports.codec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class StringPool {
	Map<String, Integer> pool;
	
	public StringPool() {
		this.pool = new HashMap<>();
		// always make the "" string a 0
		getIndexOf("");
	}
	
	public int getIndexOf(String text) {
		if ( pool.containsKey(text) == false ) {
			// Entries are never removed, so the pool size is always the next free index; for
			// example, after "" (0) and "a" (1), "b" gets 2.
			int index = pool.size();
			pool.put(text, index);
			return index;
		}
		return pool.get(text);
	}
	
	/**
	 * Sorting by index makes each string's position in the list equal its index, so list.get(i)
	 * undoes getIndexOf.
	 */
	public List<String> getAll() {
		return this.pool.entrySet()
                .stream()
                .sorted((lhs, rhs) -> lhs.getValue().compareTo(rhs.getValue()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
	}
}
