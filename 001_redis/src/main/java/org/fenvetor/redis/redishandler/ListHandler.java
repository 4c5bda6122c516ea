package org.fenvetor.redis.redishandler;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fenvetor.redis.servicemanager.MonitorExcepRedisPoolThread;
import org.fenvetor.redis.servicemanager.RedisPool;
import org.fenvetor.redis.util.SerializeUtil;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * 
 * 
 * Jedis 所有List的操作封装类
 * 
 * 
 * 
 */
public class ListHandler {
	/**
	 * Each call borrows one Jedis from this pool and hands it back, as broken if the call fails.
	 */
	private RedisPool redisPool;
	private Log LOG = LogFactory.getLog(ListHandler.class);

	public ListHandler(RedisPool redisPool) {
		this.redisPool = redisPool;
	}

	public void lpush(String key, Object value) {
		// Passing -1 queues no EXPIRE, so this overload leaves the key's existing TTL as it was.
		lpush(key, value, -1L);
	}

	public void lpush(String key, Object value, Long expireTime) {
		Jedis jedis = redisPool.getResource();
		try {
			byte[] byteKey = SerializeUtil.serializeKey(key);
			byte[] storeValue = SerializeUtil.serialize(value);
			// LPUSH and EXPIRE go out in one round trip, and sync() waits for both replies. No
			// MULTI wraps them, so the element can be seen before its TTL is set.
			Pipeline pl = jedis.pipelined();
			pl.lpush(byteKey, storeValue);
			// EXPIRE is sent only for a positive value, in whole seconds. Zero or a negative value
			// leaves the TTL unchanged.
			if (expireTime > 0) {
				pl.expire(byteKey, expireTime.intValue());
			}
			pl.sync();
			// The connection is returned as healthy only after sync() succeeds. On an exception
			// the catch returns it as broken, so the pool does not hand out a connection in an
			// unknown state.
			redisPool.returnResource(jedis);
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			// Errors are logged and swallowed, so the caller cannot tell that the push did not
			// happen.
			LOG.error(redisPool.getExceptionMsg("operator[lpush] jedis is error!"), e);
		}
	}

	public void rpush(String key, Object value) {
		// Unlike lpush(key, value), this overload applies the pool's default expiry.
		rpush(key, value, MonitorExcepRedisPoolThread.getDEFAULT_EXPIRE_SECONDS());
	}

	public void rpush(String key, Object value, Long expireTime) {
		Jedis jedis = redisPool.getResource();
		// The null check sits outside the try, so returnBrokenResource is never called with a null
		// connection.
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			byte[] byteKey = SerializeUtil.serializeKey(key);
			byte[] storeValue = SerializeUtil.serialize(value);
			Pipeline pl = jedis.pipelined();
			pl.rpush(byteKey, storeValue);
			if (expireTime > 0) {
				pl.expire(byteKey, expireTime.intValue());
			}
			pl.sync();
			redisPool.returnResource(jedis);
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[rpush] jedis is error!"), e);
		}
	}

	public Object lpop(String key) {
		Jedis jedis = redisPool.getResource();
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			byte[] byteKey = SerializeUtil.serializeKey(key);
			byte[] storeValue = jedis.lpop(byteKey);
			redisPool.returnResource(jedis);
			Object value = SerializeUtil.unSerialize(storeValue);
			return value;
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[lpop] jedis is error!"), e);
			// Returns null on any error.
			return null;
		}
	}

	public Object rpop(String key) {
		Jedis jedis = redisPool.getResource();
		try {
			byte[] byteKey = SerializeUtil.serializeKey(key);
			byte[] storeValue = jedis.rpop(byteKey);
			redisPool.returnResource(jedis);
			Object value = SerializeUtil.unSerialize(storeValue);
			return value;
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[rpop] jedis is error!"), e);
			return null;
		}
	}

	public Long lLength(String key) {
		Jedis jedis = redisPool.getResource();
		try {
			byte[] byteKey = SerializeUtil.serializeKey(key);
			Long length = jedis.llen(byteKey);
			redisPool.returnResource(jedis);
			return length;
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[lLength] jedis is error!"), e);
			// -1 marks an error, because a real list length is never negative.
			return -1L;
		}
	}

	public void lset(String key, int index, Object value) {
		Jedis jedis = redisPool.getResource();
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			byte[] byteKey = SerializeUtil.serializeKey(key);
			byte[] storeValue = SerializeUtil.serialize(value);
			// LSET fails on a missing key or an out-of-range index. That failure takes the catch
			// path, so the connection is returned as broken.
			jedis.lset(byteKey, index, storeValue);
			redisPool.returnResource(jedis);
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[rpush] jedis is error!"), e);
		}
	}

	public Long lRemove(String key, String value) {
		Jedis jedis = redisPool.getResource();
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			byte[] byteKey = SerializeUtil.serializeKey(key);
			byte[] storeValue = SerializeUtil.serialize(value);
			// A count of 0 removes every match. The value is compared byte for byte, so it must
			// serialize to the same bytes that were pushed.
			Long delCount = jedis.lrem(byteKey, 0, storeValue);
			redisPool.returnResource(jedis);
			return delCount;
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[lRemove] jedis is error!"), e);
			// A result of 0 on error looks the same as finding no match.
			return 0L;
		}
	}

	public Object lindex(String key, int index) {
		Jedis jedis = redisPool.getResource();
		Object value = null;
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			byte[] byteKey = SerializeUtil.serializeKey(key);
			byte[] byteValue = jedis.lindex(byteKey, index);
			value = SerializeUtil.unSerialize(byteValue);
			redisPool.returnResource(jedis);

		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[rpush] jedis is error!"), e);
		}
		// Stays null if the call failed.
		return value;
	}

	public List<Object> lRange(String key, int start, int end) {
		Jedis jedis = redisPool.getResource();
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			byte[] byteKey = SerializeUtil.serializeKey(key);
			// start and end are inclusive, and negative values count from the tail. For example,
			// (0, -1) returns the whole list and (-2, -1) returns the last two elements.
			List<byte[]> result = jedis.lrange(byteKey, start, end);
			redisPool.returnResource(jedis);
			return SerializeUtil.unSerializeList(result);
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[lRange] jedis is error!"), e);
			return null;
		}
	}

	public List<Object> lget(String key) {
		return lRange(key, 0, -1);
	}

	public boolean blpop(String key) {
		return false;
	}

	public boolean brpop(String key) {
		return false;
	}
}
