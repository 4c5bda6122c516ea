/*
 * Adapts the key handler interface onto a JedisCluster through a KeyHandlerImpl built over the
 * same cluster. Most methods catch any Throwable, log it and return a fallback of false, 0, -1 or
 * an empty set, so callers must read these values as possible errors. deleteMatchKey builds on
 * keys and del from this class rather than calling the handler directly.
 */
package org.fenvetor.redis.servicehandler.redisCluster;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fenvetor.redis.redishandler.KeyHandler;
import org.fenvetor.redis.redishandler.redisCluster.KeyHandlerImpl;
import org.fenvetor.redis.servicehandler.RedisKeyHandler;

import redis.clients.jedis.JedisCluster;

public class RedisKeyHandlerImpl implements RedisKeyHandler {

	private static Log LOG = LogFactory.getLog(RedisKeyHandlerImpl.class);
	
	private JedisCluster jedisCluster;

	private KeyHandler keyHandler;

	public RedisKeyHandlerImpl(JedisCluster jedisCluster) {
		this.jedisCluster = jedisCluster;
		this.keyHandler = new KeyHandlerImpl(this.jedisCluster);
	}

	@Override
	public void flushAll() {

		// Unlike the other methods here, this call has no catch, so any exception from the handler
		// reaches the caller.
		keyHandler.flushAll();
	}

	@Override
	public Set<String> keys(String keyPattern) {
		// Starts as an empty set and copies the handler's keys in, so the method never returns
		// null, even on failure or a null result.
		Set<String> result = new HashSet<String>();

		try {
			Set<String> keySet = keyHandler.keys(keyPattern);
			if (keySet != null) {
				result.addAll(keySet);
			}

		} catch (Throwable e) {
			LOG.error("keys keypattern[" + keyPattern + "] is error,the errormsg is:" + e.getMessage());
		}

		return result;
	}

	@Override
	public Boolean exists(String key) {
		try {
			return keyHandler.exists(key);

		} catch (Throwable e) {
			LOG.error("expire ttl[" + key + "] is error,the errormsg is:" + e.getMessage());
			return false;
		}

	}

	@Override
	public void expire(String key, int expireTime) {
		try {
			keyHandler.expire(key, Long.valueOf(expireTime));
		} catch (Throwable e) {
			LOG.error("expire[" + key + "] is error,the errormsg is:" + e.getMessage());
		}
	}

	@Override
	public Long persist(String key) {
		Long count = 0L;
		try {
			// Adding to 0L unboxes the handler's Long, so a null result throws inside the try and
			// yields -1 like any other failure.
			count = count + keyHandler.persist(key);
			return count;

		} catch (Throwable e) {
			LOG.error("expire[" + key + "] is error,the errormsg is:" + e.getMessage());
			return -1L;
		}
	}

	@Override
	public Long size(String key) {
		try {
			return keyHandler.size(key);

		} catch (Throwable e) {
			LOG.error("expire ttl[" + key + "] is error,the errormsg is:" + e.getMessage());
			return -1L;
		}
	}

	@Override
	public Long ttl(String key) {
		try {
			return keyHandler.ttl(key);

		} catch (Throwable e) {
			LOG.error("expire ttl[" + key + "] is error,the errormsg is:" + e.getMessage());
			return -1L;
		}
	}

	@Override
	public int del(String key) {
		// Returns 1 if the handler reports any removed key, otherwise 0, including on failure.
		int delCount = 0;
		try {
			int result = keyHandler.del(key);
			if (result > 0) {
				delCount++;
			}
		} catch (Throwable e) {
			LOG.error("del[" + key + "] is error,the errormsg is:" + e.getMessage());
		}

		return delCount;
	}

	@Override
	public int deleteMatchKey(String keyPattern) {
		// keys never returns null, so the null check is only a guard; keys are deleted one at a
		// time and the sum counts those whose del reported a removal, e.g. three matches with one
		// failed del give 2.
		Set<String> keySet = this.keys(keyPattern);
		int delCount = 0;
		if (keySet != null && keySet.size() > 0) {
			for (String key : keySet) {
				delCount += this.del(key);
			}
		}
		return delCount;
	}

}
