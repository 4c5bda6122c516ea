/*
 * Applies key-level commands across the pool registry in three shapes. Single-key writes loop over
 * the key's writer pools, single-key reads go to one read pool, and whole-keyspace commands walk
 * every KeyServerPools block. deleteMatchKey joins the shapes: it gathers matching names through
 * keys and removes each through del, so the names come from read pools while the deletions go to
 * writer pools. Every failure passes through error. Fallback values differ by method: false, -1, 0
 * or an empty set.
 */
package org.fenvetor.redis.servicehandler.redis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fenvetor.redis.servicehandler.RedisKeyHandler;
import org.fenvetor.redis.servicemanager.KeyServerPools;
import org.fenvetor.redis.servicemanager.RedisManager;
import org.fenvetor.redis.servicemanager.RedisPool;
import org.fenvetor.redis.servicemanager.RedisServerPools;

/**
 * Routes key commands through the pool registry, as RedisListHandlerImpl routes list commands:
 * writes go to every live writer pool of the key, reads to the pool the manager picks, and a
 * failing pool is logged and handed to add2ExceptionPool. keys and flushAll cover every servers
 * block. Results follow the redisCluster RedisKeyHandlerImpl.
 */
public class RedisKeyHandlerImpl implements RedisKeyHandler {

	private RedisServerPools redisServerPools;
	private RedisManager redisManager;
	private static Log LOG = LogFactory.getLog(RedisKeyHandlerImpl.class);

	public RedisKeyHandlerImpl(RedisServerPools redisServerPools, RedisManager redisManager) {
		this.redisServerPools = redisServerPools;
		this.redisManager = redisManager;
	}

	/**
	 * FLUSHALL on every live writer pool of every servers block.
	 */
	@Override
	public void flushAll() {
		for (KeyServerPools keyServerPools : this.redisServerPools.getKeyServerPoolsList()) {
			// The loop runs over a copy of the block's writer list, so changes to that list during
			// the loop cannot disturb the iteration.
			for (RedisPool redisPool : new ArrayList<RedisPool>(keyServerPools.getWriterPools())) {
				if (redisPool.isDead()) continue;
				try {
					redisPool.getKeyHandler().flushAll();
				} catch (Throwable e) {
					error(redisPool, "flushAll", "*", e);
				}
			}
		}
	}

	/**
	 * The keys of one read pool per servers block, together. Never null.
	 */
	@Override
	public Set<String> keys(String keyPattern) {
		Set<String> result = new HashSet<String>();
		for (KeyServerPools keyServerPools : this.redisServerPools.getKeyServerPoolsList()) {
			// One read pool per block. A block without one is skipped, so the result can miss keys
			// instead of failing.
			RedisPool redisPool = this.redisManager.getReadRedisPool(keyServerPools);
			if (redisPool == null) continue;
			try {
				// The HashSet merges the names, so a key present in two blocks appears once.
				result.addAll(redisPool.getKeyHandler().keys(keyPattern));
			} catch (Throwable e) {
				error(redisPool, "keys", keyPattern, e);
			}
		}
		return result;
	}

	@Override
	public Boolean exists(String key) {
		RedisPool redisPool = this.redisManager.getReadRedisPool(key);
		// No pool and a failed call both give false, the same answer as an absent key.
		if (redisPool == null) {
			LOG.debug(new StringBuilder("] is dead,so can't exists the key[").append(key).append("]!").toString());
			return false;
		}
		try {
			return redisPool.getKeyHandler().exists(key);
		} catch (Throwable e) {
			error(redisPool, "exists", key, e);
			return false;
		}
	}

	@Override
	public void expire(String key, int expireTime) {
		List<RedisPool> writerPools = this.redisServerPools.getWriterPools(key);
		for (RedisPool redisPool : writerPools) {
			if (redisPool.isDead()) continue;
			try {
				// The int seconds are widened to Long for the pool handler, and each live writer
				// copy gets the same expiry.
				redisPool.getKeyHandler().expire(key, Long.valueOf(expireTime));
			} catch (Throwable e) {
				error(redisPool, "expire", key, e);
			}
		}
	}

	/**
	 * The largest answer of the writer pools, or -1 when none answered.
	 */
	@Override
	public Long persist(String key) {
		Long count = -1L;
		List<RedisPool> writerPools = this.redisServerPools.getWriterPools(key);
		for (RedisPool redisPool : writerPools) {
			if (redisPool.isDead()) continue;
			try {
				// Takes the largest answer so far. For example, pools answering 0 and 1 give 1,
				// and if every pool is dead or fails, the starting -1 is returned.
				count = Math.max(count, redisPool.getKeyHandler().persist(key));
			} catch (Throwable e) {
				error(redisPool, "persist", key, e);
			}
		}
		return count;
	}

	@Override
	public Long size(String key) {
		// Returns -1 when there is no pool or the call fails, so this cannot be told apart from a
		// -1 returned by the pool handler itself.
		RedisPool redisPool = this.redisManager.getReadRedisPool(key);
		if (redisPool == null) {
			LOG.debug(new StringBuilder("] is dead,so can't size the key[").append(key).append("]!").toString());
			return -1L;
		}
		try {
			return redisPool.getKeyHandler().size(key);
		} catch (Throwable e) {
			error(redisPool, "size", key, e);
			return -1L;
		}
	}

	@Override
	public Long ttl(String key) {
		RedisPool redisPool = this.redisManager.getReadRedisPool(key);
		// Same -1 fallback as size.
		if (redisPool == null) {
			LOG.debug(new StringBuilder("] is dead,so can't ttl the key[").append(key).append("]!").toString());
			return -1L;
		}
		try {
			return redisPool.getKeyHandler().ttl(key);
		} catch (Throwable e) {
			error(redisPool, "ttl", key, e);
			return -1L;
		}
	}

	/**
	 * At most 1, however many writer pools removed the key.
	 */
	@Override
	public int del(String key) {
		int delCount = 0;
		List<RedisPool> writerPools = this.redisServerPools.getWriterPools(key);
		for (RedisPool redisPool : writerPools) {
			if (redisPool.isDead()) continue;
			try {
				// As in hdel, each key counts at most 1, however many copies were removed.
				if (redisPool.getKeyHandler().del(key) > 0) {
					delCount = 1;
				}
			} catch (Throwable e) {
				error(redisPool, "del", key, e);
			}
		}
		return delCount;
	}

	@Override
	public int deleteMatchKey(String keyPattern) {
		int delCount = 0;
		// Each key adds at most 1. For example, three matches of which one is no longer on any
		// writer pool give 2.
		for (String key : this.keys(keyPattern)) {
			delCount += this.del(key);
		}
		return delCount;
	}

	private void error(RedisPool redisPool, String operator, String key, Throwable e) {
		LOG.error(new StringBuilder(String.valueOf(redisPool.getRedisServerInstanceDomain().getHost())).append(":")
				.append(redisPool.getRedisServerInstanceDomain().getPort()).append("] ").append(operator).append(" key[")
				.append(key).append("] is error,the errormsg is:").append(e.getMessage()).toString());
		// Reporting the pool here is the only way a failure leaves this class, since the Throwable
		// is not rethrown.
		this.redisManager.add2ExceptionPool(redisPool);
	}
}
