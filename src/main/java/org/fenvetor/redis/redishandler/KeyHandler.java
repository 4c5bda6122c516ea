/*
 * Declares key-level operations: pattern lookup, existence, expiry and TTL, persist, size,
 * deletion and flushing.
 */
package org.fenvetor.redis.redishandler;

import java.util.Set;

public interface KeyHandler {

    Set<String> keys(String pattern);

    Boolean exists(String key);

    void expire(String key);

    void expire(String key, Long seconds);

    Long persist(String key);

    Long size(String key);

    Long ttl(String key);

    int del(String key);

    void flushAll();
}
