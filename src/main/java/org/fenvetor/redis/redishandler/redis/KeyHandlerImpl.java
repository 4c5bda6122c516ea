/*
 * Each method borrows one connection, runs one key command and hands the connection back, healthy
 * on success and broken from the catch. Failures are handled two ways: exists, persist and del
 * rethrow a RuntimeException carrying only the message, while keys, expire, size, ttl and flushAll
 * log and return a default. Every method except keys passes the key through serializeKey first.
 */
package org.fenvetor.redis.redishandler.redis;

import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fenvetor.redis.redishandler.KeyHandler;
import org.fenvetor.redis.servicemanager.MonitorExcepRedisPoolThread;
import org.fenvetor.redis.servicemanager.RedisPool;
import org.fenvetor.redis.util.SerializeUtil;

import redis.clients.jedis.Jedis;

/**
 * Redis key operations over connections borrowed from the pool, with the results and fallbacks of
 * the redisCluster KeyHandlerImpl.
 */
public class KeyHandlerImpl implements KeyHandler {

	private RedisPool redisPool;
	private Log LOG = LogFactory.getLog(KeyHandlerImpl.class);

	public KeyHandlerImpl(RedisPool redisPool) {
		this.redisPool = redisPool;
	}

	@Override
	public Set<String> keys(String keyPattern) {
		Jedis jedis = redisPool.getResource();
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		// Sorted like the redisCluster KeyHandlerImpl's; empty after a failure.
		TreeSet<String> keys = new TreeSet<String>();
		try {
			// The pattern is sent as the plain String, not through serializeKey.
			keys.addAll(jedis.keys(keyPattern));
			redisPool.returnResource(jedis);
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[keys] jedis is error!"), e);
		}
		return keys;
	}

	@Override
	public Boolean exists(String key) {
		Jedis jedis = redisPool.getResource();
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			Boolean exists = jedis.exists(SerializeUtil.serializeKey(key));
			redisPool.returnResource(jedis);
			return exists;
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[exists] jedis is error!"), e);
			// Rethrowing keeps a failure from reading as false; the cause is logged above but not
			// chained to the new exception.
			throw new RuntimeException(e.getMessage());
		}
	}

	@Override
	public void expire(String key) {
		// Uses the pool monitor's default expiry, in seconds.
		expire(key, MonitorExcepRedisPoolThread.getDEFAULT_EXPIRE_SECONDS());
	}

	@Override
	public void expire(String key, Long expireTime) {
		Jedis jedis = redisPool.getResource();
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			// There is no positive check here, unlike the hash and list writers; Redis deletes a
			// key given a zero or negative expiry.
			jedis.expire(SerializeUtil.serializeKey(key), expireTime.intValue());
			redisPool.returnResource(jedis);
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[expire] jedis is error!"), e);
		}
	}

	@Override
	public Long persist(String key) {
		Jedis jedis = redisPool.getResource();
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			// Redis replies 1 when a TTL was removed and 0 when the key is missing or had no TTL.
			Long result = jedis.persist(SerializeUtil.serializeKey(key));
			redisPool.returnResource(jedis);
			return result;
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[persist] jedis is error!"), e);
			throw new RuntimeException(e.getMessage());
		}
	}

	@Override
	public Long size(String key) {
		Jedis jedis = redisPool.getResource();
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			// The whole value is fetched with GET and measured on the client; a key of another
			// type makes GET fail, which ends in the catch and gives 0.
			long size = SerializeUtil.size(jedis.get(SerializeUtil.serializeKey(key)));
			redisPool.returnResource(jedis);
			return size;
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[size] jedis is error!"), e);
		}
		// A failure also returns 0, so 0 does not prove the key is empty or missing.
		return 0L;
	}

	@Override
	public Long ttl(String key) {
		Jedis jedis = redisPool.getResource();
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			// Redis replies -2 for a missing key and -1 for a key with no expiry.
			Long expireTime = jedis.ttl(SerializeUtil.serializeKey(key));
			redisPool.returnResource(jedis);
			return expireTime;
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[ttl] jedis is error!"), e);
		}
		// A failure returns -1, the same as a key that has no expiry.
		return -1L;
	}

	@Override
	public int del(String key) {
		Jedis jedis = redisPool.getResource();
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			Long result = jedis.del(SerializeUtil.serializeKey(key));
			redisPool.returnResource(jedis);
			// One key is deleted at most, so this is 0 or 1.
			return result.intValue();
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[del] jedis is error!"), e);
			throw new RuntimeException(e.getMessage());
		}
	}

	@Override
	public void flushAll() {
		Jedis jedis = redisPool.getResource();
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			// FLUSHALL empties every database on the server this connection reaches, not only keys
			// written through this handler.
			jedis.flushAll();
			redisPool.returnResource(jedis);
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[flushAll] jedis is error!"), e);
		}
	}
}
