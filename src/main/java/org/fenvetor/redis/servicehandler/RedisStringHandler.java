/*
 * Declares Redis string operations: single and bulk get and set, bulk set with a shared expire
 * value, set-if-absent with an optional expire, append, get-and-replace, and integer or floating
 * increments.
 */
package org.fenvetor.redis.servicehandler;

import java.util.List;
import java.util.Map;

public interface RedisStringHandler {

	public List<Object> mget(String... keys);

	public void set(String key, Object value);

	public void setKeys(Map<String, Object> keyValues);

	public void setKeys(Map<String, Object> keyValues, Long seconds);

	public Long setnx(String key, Object value);

	public Long setnxWithExpire(String key, Object value, Long seconds);

	public void append(String key, Object value);

	public void set_has_expire(String key, Object value, int expireTime);

	public Object get(String key);

	public Object getSet(String key, Object value);

	public Long incrByLong(String key, long increment);

	public Double incrByDouble(String key, Double increment);

}
