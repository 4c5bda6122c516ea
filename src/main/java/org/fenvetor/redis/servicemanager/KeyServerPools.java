package org.fenvetor.redis.servicemanager;

import java.util.List;

import org.fenvetor.redis.domain.RedisKeyPatternDomain;

/**
 * The pools of one servers block: the live read pools, the live writer pools and the key pattern
 * they serve. RedisPool.setDead takes a pool out of its list and puts it back.
 */
public class KeyServerPools {
	private List<RedisPool> readPools;
	private List<RedisPool> writerPools;
	private RedisKeyPatternDomain redis_KeyPattern_defDomain;

	public List<RedisPool> getReadPools() {
		return readPools;
	}

	public void setReadPools(List<RedisPool> readPools) {
		this.readPools = readPools;
	}

	public List<RedisPool> getWriterPools() {
		return writerPools;
	}

	public void setWriterPools(List<RedisPool> writerPools) {
		this.writerPools = writerPools;
	}

	public RedisKeyPatternDomain getRedis_KeyPattern_defDomain() {
		return redis_KeyPattern_defDomain;
	}

	public void setRedis_KeyPattern_defDomain(RedisKeyPatternDomain redis_KeyPattern_defDomain) {
		this.redis_KeyPattern_defDomain = redis_KeyPattern_defDomain;
	}
}
