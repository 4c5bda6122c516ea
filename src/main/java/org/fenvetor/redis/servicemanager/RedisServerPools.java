package org.fenvetor.redis.servicemanager;

import java.util.ArrayList;
import java.util.List;

import org.fenvetor.redis.domain.RedisKeySetDomain;

/**
 * All pools, one KeyServerPools per servers block in configuration order. A key is served by the
 * first block whose keypattern, a Java regular expression, matches the whole key.
 */
public class RedisServerPools {
	private RedisKeySetDomain redis_KeySet_defDomain;
	private List<KeyServerPools> keyServerPoolsList = new ArrayList<KeyServerPools>();

	/**
	 * The index of the block that serves the key, or -1 when no keypattern matches it.
	 */
	public int getKeyServerPoolsIndex(String key) {
		for (int i = 0; i < keyServerPoolsList.size(); i++) {
			String pattern = keyServerPoolsList.get(i).getRedis_KeyPattern_defDomain().getPattern();
			if (pattern != null && key.matches(pattern)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A new list, since callers loop over it while RedisPool.setDead changes the block's own list.
	 * Empty when no block serves the key.
	 */
	public List<RedisPool> getWriterPools(String key) {
		int index = getKeyServerPoolsIndex(key);
		if (index < 0) {
			return new ArrayList<RedisPool>();
		}
		return new ArrayList<RedisPool>(keyServerPoolsList.get(index).getWriterPools());
	}

	/**
	 * Same rules as getWriterPools, over the block's read pools.
	 */
	public List<RedisPool> getReaderPools(String key) {
		int index = getKeyServerPoolsIndex(key);
		if (index < 0) {
			return new ArrayList<RedisPool>();
		}
		return new ArrayList<RedisPool>(keyServerPoolsList.get(index).getReadPools());
	}

	/**
	 * The pools now in the read and writer lists of every block.
	 */
	public List<RedisPool> getAllPools() {
		List<RedisPool> allPools = new ArrayList<RedisPool>();
		for (KeyServerPools keyServerPools : keyServerPoolsList) {
			allPools.addAll(keyServerPools.getReadPools());
			allPools.addAll(keyServerPools.getWriterPools());
		}
		return allPools;
	}

	public void setRedis_KeySet_defDomain(RedisKeySetDomain redis_KeySet_defDomain) {
		this.redis_KeySet_defDomain = redis_KeySet_defDomain;
	}

	public List<KeyServerPools> getKeyServerPoolsList() {
		return keyServerPoolsList;
	}

	public void setKeyServerPoolsList(List<KeyServerPools> keyServerPoolsList) {
		this.keyServerPoolsList = keyServerPoolsList;
	}
}
