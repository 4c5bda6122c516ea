package org.fenvetor.redis.servicehandler.redis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fenvetor.redis.domain.RedisKeyServerIndexDomain;
import org.fenvetor.redis.servicehandler.RedisStringHandler;
import org.fenvetor.redis.servicemanager.MonitorExcepRedisPoolThread;
import org.fenvetor.redis.servicemanager.RedisManager;
import org.fenvetor.redis.servicemanager.RedisPool;
import org.fenvetor.redis.servicemanager.RedisServerPools;

/**
 * Routes string commands through the pool registry, as RedisListHandlerImpl routes list commands:
 * writes go to every live writer pool of the key, reads to the pool the manager picks, and a
 * failing pool is logged and handed to add2ExceptionPool. mget and setKeys split their keys by
 * servers block. Results follow the redisCluster RedisStringHandlerImpl.
 */
public class RedisStringHandlerImpl implements RedisStringHandler {

	private RedisServerPools redisServerPools;
	private RedisManager redisManager;
	private static Log LOG = LogFactory.getLog(RedisStringHandlerImpl.class);

	public RedisStringHandlerImpl(RedisServerPools redisServerPools, RedisManager redisManager) {
		this.redisServerPools = redisServerPools;
		this.redisManager = redisManager;
	}

	/**
	 * One MGET per servers block, on that block's read pool; each value goes back to its key's
	 * place, and stays null where the block could not be read.
	 */
	@Override
	public List<Object> mget(String... keys) {
		Object[] values = new Object[keys.length];
		Map<Integer, List<Integer>> blocks = new LinkedHashMap<Integer, List<Integer>>();
		for (int i = 0; i < keys.length; i++) {
			int index = this.redisServerPools.getKeyServerPoolsIndex(keys[i]);
			if (!blocks.containsKey(index)) {
				blocks.put(index, new ArrayList<Integer>());
			}
			blocks.get(index).add(i);
		}
		for (List<Integer> places : blocks.values()) {
			String[] blockKeys = new String[places.size()];
			for (int i = 0; i < blockKeys.length; i++) {
				blockKeys[i] = keys[places.get(i)];
			}
			RedisPool redisPool = this.redisManager.getReadRedisPool(blockKeys[0]);
			if (redisPool == null) {
				LOG.debug(new StringBuilder("] is dead,so can't mget the keys").append(Arrays.toString(blockKeys)).append("!").toString());
				continue;
			}
			try {
				List<Object> blockValues = redisPool.getStringHandler().mget(blockKeys);
				for (int i = 0; blockValues != null && i < blockKeys.length; i++) {
					values[places.get(i)] = blockValues.get(i);
				}
			} catch (Throwable e) {
				error(redisPool, "mget", Arrays.toString(blockKeys), e);
			}
		}
		return new ArrayList<Object>(Arrays.asList(values));
	}

	@Override
	public void set(String key, Object value) {
		List<RedisPool> writerPools = this.redisServerPools.getWriterPools(key);
		for (RedisPool redisPool : writerPools) {
			if (redisPool.isDead()) continue;
			try {
				redisPool.getStringHandler().set(key, value);
			} catch (Throwable e) {
				error(redisPool, "set", key, e);
			}
		}
	}

	@Override
	public void setKeys(Map<String, Object> keyValues) {
		setKeys(keyValues, MonitorExcepRedisPoolThread.getDEFAULT_EXPIRE_SECONDS());
	}

	/**
	 * Each key is indexed by the servers block that serves it, and every live writer pool of a
	 * block writes that block's keys in one call.
	 */
	@Override
	public void setKeys(Map<String, Object> keyValues, Long expireTime) {
		Map<Integer, List<RedisKeyServerIndexDomain>> blocks = new LinkedHashMap<Integer, List<RedisKeyServerIndexDomain>>();
		for (Map.Entry<String, Object> entry : keyValues.entrySet()) {
			int index = this.redisServerPools.getKeyServerPoolsIndex(entry.getKey());
			if (!blocks.containsKey(index)) {
				blocks.put(index, new ArrayList<RedisKeyServerIndexDomain>());
			}
			blocks.get(index).add(new RedisKeyServerIndexDomain(index, entry.getKey(), entry.getValue()));
		}
		for (List<RedisKeyServerIndexDomain> ksiList : blocks.values()) {
			String key = ksiList.get(0).getKey();
			for (RedisPool redisPool : this.redisServerPools.getWriterPools(key)) {
				if (redisPool.isDead()) continue;
				try {
					redisPool.getStringHandler().setKeys(ksiList, expireTime);
				} catch (Throwable e) {
					error(redisPool, "setKeys", key, e);
				}
			}
		}
	}

	@Override
	public Long setnx(String key, Object value) {
		return setnxWithExpire(key, value, MonitorExcepRedisPoolThread.getDEFAULT_EXPIRE_SECONDS());
	}

	/**
	 * 1 when a writer pool set the key, 0 when it existed or the call failed.
	 */
	@Override
	public Long setnxWithExpire(String key, Object value, Long expireTime) {
		Long result = 0L;
		List<RedisPool> writerPools = this.redisServerPools.getWriterPools(key);
		for (RedisPool redisPool : writerPools) {
			if (redisPool.isDead()) continue;
			try {
				if (redisPool.getStringHandler().setnx(key, value, expireTime) > 0) {
					result = 1L;
				}
			} catch (Throwable e) {
				error(redisPool, "setnx", key, e);
			}
		}
		return result;
	}

	@Override
	public void append(String key, Object value) {
		List<RedisPool> writerPools = this.redisServerPools.getWriterPools(key);
		for (RedisPool redisPool : writerPools) {
			if (redisPool.isDead()) continue;
			try {
				redisPool.getStringHandler().append(key, value);
			} catch (Throwable e) {
				error(redisPool, "append", key, e);
			}
		}
	}

	@Override
	public void set_has_expire(String key, Object value, int expireTime) {
		List<RedisPool> writerPools = this.redisServerPools.getWriterPools(key);
		for (RedisPool redisPool : writerPools) {
			if (redisPool.isDead()) continue;
			try {
				redisPool.getStringHandler().set(key, value, Long.valueOf(expireTime));
			} catch (Throwable e) {
				error(redisPool, "set", key, e);
			}
		}
	}

	@Override
	public Object get(String key) {
		RedisPool redisPool = this.redisManager.getReadRedisPool(key);
		if (redisPool == null) {
			LOG.debug(new StringBuilder("] is dead,so can't get the key[").append(key).append("]!").toString());
			return null;
		}
		try {
			return redisPool.getStringHandler().get(key);
		} catch (Throwable e) {
			error(redisPool, "get", key, e);
			return null;
		}
	}

	/**
	 * The old value as the last live writer pool held it; null after a failure.
	 */
	@Override
	public Object getSet(String key, Object value) {
		Object result = null;
		List<RedisPool> writerPools = this.redisServerPools.getWriterPools(key);
		for (RedisPool redisPool : writerPools) {
			if (redisPool.isDead()) continue;
			try {
				result = redisPool.getStringHandler().getSet(key, value);
			} catch (Throwable e) {
				error(redisPool, "getSet", key, e);
			}
		}
		return result;
	}

	/**
	 * The new value as the last live writer pool holds it; null after a failure.
	 */
	@Override
	public Long incrByLong(String key, long increment) {
		Long result = null;
		List<RedisPool> writerPools = this.redisServerPools.getWriterPools(key);
		for (RedisPool redisPool : writerPools) {
			if (redisPool.isDead()) continue;
			try {
				result = redisPool.getStringHandler().incrByLong(key, increment);
			} catch (Throwable e) {
				error(redisPool, "incrByLong", key, e);
			}
		}
		return result;
	}

	@Override
	public Double incrByDouble(String key, Double increment) {
		Double result = null;
		List<RedisPool> writerPools = this.redisServerPools.getWriterPools(key);
		for (RedisPool redisPool : writerPools) {
			if (redisPool.isDead()) continue;
			try {
				result = redisPool.getStringHandler().incrByDouble(key, increment);
			} catch (Throwable e) {
				error(redisPool, "incrByDouble", key, e);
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
