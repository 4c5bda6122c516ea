/*
 * Adapts Redis list commands to a JedisCluster. Each method converts the key and any values to
 * bytes with SerializeUtil, issues one or more cluster commands, and converts byte replies back to
 * objects. Each method catches any Exception, logs it and returns a fallback (null, -1, 0 or
 * false) or simply returns, so no cluster error reaches the caller. Push methods send the push
 * first and then, only when expireTime is positive, a separate EXPIRE on the whole key. The only
 * state held is the injected cluster and the logger.
 */
package org.fenvetor.redis.redishandler.redisCluster;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fenvetor.redis.redishandler.ListHandler;
import org.fenvetor.redis.servicemanager.MonitorExcepRedisPoolThread;
import org.fenvetor.redis.util.SerializeUtil;

import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.SortingParams;

public class ListHandlerImpl implements ListHandler {
	/**
	 * Every call goes through this one client, and JedisCluster routes each command to the node
	 * that owns the key's slot.
	 */
	private final JedisCluster cluster;
	private Log LOG = LogFactory.getLog(ListHandlerImpl.class);
	
	public ListHandlerImpl(JedisCluster cluster){
		this.cluster = cluster;
	}
	
	@Override
	public void lpush(String key, Object value) {
		// -1 is not positive, so the three-argument overload sends no EXPIRE, and the key keeps
		// whatever TTL it already had.
		lpush(key, value, -1L);
	}
	
	@Override
	public void lpushList(String key, List<Object> values) {
		lpushList(key, values, -1L);
	}

	@Override
	public void lpush(String key, Object value, Long expireTime) {
		try{
			byte[] byteKey = SerializeUtil.serializeKey(key);
			byte[] storeValue = SerializeUtil.serialize(value);
			cluster.lpush(byteKey, storeValue);
			// The TTL covers the whole list key, not just the pushed element, so each positive
			// push restarts the countdown for every element. A null expireTime fails on unboxing
			// inside the try and is only logged, after the push has already happened.
			if(expireTime > 0L){
				cluster.expire(byteKey, expireTime.intValue());
			}
		}catch(Exception e){
			LOG.error("operator[lpush] jedisCluster is error!", e);
		}
	}

	@Override
	public void lpushList(String key, List<Object> values, Long expireTime) {
		try{
			byte[] byteKey = SerializeUtil.serializeKey(key);
			// Each element gets its own LPUSH, so pushing [a, b, c] leaves c, b, a at the head.
			// The pushes are not atomic: if one throws, the earlier elements stay in the list. An
			// empty list sends no push.
			for(Object obj : values){
				byte[] storeValue = SerializeUtil.serialize(obj);
				cluster.lpush(byteKey, storeValue);
			}
			if(expireTime > 0L){
				cluster.expire(byteKey, expireTime.intValue());
			}
		}catch(Exception e){
			LOG.error("operator[lpush] jedisCluster is error!", e);
		}
	}

	@Override
	public void rpush(String key, Object value) {
		// Unlike lpush, the short form passes the configured default expiry, so the TTL is
		// refreshed whenever that default is positive.
		rpush(key, value, MonitorExcepRedisPoolThread.getDEFAULT_EXPIRE_SECONDS());
	}
	
	@Override
	public void rpushList(String key, List<Object> values) {
		rpushList(key, values, MonitorExcepRedisPoolThread.getDEFAULT_EXPIRE_SECONDS());
	}
	
	@Override
	public void rpush(String key, Object value, Long expireTime) {
		try{
			byte[] byteKey = SerializeUtil.serializeKey(key);
			byte[] storeValue = SerializeUtil.serialize(value);
			cluster.rpush(byteKey, storeValue);
			if(expireTime > 0L){
				cluster.expire(byteKey, expireTime.intValue());
			}
		}catch(Exception e){
			LOG.error("operator[rpush] jedisCluster is error!", e);
		}
	}

	@Override
	public void rpushList(String key, List<Object> values, Long expireTime) {
		try{
			byte[] byteKey = SerializeUtil.serializeKey(key);
			// RPUSH in loop order keeps the input order, so appending [a, b, c] to [x] gives [x,
			// a, b, c].
			for(Object obj : values){
				byte[] storeValue = SerializeUtil.serialize(obj);
				cluster.rpush(byteKey, storeValue);
			}
			if(expireTime > 0L){
				cluster.expire(byteKey, expireTime.intValue());
			}
		}catch(Exception e){
			LOG.error("operator[rpush] jedisCluster is error!", e);
		}
	}

	@Override
	public Object lpop(String key) {
		try{
			byte[] byteKey = SerializeUtil.serializeKey(key);
			// LPOP replies null for an empty or missing list, and that null is passed straight to
			// unSerialize.
			byte[] storeValue = cluster.lpop(byteKey);
			return SerializeUtil.unSerialize(storeValue);
		}catch(Exception e){
			LOG.error("operator[lpop] jedisCluster is error!", e);
			return null;
		}
	}

	@Override
	public Object rpop(String key) {
		try{
			byte[] byteKey = SerializeUtil.serializeKey(key);
			byte[] storeValue = cluster.rpop(byteKey);
			return SerializeUtil.unSerialize(storeValue);
		} catch(Exception e){
			LOG.error("operator[rpop] jedisCluster is error!", e);
			return null;
		}
	}

	@Override
	public Long lLength(String key) {
		try{
			byte[] byteKey = SerializeUtil.serializeKey(key);
			return cluster.llen(byteKey);
		}catch(Exception e){
			LOG.error("operator[lLength] jedisCluster is error!", e);
			// -1 separates a failure from a missing key, for which LLEN returns 0.
			return -1L;
		}
	}

	@Override
	public void lset(String key, int index, Object value) {
		try{
			byte[] byteKey = SerializeUtil.serializeKey(key);
			byte[] storeValue = SerializeUtil.serialize(value);
			// A negative index counts from the tail. Redis rejects an index outside the list, or a
			// missing key, with an error, which is logged and swallowed here.
			cluster.lset(byteKey, index, storeValue);
		}catch(Exception e){
			LOG.error("operator[lset] jedisCluster is error!", e);
		}
	}

	@Override
	public Long lRemove(String key, String value) {
		try{
			byte[] byteKey = SerializeUtil.serializeKey(key);
			// The String is serialized like any other object, so it matches only elements whose
			// stored bytes equal that serialized form. A count of 0 removes every match. A failure
			// returns 0, the same as finding no match.
			byte[] storeValue = SerializeUtil.serialize(value);
			return cluster.lrem(byteKey, 0L, storeValue);
		}catch(Exception e){
			LOG.error("operator[lRemove] jedisCluster is error!", e);
			return 0L;
		}
	}

	@Override
	public Object lindex(String key, int index) {
		// Stays null if any step throws, so a failure looks the same to the caller as an empty
		// reply.
		Object value = null;
		try{
			byte[] byteKey = SerializeUtil.serializeKey(key);
			byte[] byteValue = cluster.lindex(byteKey, index);
			value = SerializeUtil.unSerialize(byteValue);
		}catch(Exception e){
			LOG.error("operator[lindex] jedisCluster is error!", e);
		}
		return value;
	}

	@Override
	public List<Object> lget(String key) {
		// -1 addresses the last element, so the range 0..-1 returns the whole list.
		return lRange(key, 0, -1);
	}

	@Override
	public List<Object> lRange(String key, int start, int end) {
		try{
			byte[] byteKey = SerializeUtil.serializeKey(key);
			// Both bounds are inclusive: on a list of 10 elements, lRange(k, 2, 4) returns the
			// elements at indexes 2, 3 and 4.
			List<byte[]> result = cluster.lrange(byteKey, start, end);
			return SerializeUtil.unSerializeList(result);
		}catch(Exception e){
			LOG.error("operator[lRange] jedisCluster is error!", e);
			return null;
		}
	}

	@Override
	public List<Object> sort(String key, String byField, boolean desc,
			int start, int stop, String... getField) {
		try{
			byte[] byteKey = SerializeUtil.serializeKey(key);
			SortingParams sortingParams = new SortingParams();
			// limit(start, stop) maps to LIMIT offset count, so stop is a count, not an end index.
			// For example, start 10 and stop 5 return sorted positions 10 to 14.
			sortingParams = sortingParams.by(byField).limit(start, stop);
			if(desc){
				sortingParams = sortingParams.desc();
			}
			// Each GET pattern adds one value per element, in the order given; "#" is the element.
			sortingParams = sortingParams.get(getField);
			List<byte[]> result = cluster.sort(byteKey, sortingParams);
			// Values fetched through the GET patterns go through unSerializeList along with
			// everything else.
			return SerializeUtil.unSerializeList(result);
			
		}catch(Exception e){
			LOG.error("operator[sort] jedisCluster is error!", e);
			return null;
		}
	}

	@Override
	public boolean blpop(String key) {
		return blockingPop(key, true);
	}

	@Override
	public boolean brpop(String key) {
		return blockingPop(key, false);
	}

	/**
	 * BLPOP (head) or BRPOP (tail) with a timeout of 0, which waits until an element comes. True
	 * once one was popped.
	 */
	private boolean blockingPop(String key, boolean head) {
		try{
			byte[] byteKey = SerializeUtil.serializeKey(key);
			// The 0 is the timeout, so the calling thread waits with no limit until an element
			// arrives. The reply holds the key and the popped value; the value is discarded and
			// only success is reported.
			List<byte[]> popped = head ? cluster.blpop(0, byteKey) : cluster.brpop(0, byteKey);
			return popped != null && !popped.isEmpty();
		}catch(Exception e){
			LOG.error("operator[" + (head ? "blpop" : "brpop") + "] jedisCluster is error!", e);
			return false;
		}
	}

}
