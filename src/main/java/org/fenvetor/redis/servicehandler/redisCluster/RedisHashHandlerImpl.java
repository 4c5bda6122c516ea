/*
 * Adapts the hash handler interface onto a JedisCluster by delegating each call to a
 * HashHandlerImpl built over the same cluster. Every method catches any Throwable, logs its
 * message and falls back to a default: void writes just return, reads return null and hdel returns
 * 0. Callers therefore never see an exception from this class and must treat null or 0 as possibly
 * meaning failure.
 */
package org.fenvetor.redis.servicehandler.redisCluster;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fenvetor.redis.redishandler.HashHandler;
import org.fenvetor.redis.redishandler.redisCluster.HashHandlerImpl;
import org.fenvetor.redis.servicehandler.RedisHashHandler;

import redis.clients.jedis.JedisCluster;

public class RedisHashHandlerImpl implements RedisHashHandler {

	private static Log LOG = LogFactory.getLog(RedisHashHandlerImpl.class);

	private JedisCluster jedisCluster;

	/**
	 * Does all the Redis work; it is created once in the constructor over jedisCluster, so both
	 * fields point at the same cluster.
	 */
	private HashHandler hashHandler;

	public RedisHashHandlerImpl(JedisCluster jedisCluster) {
		this.jedisCluster = jedisCluster;
		this.hashHandler = new HashHandlerImpl(this.jedisCluster);
	}

	@Override
	public void hset(String key, String field, Object value) {
		try {
			hashHandler.hset(key, field, value);
		} catch (Throwable e) {
			LOG.error(e.getMessage());
		}
	}

	@Override
	public Object hget(String key, String field) {
		// A null result may mean the handler returned null or that the call threw.
		Object result = null;
		try {
			result = hashHandler.hget(key, field);
		} catch (Throwable e) {
			LOG.error(e.getMessage());
		}

		return result;
	}

	@Override
	public Set<Object> hkeys(String key) {
		Set<Object> result = null;
		try {
			result = hashHandler.hkeys(key);
		} catch (Throwable e) {
			LOG.error("hget[" + key + "] is error,the errormsg is:" + e.getMessage());
		}

		return result;
	}

	@Override
	public List<Object> hmget(String key, String... fields) {
		List<Object> result = null;
		try {
			result = hashHandler.hmget(key, fields);
		} catch (Throwable e) {
			LOG.error("hmget[" + key + "] is error,the errormsg is:" + e.getMessage());
		}

		return result;
	}

	@Override
	public Map<String, Object> hgetAll(String key) {
		Map<String, Object> result = null;
		try {
			result = hashHandler.hgetAll(key);
		} catch (Throwable e) {
			LOG.error("hgetAll[" + key + "] is error,the errormsg is:" + e.getMessage());
		}

		return result;
	}

	@Override
	public int hdel(String key, String field) {
		// Collapses the handler's count to 0 or 1: any positive result becomes 1, while zero, a
		// negative value or a thrown error give 0.
		int delCount = 0;
		try {
			int result = hashHandler.hdel(key, field);
			if (result > 0) {
				delCount++;
			}
		} catch (Throwable e) {
			LOG.error("hdel[" + key + "] is error,the errormsg is:" + e.getMessage());
		}

		return delCount;
	}

	@Override
	public void hset_has_expire(String key, String field, Object value, int expireTime) {
		try {
			// The int expire time is boxed to Long to reach the handler's four-argument hset
			// overload.
			hashHandler.hset(key, field, value, Long.valueOf(expireTime));
		} catch (Throwable e) {
			LOG.error("hset key[" + key + "] is error,the errormsg is:" + e.getMessage());
		}
	}

	@Override
	public void mhmset(Map<String, Map<String, Object>> keyfieldvalues) {
		try {
			hashHandler.mhmset(keyfieldvalues);
		} catch (Throwable e) {
			LOG.error("mhmset  is error,the errormsg is:" + e.getMessage());
		}
	}

	@Override
	public void mehmset(Map<String, Map<String, Object>> keyfieldvalues, Map<String, Integer> keyexpires) {

		// Skips the call when either map is null or there is nothing to write; an empty keyexpires
		// still goes through.
		if (keyfieldvalues == null || keyexpires == null || keyfieldvalues.isEmpty())
			return;

		try {
			hashHandler.mehmset(keyfieldvalues, keyexpires);
		} catch (Throwable e) {
			LOG.error("mehmset  is error,the errormsg is:" + e.getMessage());
		}
	}
}
