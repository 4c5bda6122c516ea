package org.fenvetor.redis.servicehandler.redis;

import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fenvetor.redis.servicehandler.RedisSetHandler;
import org.fenvetor.redis.servicemanager.RedisManager;
import org.fenvetor.redis.servicemanager.RedisPool;
import org.fenvetor.redis.servicemanager.RedisServerPools;

/**
 * Routes set commands through the pool registry, as RedisListHandlerImpl routes list commands:
 * writes and pops go to every live writer pool of the key, reads to the pool the manager picks,
 * and a failing pool is logged and handed to add2ExceptionPool. Results follow the redisCluster
 * RedisSetHandlerImpl.
 */
public class RedisSetHandlerImpl implements RedisSetHandler {

	private RedisServerPools redisServerPools;
	private RedisManager redisManager;
	private static Log LOG = LogFactory.getLog(RedisSetHandlerImpl.class);

	public RedisSetHandlerImpl(RedisServerPools redisServerPools, RedisManager redisManager) {
		this.redisServerPools = redisServerPools;
		this.redisManager = redisManager;
	}

	@Override
	public void sAdd(String key, Object value) {
		List<RedisPool> writerPools = this.redisServerPools.getWriterPools(key);
		for (RedisPool redisPool : writerPools) {
			if (redisPool.isDead()) continue;
			try {
				redisPool.getSetHandler().sAdd(key, value);
			} catch (Throwable e) {
				error(redisPool, "sAdd", key, e);
			}
		}
	}

	@Override
	public void sAdd_has_expire(String key, Object value, int expireTime) {
		List<RedisPool> writerPools = this.redisServerPools.getWriterPools(key);
		for (RedisPool redisPool : writerPools) {
			if (redisPool.isDead()) continue;
			try {
				redisPool.getSetHandler().sAdd(key, value, (long) expireTime);
			} catch (Throwable e) {
				error(redisPool, "sAdd", key, e);
			}
		}
	}

	/**
	 * Pops on every live writer pool, as lpop does: the member as the last live writer pool popped
	 * it; null when there is none.
	 */
	@Override
	public Object sPop(String key) {
		Object result = null;
		List<RedisPool> writerPools = this.redisServerPools.getWriterPools(key);
		for (RedisPool redisPool : writerPools) {
			if (redisPool.isDead()) continue;
			try {
				result = redisPool.getSetHandler().sPop(key);
			} catch (Throwable e) {
				error(redisPool, "sPop", key, e);
			}
		}
		return result;
	}

	@Override
	public Set<Object> sMembers(String key) {
		RedisPool redisPool = this.redisManager.getReadRedisPool(key);
		if (redisPool == null) {
			LOG.debug(new StringBuilder("] is dead,so can't sMembers the key[").append(key).append("]!").toString());
			return null;
		}
		try {
			return redisPool.getSetHandler().sMembers(key);
		} catch (Throwable e) {
			error(redisPool, "sMembers", key, e);
			return null;
		}
	}

	/**
	 * The count as the last live writer pool removed it; -1 after a failure.
	 */
	@Override
	public Long sRem(String key, Object... members) {
		Long result = -1L;
		List<RedisPool> writerPools = this.redisServerPools.getWriterPools(key);
		for (RedisPool redisPool : writerPools) {
			if (redisPool.isDead()) continue;
			try {
				result = redisPool.getSetHandler().sRem(key, members);
			} catch (Throwable e) {
				error(redisPool, "sRem", key, e);
			}
		}
		return result;
	}

	private void error(RedisPool redisPool, String operator, String key, Throwable e) {
		LOG.error(new StringBuilder(String.valueOf(redisPool.getRedisServerInstanceDomain().getHost())).append(":")
				.append(redisPool.getRedisServerInstanceDomain().getPort()).append("] ").append(operator).append(" key[")
				.append(key).append("] is error,the errormsg is:").append(e.getMessage()).toString());
		this.redisManager.add2ExceptionPool(redisPool);
	}
}
