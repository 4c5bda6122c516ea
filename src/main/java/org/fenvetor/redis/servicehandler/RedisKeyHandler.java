/*
 * Declares key-level Redis operations: listing keys by pattern, existence, expire and persist,
 * time to live, size, and deleting one key or every key matching a pattern.
 */
package org.fenvetor.redis.servicehandler;

import java.util.Set;

public interface RedisKeyHandler {

	public void flushAll();

	public Set<String> keys(String keyPattern);

	public Boolean exists(String key);

	public void expire(String key, int expireTime);

	public Long persist(String key);

	public Long size(String key);

	public Long ttl(String key);

	public int del(String key);
	
	public int deleteMatchKey(String keyPattern);
}
