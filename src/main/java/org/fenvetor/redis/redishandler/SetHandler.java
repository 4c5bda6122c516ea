/*
 * Declares set operations on Object members: add, optionally with a Long expire, pop, members and
 * remove.
 */
package org.fenvetor.redis.redishandler;

import java.util.Set;

public interface SetHandler {

    void sAdd(String key, Object value);

    void sAdd(String key, Object value, Long expire);

    Object sPop(String key);

    Set<Object> sMembers(String key);

    Long sRem(String key, Object... members);
}
