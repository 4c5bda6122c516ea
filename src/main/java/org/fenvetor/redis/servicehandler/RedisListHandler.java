/*
 * Declares Redis list operations on a String key with Object elements: pushes and pops at either
 * end, single and batch pushes, pushes that also set an expire time, index access, ranges,
 * removal, blocking pops reported as booleans, and a paged sort.
 */
package org.fenvetor.redis.servicehandler;

import java.util.List;

public interface RedisListHandler {
	
	public void lpush(String key, Object value);
	
	public void lpushList(String key, List<Object> values);
	
	public void lpushHasExpire(String key, Object value, int expireTime);
	
	public void lset(String key,  int index, Object value);
	
	public void rpush(String key, Object value);
	
	public void rpushList(String key, List<Object> values);
	
	public void rpush_has_expire(String key, Object value, int expireTime);
	
	public Object lpop(String key);
	
	public Object rpop(String key);
	
	public Long lLength(String key);
	
	public Long lRemove(String cacheKey, String value);
	
	public Object lindex(String key, int index);

	public List<Object> lRange(String key, int start, int end);
	
	public List<Object> lget(String key);
	
	public boolean blpop(String key);
	
	public boolean brpop(String key);
	
	public List<Object> sort(String cacheKey, String ordBy, boolean desc, int page,  int rows, String... getkeypatterns);
	
}
