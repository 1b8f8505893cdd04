/*
 * Builds a PCache for a policy code: LRUCache for 0, which is also used when no policy is given,
 * LFUCache for 1, and IllegalArgumentException otherwise.
 */
package com.zallador.security.sin.is.ldap;

/**
 * Factory for PCache objects
 */
public class PCacheFactory {

	public static final int POLICY_LRU = 0;

	public static final int POLICY_LFU = 1;

	public static final PCache create(int capacity, long ttl) {
		return create(POLICY_LRU, capacity, ttl);
	}

	public static final PCache create(int policy, int capacity, long ttl) {
		switch (policy) {
			case POLICY_LRU:
				return new LRUCache(capacity, ttl);
			case POLICY_LFU:
				return new LFUCache(capacity, ttl);
			default:
				throw new IllegalArgumentException();
		}
	}
}
