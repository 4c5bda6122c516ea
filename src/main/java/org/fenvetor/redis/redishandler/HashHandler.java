/*
 * Declares hash operations on a key and its fields, with values typed as Object. hset has an
 * overload with a Long expire, and mehmset takes per-key expiries as Integers.
 */
package org.fenvetor.redis.redishandler;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface HashHandler {

    void hset(String key, String field, Object value);

    void hset(String key, String field, Object value, Long expire);

    Object hget(String key, String field);

    Set<Object> hkeys(String key);

    List<Object> hmget(String key, String... fields);

    Map<String, Object> hgetAll(String key);

    int hdel(String key, String field);

    void mhmset(Map<String, Map<String, Object>> dataMap);

    void mehmset(Map<String, Map<String, Object>> dataMap, Map<String, Integer> expireMap);
}
