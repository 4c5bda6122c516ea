package org.fenvetor.redis.redishandler;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fenvetor.redis.domain.Redis_KeyServerIndexDomain;
import org.fenvetor.redis.servicemanager.MonitorExcepRedisPoolThread;
import org.fenvetor.redis.servicemanager.RedisPool;
import org.fenvetor.redis.util.SerializeUtil;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * 
 * 操作String封装类
 * 
 */
public class StringHandler {
	private RedisPool redisPool;
	private Log LOG = LogFactory.getLog(StringHandler.class);

	public StringHandler(RedisPool redisPool) {
		this.redisPool = redisPool;
	}

	/**
	 * The expiry comes from MonitorExcepRedisPoolThread's default rather than from the caller.
	 */
	public void set(String key, Object value) {
		set(key, value, MonitorExcepRedisPoolThread.getDEFAULT_EXPIRE_SECONDS());
	}

	public void setKeys(List<Redis_KeyServerIndexDomain> list) {
		setKeys(list, MonitorExcepRedisPoolThread.getDEFAULT_EXPIRE_SECONDS());
	}

	public void append(String key, Object value) {
		Jedis jedis = redisPool.getResource();
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			byte[] byte_key = SerializeUtil.serializeKey(key);
			byte[] storeValue = SerializeUtil.serialize(value);
			Pipeline pl = jedis.pipelined();
			// APPEND adds the serialized bytes after whatever bytes are already stored. No EXPIRE
			// is queued, so the key's TTL is left as it was.
			pl.append(byte_key, storeValue);
			pl.sync();
			redisPool.returnResource(jedis);
			LOG.debug("[DEBUG]set:" + storeValue + ". set over!");
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[set] jedis is error!"), e);
		}
	}

	public List<Object> mget(String... keys) {
		Jedis jedis = redisPool.getResource();
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			byte[][] byteKeys = SerializeUtil.serializeKeys(keys);
			// The reply has one entry per key, in the same order as the keys. Missing keys come
			// back as null entries.
			List<byte[]> value = jedis.mget(byteKeys);
			redisPool.returnResource(jedis);
			List<Object> values = SerializeUtil.unSerializeList(value);
			return values;
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[mget] jedis is error!"), e);
			return null;
		}
	}

	/**
	 * Unlike most methods here, this one rethrows after returning the connection as broken, so
	 * callers do see the failure.
	 */
	public void set(String key, Object value, Long expireTime) {
		Jedis jedis = redisPool.getResource();
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			byte[] byte_key = SerializeUtil.serializeKey(key);
			byte[] storeValue = SerializeUtil.serialize(value);
			Pipeline pl = jedis.pipelined();
			// SET drops any earlier TTL. With expireTime <= 0 the key is therefore left with no
			// expiry at all.
			pl.set(byte_key, storeValue);
			if (expireTime > 0) {
				pl.expire(byte_key, expireTime.intValue());
			}
			pl.sync();
			redisPool.returnResource(jedis);
			LOG.debug("[DEBUG]set:" + storeValue + ". set over!");
		} catch (Exception e) {
			e.printStackTrace();
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[set] jedis is error!"), e);
			throw new RuntimeException("operator[set] jedis is error!" + e.getMessage());
		}
	}

	public void setKeys(List<Redis_KeyServerIndexDomain> list, Long expireTime) {
		Jedis jedis = redisPool.getResource();
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			Pipeline pl = jedis.pipelined();
			// All SETs and EXPIREs are queued on one pipeline and sent by a single sync(). No
			// transaction wraps them, so a failure can leave only some keys written. An empty list
			// sends nothing.
			for (Redis_KeyServerIndexDomain doamin : list) {
				byte[] byte_key = SerializeUtil.serializeKey(doamin.getKey());
				byte[] storeValue = SerializeUtil.serialize(doamin.getValue());
				pl.set(byte_key, storeValue);
				if (expireTime > 0) {
					pl.expire(byte_key, expireTime.intValue());
				}
			}
			pl.sync();
			redisPool.returnResource(jedis);
			LOG.debug("[DEBUG]set keys. set over!");
		} catch (Exception e) {
			// Errors are logged and not rethrown, unlike set.
			e.printStackTrace();
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[set] jedis is error!"), e);
		}
	}

	public Long setnx(String key, Object value) {
		// Stays 0 on error, which is the same value SETNX returns when the key already exists. No
		// expiry is ever set here.
		Long result = 0L;
		Jedis jedis = redisPool.getResource();
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			byte[] byte_key = SerializeUtil.serializeKey(key);
			byte[] storeValue = SerializeUtil.serialize(value);
			result = jedis.setnx(byte_key, storeValue);
			redisPool.returnResource(jedis);
			LOG.debug("[DEBUG]set:" + storeValue + ". set over!");
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[set] jedis is error!"), e);
		}
		return result;
	}

	public Object get(String key) {
		Jedis jedis = redisPool.getResource();
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			byte[] byte_key = SerializeUtil.serializeKey(key);
			byte[] storeValue = jedis.get(byte_key);
			redisPool.returnResource(jedis);
			Object value = SerializeUtil.unSerialize(storeValue);
			return value;
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[get] jedis is error!"), e);
			// Rethrows instead of returning null, so a failed read cannot be mistaken for a
			// missing key.
			throw new RuntimeException("operator[get] jedis is error!");
		}
	}

	public Object getSet(String key, Object value) {
		Jedis jedis = redisPool.getResource();
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			byte[] byte_key = SerializeUtil.serializeKey(key);
			byte[] storeValue = SerializeUtil.serialize(value);
			byte[] returnValue = jedis.getSet(byte_key, storeValue);
			redisPool.returnResource(jedis);
			Object result = SerializeUtil.unSerialize(returnValue);
			return result;
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[get] jedis is error!"), e);
			throw new RuntimeException("operator[get] jedis is error!");
		}

	}

}
