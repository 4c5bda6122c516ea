/*
 * Exposes Redis string commands on a cluster connection by forwarding each call to a StringHandler
 * built over the JedisCluster in the constructor. Every method catches any Throwable from the
 * delegate, logs the key or keys with the message, and returns a fixed fallback: an empty list for
 * mget, 0 for both setnx methods, null for get, getSet and the increments, and nothing for writes.
 * The map form of setKeys repacks entries into RedisKeyServerIndexDomain objects and sends them in
 * one call, and the form without an expiry takes its default from MonitorExcepRedisPoolThread.
 */
package org.fenvetor.redis.servicehandler.redisCluster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fenvetor.redis.domain.RedisKeyServerIndexDomain;
import org.fenvetor.redis.redishandler.StringHandler;
import org.fenvetor.redis.redishandler.redisCluster.StringHandlerImpl;
import org.fenvetor.redis.servicehandler.RedisStringHandler;
import org.fenvetor.redis.servicemanager.MonitorExcepRedisPoolThread;

import redis.clients.jedis.JedisCluster;

/**
 * @Title: RedisStringHandlerImpl.java
 * @Description: redis服务类-string型数据redis操作类
 * 
 */
public class RedisStringHandlerImpl implements RedisStringHandler {
	private static Log LOG = LogFactory.getLog(RedisStringHandlerImpl.class);

	private JedisCluster jedisCluster;// redis连接

	private StringHandler stringHandler;

	/**
	 * 构造函数：创建基于集群连接的stringHandler类
	 * 
	 * @param jedisCluster
	 */
	public RedisStringHandlerImpl(JedisCluster jedisCluster) {
		this.jedisCluster = jedisCluster;
		// Created once, so every method shares this delegate and the same cluster connection.
		stringHandler = new StringHandlerImpl(this.jedisCluster);
	}

	/**
	 * @param keys
	 * @return
	 */
	@Override
	public List<Object> mget(String... keys) {
		// Starting from an empty list means both a zero-key call and a failed call return an empty
		// list rather than null; for example mget() returns [] without reaching the delegate.
		List<Object> result = new ArrayList<Object>();
		if (keys.length == 0) {
			return result;
		}
		try {
			result = stringHandler.mget(keys);
		} catch (Throwable e) {
			// Arrays.toString prints every requested key, so the log shows the whole batch that
			// failed.
			LOG.error("mget keys[" + Arrays.toString(keys) + "] is error,"
					+ "the errormsg is:" + e.getMessage());
		}
		return result;
	}

	/**
	 * @param key
	 * @param value
	 * @see RedisStringHandler#set(java.lang.String,
	 *      java.lang.Object)
	 */
	@Override
	public void set(String key, Object value) {
		try {
			stringHandler.set(key, value);
		} catch (Throwable e) {
			LOG.error("set key[" + key + "] is error," + "the errormsg is:"
					+ e.getMessage());
		}
	}

	/**
	 * @param map
	 * @see RedisStringHandler#setKeys(java.util.Map)
	 */
	@Override
	public void setKeys(Map<String, Object> map) {
		// The first call loads MonitorExcepRedisPoolThread, whose static fields parse several
		// server parameters, including default_expire_seconds used here.
		setKeys(map, MonitorExcepRedisPoolThread.getDEFAULT_EXPIRE_SECONDS());
	}

	/**
	 * @param map
	 * @param expireTime
	 * @see org.fenvetor.redis.servicehandler.RedisStringHandler#setKeys(java.util.Map,
	 *      java.lang.Long)
	 */
	@Override
	public void setKeys(Map<String, Object> map, Long expireTime) {
		List<RedisKeyServerIndexDomain> ksiList = new ArrayList<RedisKeyServerIndexDomain>();
		// The map is read outside the try block, so a null map throws to the caller instead of
		// being logged. Each entry is wrapped with a leading 0 argument, its key and its value, in
		// iteration order.
		Iterator<String> iter = map.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			RedisKeyServerIndexDomain ksi = new RedisKeyServerIndexDomain(0,
					key, map.get(key));
			ksiList.add(ksi);
		}
		try {
			// The whole batch goes in a single delegate call with the given expiry; if it fails,
			// the log line names no keys.
			stringHandler.setKeys(ksiList, expireTime);
		} catch (Throwable e) {
			LOG.error("set keys is error," + "the errormsg is:" + e.getMessage());
		}
	}

	@Override
	public Long setnx(String key, Object value) {
		try {
			// On failure the caller gets 0, the same value a delegate result of 0 would give, so
			// only the log separates the two.
			return stringHandler.setnx(key, value);
		} catch (Throwable e) {
			LOG.error("setnx key[" + key + "] is error," + "the errormsg is:"
					+ e.getMessage());
		}
		return 0L;
	}

	/**
	 * @param key
	 * @param value
	 * @param expireTime
	 * @return
	 * @see org.fenvetor.redis.servicehandler.RedisStringHandler#setnxWithExpire(java.lang.String,
	 *      java.lang.Object, java.lang.Long)
	 */
	@Override
	public Long setnxWithExpire(String key, Object value, Long expireTime) {
		try {
			// Uses the delegate's setnx overload that also takes the expiry, passing the Long
			// unchanged.
			return stringHandler.setnx(key, value, expireTime);
		} catch (Throwable e) {
			LOG.error("setnx key[" + key + "] is error," + "the errormsg is:"
					+ e.getMessage());
		}
		return 0L;
	}

	/**
	 * @param key
	 * @param value
	 * @see RedisStringHandler#append(java.lang.String,
	 *      java.lang.Object)
	 */
	@Override
	public void append(String key, Object value) {
		try {
			stringHandler.append(key, value);
		} catch (Throwable e) {
			LOG.error("append key[" + key + "] is error,"
					+ "the errormsg is:" + e.getMessage());
		}
	}

	/**
	 * @param key
	 * @param value
	 * @param expireTime
	 * @see org.fenvetor.redis.servicehandler.RedisStringHandler#set_has_expire(java.lang.String,
	 *      java.lang.Object, int)
	 */
	@Override
	public void set_has_expire(String key, Object value, int expireTime) {
		try {
			// The int expiry is widened to long to select the delegate's expiring set overload.
			stringHandler.set(key, value, (long) expireTime);
		} catch (Throwable e) {
			LOG.error("set key[" + key + "] is error," + "the errormsg is:"
					+ e.getMessage());
		}
	}

	/**
	 * @param key
	 * @return
	 * @see org.fenvetor.redis.servicehandler.RedisStringHandler#get(java.lang.String)
	 */
	@Override
	public Object get(String key) {
		try {
			return stringHandler.get(key);
		} catch (Throwable e) {
			LOG.error("get[" + key + "] is error," + "the errormsg is:"
					+ e.getMessage());
		}
		return null;
	}

	/**
	 * @param key
	 * @param value
	 * @return
	 * @see RedisStringHandler#getSet(java.lang.String,
	 *      java.lang.Object)
	 */
	@Override
	public Object getSet(String key, Object value) {
		try {
			return stringHandler.getSet(key, value);
		} catch (Throwable e) {
			LOG.error("getSet[" + key + "] is error," + "the errormsg is:"
					+ e.getMessage());
		}
		// Null is returned on failure, so callers must check before using the previous value.
		return null;
	}

	/**
	 * @param key
	 * @param value
	 * @return
	 * @see RedisStringHandler#incrByLong(java.lang.String,
	 *      long)
	 */
	@Override
	public Long incrByLong(String key, long value) {
		try {
			return stringHandler.incrByLong(key, value);
		} catch (Throwable e) {
			LOG.error("incrByLong key[" + key + "] is error,"
					+ "the errormsg is:" + e.getMessage());
		}
		// The result is a boxed Long and is null after a failure, so a caller that unboxes it
		// without a check gets a NullPointerException.
		return null;
	}

	/**
	 * @param key
	 * @param value
	 * @return
	 * @see RedisStringHandler#incrByDouble(java.lang.String,
	 *      java.lang.Double)
	 */
	@Override
	public Double incrByDouble(String key, Double value) {
		try {
			return stringHandler.incrByDouble(key, value);
		} catch (Throwable e) {
			LOG.error("incrByDouble key[" + key + "] is error,"
					+ "the errormsg is:" + e.getMessage());
		}
		return null;
	}

}
