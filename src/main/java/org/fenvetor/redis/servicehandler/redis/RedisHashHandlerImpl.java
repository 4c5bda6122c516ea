/*
 * Fans each hash write out to the writer pools that RedisServerPools lists for the key, and sends
 * each read to the one pool that RedisManager.getReadRedisPool returns. In both cases the command
 * itself runs through that pool's getHashHandler(). The two collaborators are fixed at
 * construction. The only outside state this class changes is RedisManager's exception pool, which
 * error feeds after any Throwable. Writes skip a pool only when its isDead() is true, while a read
 * that finds no pool returns null, just as a failed read does.
 */
package org.fenvetor.redis.servicehandler.redis;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fenvetor.redis.servicehandler.RedisHashHandler;
import org.fenvetor.redis.servicemanager.RedisManager;
import org.fenvetor.redis.servicemanager.RedisPool;
import org.fenvetor.redis.servicemanager.RedisServerPools;

/**
 * Routes hash commands through the pool registry, as RedisListHandlerImpl routes list commands:
 * writes go to every live writer pool of the key, reads to the pool the manager picks, and a
 * failing pool is logged and handed to add2ExceptionPool. Results follow the redisCluster
 * RedisHashHandlerImpl.
 */
public class RedisHashHandlerImpl implements RedisHashHandler {

	/**
	 * Asked for the writer pools on every write, so each call routes by the mapping in force at
	 * that moment.
	 */
	private RedisServerPools redisServerPools;
	/**
	 * Picks the read pool for a key and receives failing pools through add2ExceptionPool.
	 */
	private RedisManager redisManager;
	private static Log LOG = LogFactory.getLog(RedisHashHandlerImpl.class);

	public RedisHashHandlerImpl(RedisServerPools redisServerPools, RedisManager redisManager) {
		this.redisServerPools = redisServerPools;
		this.redisManager = redisManager;
	}

	@Override
	public void hset(String key, String field, Object value) {
		// Each live copy is written in turn. A failure on one pool is caught inside the loop so
		// later pools still get the value, which can leave the copies different.
		List<RedisPool> writerPools = this.redisServerPools.getWriterPools(key);
		for (RedisPool redisPool : writerPools) {
			if (redisPool.isDead()) continue;
			try {
				redisPool.getHashHandler().hset(key, field, value);
			} catch (Throwable e) {
				error(redisPool, "hset", key, e);
			}
		}
	}

	@Override
	public Object hget(String key, String field) {
		// A null pool means no readable pool for the key. The read then returns null, which the
		// caller cannot tell apart from a missing field or a failed call.
		RedisPool redisPool = this.redisManager.getReadRedisPool(key);
		if (redisPool == null) {
			LOG.debug(new StringBuilder("] is dead,so can't hget the key[").append(key).append("]!").toString());
			return null;
		}
		try {
			return redisPool.getHashHandler().hget(key, field);
		} catch (Throwable e) {
			error(redisPool, "hget", key, e);
			return null;
		}
	}

	@Override
	public Set<Object> hkeys(String key) {
		// Same rule as hget: null, not an empty set, when there is no pool or the call fails.
		RedisPool redisPool = this.redisManager.getReadRedisPool(key);
		if (redisPool == null) {
			LOG.debug(new StringBuilder("] is dead,so can't hkeys the key[").append(key).append("]!").toString());
			return null;
		}
		try {
			return redisPool.getHashHandler().hkeys(key);
		} catch (Throwable e) {
			error(redisPool, "hkeys", key, e);
			return null;
		}
	}

	@Override
	public List<Object> hmget(String key, String... fields) {
		// Here too the whole result is null, not a list holding one null per field.
		RedisPool redisPool = this.redisManager.getReadRedisPool(key);
		if (redisPool == null) {
			LOG.debug(new StringBuilder("] is dead,so can't hmget the key[").append(key).append("]!").toString());
			return null;
		}
		try {
			return redisPool.getHashHandler().hmget(key, fields);
		} catch (Throwable e) {
			error(redisPool, "hmget", key, e);
			return null;
		}
	}

	@Override
	public Map<String, Object> hgetAll(String key) {
		RedisPool redisPool = this.redisManager.getReadRedisPool(key);
		if (redisPool == null) {
			LOG.debug(new StringBuilder("] is dead,so can't hgetAll the key[").append(key).append("]!").toString());
			return null;
		}
		try {
			return redisPool.getHashHandler().hgetAll(key);
		} catch (Throwable e) {
			error(redisPool, "hgetAll", key, e);
			return null;
		}
	}

	/**
	 * At most 1, however many writer pools removed the field.
	 */
	@Override
	public int hdel(String key, String field) {
		int delCount = 0;
		List<RedisPool> writerPools = this.redisServerPools.getWriterPools(key);
		for (RedisPool redisPool : writerPools) {
			if (redisPool.isDead()) continue;
			try {
				// Any pool that reports a removal sets the flag. For example, two pools that each
				// remove the field still give 1, and all pools dead or failing give 0.
				if (redisPool.getHashHandler().hdel(key, field) > 0) {
					delCount = 1;
				}
			} catch (Throwable e) {
				error(redisPool, "hdel", key, e);
			}
		}
		return delCount;
	}

	@Override
	public void hset_has_expire(String key, String field, Object value, int expireTime) {
		List<RedisPool> writerPools = this.redisServerPools.getWriterPools(key);
		for (RedisPool redisPool : writerPools) {
			if (redisPool.isDead()) continue;
			try {
				// The int expiry is widened to Long for the pool handler's four-argument hset.
				// Failures are logged under the name hset, as for the plain write.
				redisPool.getHashHandler().hset(key, field, value, Long.valueOf(expireTime));
			} catch (Throwable e) {
				error(redisPool, "hset", key, e);
			}
		}
	}

	/**
	 * Each hash goes to the writer pools of its own key.
	 */
	@Override
	public void mhmset(Map<String, Map<String, Object>> keyfieldvalues) {
		for (Map.Entry<String, Map<String, Object>> entry : keyfieldvalues.entrySet()) {
			// Wrapping one entry in a single-key map means each pool's mhmset receives only the
			// hash whose key routed to that pool.
			Map<String, Map<String, Object>> keyfieldvalue = Collections.singletonMap(entry.getKey(), entry.getValue());
			for (RedisPool redisPool : this.redisServerPools.getWriterPools(entry.getKey())) {
				if (redisPool.isDead()) continue;
				try {
					redisPool.getHashHandler().mhmset(keyfieldvalue);
				} catch (Throwable e) {
					error(redisPool, "mhmset", entry.getKey(), e);
				}
			}
		}
	}

	/**
	 * Like mhmset, each hash with its own expiry from keyexpires. A null map of either kind, or no
	 * hash data, skips the call.
	 */
	@Override
	public void mehmset(Map<String, Map<String, Object>> keyfieldvalues, Map<String, Integer> keyexpires) {
		if (keyfieldvalues == null || keyexpires == null || keyfieldvalues.isEmpty())
			return;
		for (Map.Entry<String, Map<String, Object>> entry : keyfieldvalues.entrySet()) {
			// The whole keyexpires map goes along with each single-key map, so the pool handler
			// receives the expiries of other keys too.
			Map<String, Map<String, Object>> keyfieldvalue = Collections.singletonMap(entry.getKey(), entry.getValue());
			for (RedisPool redisPool : this.redisServerPools.getWriterPools(entry.getKey())) {
				if (redisPool.isDead()) continue;
				try {
					redisPool.getHashHandler().mehmset(keyfieldvalue, keyexpires);
				} catch (Throwable e) {
					error(redisPool, "mehmset", entry.getKey(), e);
				}
			}
		}
	}

	/**
	 * Logs the host, port, operation and key, then reports the pool to the manager. The Throwable
	 * is not rethrown, which is why every caller either continues its loop or returns its fallback
	 * value.
	 */
	private void error(RedisPool redisPool, String operator, String key, Throwable e) {
		LOG.error(new StringBuilder(String.valueOf(redisPool.getRedisServerInstanceDomain().getHost())).append(":")
				.append(redisPool.getRedisServerInstanceDomain().getPort()).append("] ").append(operator).append(" key[")
				.append(key).append("] is error,the errormsg is:").append(e.getMessage()).toString());
		this.redisManager.add2ExceptionPool(redisPool);
	}
}
