/*
 * Runs Redis set commands (add, pop, list members, remove) on a Jedis connection borrowed from
 * redisPool. Keys go through serializeKey and members through serialize, so members only match
 * when encoded the same way. Each method throws when no connection is available, and otherwise
 * gives the connection back as healthy on success or as broken after a caught exception.
 */
package org.fenvetor.redis.redishandler.redis;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fenvetor.redis.redishandler.SetHandler;
import org.fenvetor.redis.servicemanager.MonitorExcepRedisPoolThread;
import org.fenvetor.redis.servicemanager.RedisPool;
import org.fenvetor.redis.util.SerializeUtil;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * Redis set operations over connections borrowed from the pool, with the results and fallbacks of
 * the redisCluster SetHandlerImpl: failures are logged and return null.
 */
public class SetHandlerImpl implements SetHandler {

	private RedisPool redisPool;
	private Log LOG = LogFactory.getLog(SetHandlerImpl.class);

	public SetHandlerImpl(RedisPool redisPool) {
		this.redisPool = redisPool;
	}

	@Override
	public void sAdd(String key, Object value) {
		// Uses the shared default expiry, so each plain add refreshes the TTL of the whole set.
		sAdd(key, value, MonitorExcepRedisPoolThread.getDEFAULT_EXPIRE_SECONDS());
	}

	@Override
	public void sAdd(String key, Object value, Long expireTime) {
		Jedis jedis = redisPool.getResource();
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			byte[] byteKey = SerializeUtil.serializeKey(key);
			// SADD and EXPIRE are queued on one pipeline and sent together by sync. A null
			// expireTime fails on unboxing and is only logged.
			Pipeline pl = jedis.pipelined();
			pl.sadd(byteKey, SerializeUtil.serialize(value));
			// With 0 or less, no EXPIRE is queued and the set keeps whatever TTL it had.
			if (expireTime > 0)
				pl.expire(byteKey, expireTime.intValue());
			pl.sync();
			redisPool.returnResource(jedis);
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[sAdd] jedis is error!"), e);
		}
	}

	@Override
	public Object sPop(String key) {
		Jedis jedis = redisPool.getResource();
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			// SPOP removes and returns one random member.
			byte[] value = jedis.spop(SerializeUtil.serializeKey(key));
			Object popped = SerializeUtil.unSerialize(value);
			redisPool.returnResource(jedis);
			return popped;
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[sPop] jedis is error!"), e);
		}
		return null;
	}

	@Override
	public Set<Object> sMembers(String key) {
		Jedis jedis = redisPool.getResource();
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			Set<byte[]> set = jedis.smembers(SerializeUtil.serializeKey(key));
			Set<Object> members = SerializeUtil.unSerializeSet(set);
			redisPool.returnResource(jedis);
			return members;
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[sMembers] jedis is error!"), e);
		}
		return null;
	}

	@Override
	public Long sRem(String key, Object... values) {
		Jedis jedis = redisPool.getResource();
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			// Values use serialize, the same as in sAdd, so the bytes match stored members. The
			// count covers only members actually removed.
			Long sremCount = jedis.srem(SerializeUtil.serializeKey(key), SerializeUtil.serializes(values));
			redisPool.returnResource(jedis);
			return sremCount;
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[sRem] jedis is error!"), e);
		}
		return null;
	}
}
