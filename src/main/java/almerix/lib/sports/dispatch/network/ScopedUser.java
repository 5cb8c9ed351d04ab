/*
 * Pairs a scope with a username as an immutable value key. Equality and the hash use both parts
 * and accept nulls, and toString renders them as scope:username.
 */
package almerix.lib.sports.dispatch.network;

import java.util.Objects;

/**
 * A username within its authentication scope.
 */
public final class ScopedUser {
	final String scope;
	final String username;

	public ScopedUser(String scope, String username) {
		this.scope = scope;
		this.username = username;
	}

	public String getScope() {
		return scope;
	}

	public String getUsername() {
		return username;
	}

	@Override
	public int hashCode() {
		return Objects.hash(scope, username);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ScopedUser other = (ScopedUser) obj;
		return Objects.equals(scope, other.scope) && Objects.equals(username, other.username);
	}

	@Override
	public String toString() {
		// A null part prints as "null".
		return scope + ":" + username;
	}
}
