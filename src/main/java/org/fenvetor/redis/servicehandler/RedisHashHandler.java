/*
 * Declares Redis hash operations on a String key with String fields and Object values, including
 * variants that also set an expire time and bulk writes over several keys at once.
 */
package org.fenvetor.redis.servicehandler;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface RedisHashHandler {

	public void hset(String key, String field, Object value);
	
	public Object hget(String key, String field);
	
	public Set<Object> hkeys(String key);
	
	public List<Object> hmget(String key, String... fields);
	
	public Map<String, Object> hgetAll(String key);
	
	public int hdel(String key, String field);
	
	public void hset_has_expire(String key, String field, Object value, int expireTime);
	
	public void mhmset(Map<String, Map<String, Object>> keyfieldvalues);
	
	public void mehmset(Map<String, Map<String, Object>> keyfieldvalues, Map<String, Integer> keyexpires);
	
}
