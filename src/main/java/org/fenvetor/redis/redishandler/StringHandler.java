/*
 * Declares single-value operations: set with an optional Long expire, setnx, get, getSet, append,
 * multi-get and increments. setKeys writes several keys described by RedisKeyServerIndexDomain,
 * all with one expiry.
 */
package org.fenvetor.redis.redishandler;

import java.util.List;

import org.fenvetor.redis.domain.RedisKeyServerIndexDomain;

public interface StringHandler {

    void set(String key, Object value);

    void append(String key , Object value);

    List<Object> mget(String... keys);

    void set(String key, Object value, Long expire);

    void setKeys(List<RedisKeyServerIndexDomain> keyServerIndexes, Long expire);

    Long setnx(String key, Object value);

    Long setnx(String key, Object value, Long expire);

    Object get(String key);

    Object getSet(String key, Object value);

    Long incrByLong(String key, Long delta);

    Double incrByDouble(String key, Double delta);

}
