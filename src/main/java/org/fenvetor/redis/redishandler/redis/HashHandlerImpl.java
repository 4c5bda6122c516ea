/*
 * Each public method borrows one Jedis connection, turns the key into bytes with serializeKey and
 * fields and values with serialize, runs the command, then gives the connection back: as healthy
 * after success, as broken from the catch. A null connection throws RuntimeException before any
 * command is sent. The short hset and mhmset delegate to longer forms, and both mehmset forms end
 * in the one private pipeline loop.
 */
package org.fenvetor.redis.redishandler.redis;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fenvetor.redis.redishandler.HashHandler;
import org.fenvetor.redis.servicemanager.MonitorExcepRedisPoolThread;
import org.fenvetor.redis.servicemanager.RedisPool;
import org.fenvetor.redis.util.SerializeUtil;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * Redis hash operations over connections borrowed from the pool, with the results and fallbacks of
 * the redisCluster HashHandlerImpl: failures are logged, reads give null and hdel gives 0.
 */
public class HashHandlerImpl implements HashHandler {

	private RedisPool redisPool;
	private Log LOG = LogFactory.getLog(HashHandlerImpl.class);

	public HashHandlerImpl(RedisPool redisPool) {
		this.redisPool = redisPool;
	}

	@Override
	public void hset(String key, String field, Object value) {
		// The default expiry comes from the pool monitor; a zero or negative default makes the
		// longer hset skip EXPIRE.
		hset(key, field, value, MonitorExcepRedisPoolThread.getDEFAULT_EXPIRE_SECONDS());
	}

	@Override
	public void hset(String key, String field, Object value, Long expireTime) {
		Jedis jedis = redisPool.getResource();
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			// Readers must build the key with serializeKey and the field with serialize, as hget
			// and hdel do, or they will not find this entry.
			byte[] byteKey = SerializeUtil.serializeKey(key);
			Pipeline pl = jedis.pipelined();
			pl.hset(byteKey, SerializeUtil.serialize(field), SerializeUtil.serialize(value));
			// A positive expireTime resets the TTL of the whole hash on every write, not just of
			// this field; zero or negative leaves any existing TTL in place.
			if (expireTime > 0)
				pl.expire(byteKey, expireTime.intValue());
			// HSET and EXPIRE go out together here, and the connection is only returned after both
			// replies are read.
			pl.sync();
			redisPool.returnResource(jedis);
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[hset] jedis is error!"), e);
		}
	}

	@Override
	public Object hget(String key, String field) {
		Jedis jedis = redisPool.getResource();
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			byte[] storeValue = jedis.hget(SerializeUtil.serializeKey(key), SerializeUtil.serialize(field));
			Object value = SerializeUtil.unSerialize(storeValue);
			redisPool.returnResource(jedis);
			return value;
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[hget] jedis is error!"), e);
		}
		// Reached only after a failure, so this null stands for an error rather than for a field
		// read back.
		return null;
	}

	@Override
	public Set<Object> hkeys(String key) {
		Jedis jedis = redisPool.getResource();
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			Set<byte[]> storeValue = jedis.hkeys(SerializeUtil.serializeKey(key));
			Set<Object> fields = SerializeUtil.unSerializeSet(storeValue);
			redisPool.returnResource(jedis);
			return fields;
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[hkeys] jedis is error!"), e);
		}
		return null;
	}

	@Override
	public List<Object> hmget(String key, String... fields) {
		Jedis jedis = redisPool.getResource();
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			// Redis answers HMGET in the order the fields were sent, so the list lines up with
			// fields position by position.
			List<byte[]> storeValues = jedis.hmget(SerializeUtil.serializeKey(key), SerializeUtil.serializes(fields));
			List<Object> values = SerializeUtil.unSerializeList(storeValues);
			redisPool.returnResource(jedis);
			return values;
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[hmget] jedis is error!"), e);
		}
		return null;
	}

	@Override
	public Map<String, Object> hgetAll(String key) {
		Jedis jedis = redisPool.getResource();
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			Map<byte[], byte[]> storeValue = jedis.hgetAll(SerializeUtil.serializeKey(key));
			Map<String, Object> values = SerializeUtil.unSerializeMap(storeValue);
			redisPool.returnResource(jedis);
			return values;
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[hgetAll] jedis is error!"), e);
		}
		// As with hget, null here means the call failed.
		return null;
	}

	@Override
	public int hdel(String key, String field) {
		Jedis jedis = redisPool.getResource();
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			Long result = jedis.hdel(SerializeUtil.serializeKey(key), SerializeUtil.serialize(field));
			redisPool.returnResource(jedis);
			// Redis replies 1 when the field was removed and 0 when the field or key is missing;
			// any non-positive reply is folded to 0.
			return result <= 0L ? 0 : result.intValue();
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[hdel] jedis is error!"), e);
		}
		// A failure also gives 0, the same as a missing field.
		return 0;
	}

	@Override
	public void mhmset(Map<String, Map<String, Object>> keyfieldvalues) {
		// Null expiries make the private loop write the values without touching any TTL.
		mehmset(keyfieldvalues, null, "mhmset");
	}

	@Override
	public void mehmset(Map<String, Map<String, Object>> keyfieldvalues, Map<String, Integer> keyexpires) {
		// A null or empty map, or null expiries, returns before a connection is borrowed, so this
		// form with null expiries writes nothing, unlike mhmset.
		if (keyfieldvalues == null || keyexpires == null || keyfieldvalues.isEmpty())
			return;
		mehmset(keyfieldvalues, keyexpires, "mehmset");
	}

	/**
	 * One HMSET per key whose field map is not empty, all in one pipeline. With keyexpires, each
	 * key's HMSET is followed by its expiry as the redisCluster HashHandlerImpl sets it, or by
	 * PERSIST for a key given none.
	 */
	private void mehmset(Map<String, Map<String, Object>> keyfieldvalues, Map<String, Integer> keyexpires, String operator) {
		Jedis jedis = redisPool.getResource();
		if (jedis == null) {
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			Pipeline pl = jedis.pipelined();
			for (Map.Entry<String, Map<String, Object>> entry : keyfieldvalues.entrySet()) {
				// HMSET needs at least one field, so a key with a null or empty field map is left
				// out.
				if (entry.getValue() == null || entry.getValue().isEmpty())
					continue;
				byte[] byteKey = SerializeUtil.serializeKey(entry.getKey());
				pl.hmset(byteKey, SerializeUtil.serializeMap(entry.getValue()));
				if (keyexpires == null)
					continue;
				// Example: with expiries {a=60, b=0}, key a gets EXPIRE 60, key b keeps its
				// current TTL, and a key c not in the map is made persistent.
				Integer expire = keyexpires.get(entry.getKey());
				if (expire == null)
					pl.persist(byteKey);
				else if (expire > 0)
					pl.expire(byteKey, expire);
			}
			// A serialization failure in the loop jumps to the catch before this sync is reached.
			pl.sync();
			redisPool.returnResource(jedis);
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			LOG.error(redisPool.getExceptionMsg("operator[" + operator + "] jedis is error!"), e);
		}
	}
}
