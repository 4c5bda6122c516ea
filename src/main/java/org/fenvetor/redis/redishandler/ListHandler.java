/*
 * Declares list operations: pushes at either end, of one value or from a List, each with an
 * overload that takes a Long expire. It also covers pops, blocking pops, length, indexed get and
 * set, ranges, removal and sort.
 */
package org.fenvetor.redis.redishandler;

import java.util.List;

public interface ListHandler {

    void lpush(String key, Object value);

    void lpushList(String key, List<Object> values);

    void lpush(String key, Object value, Long expire);

    void lpushList(String key, List<Object> values, Long expire);

    void rpush(String key, Object value);

    void rpushList(String key, List<Object> values);

    void rpush(String key, Object value, Long expire);

    void rpushList(String key, List<Object> values, Long expire);

    Object lpop(String key);

    Object rpop(String key);

    Long lLength(String key);

    void lset(String key, int index, Object value);

    Long lRemove(String key, String value);

    Object lindex(String key, int index);

    List<Object> lRange(String key, int start, int end);

    /**
     * sort takes a by pattern, an alpha flag, an offset and count window and optional get
     * patterns.
     */
    List<Object> sort(String key, String by, boolean alpha, int offset, int count, String... get);

    List<Object> lget(String key);

    boolean blpop(String key);

    boolean brpop(String key);

}
