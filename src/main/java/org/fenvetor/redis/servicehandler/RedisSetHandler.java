/*
 * Declares Redis set operations on a String key: add with or without an expire time, pop, list
 * members and remove.
 */
package org.fenvetor.redis.servicehandler;

import java.util.Set;

public interface RedisSetHandler {

	public void sAdd(String key, Object value);

	public void sAdd_has_expire(String key, Object value, int expireTime);

	public Object sPop(String key);
	
	public Set<Object> sMembers(String key);

	public Long sRem(String key, Object... members);

}
