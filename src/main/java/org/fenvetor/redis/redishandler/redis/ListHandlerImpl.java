/*
 * Stores and reads Redis lists through Jedis connections borrowed from the injected RedisPool,
 * with keys turned into bytes by SerializeUtil.serializeKey and elements by
 * SerializeUtil.serialize or SerializeUtil.unSerialize. Every operation borrows a connection, runs
 * its commands, and hands the connection back with returnResource on success or
 * returnBrokenResource on an exception. Failures are logged and not rethrown, so callers get a
 * fallback value (null, -1, 0 or false) instead. Push methods queue LPUSH or RPUSH plus an
 * optional EXPIRE on a pipeline and send them together at sync.
 */
package org.fenvetor.redis.redishandler.redis;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fenvetor.redis.redishandler.ListHandler;
import org.fenvetor.redis.servicemanager.MonitorExcepRedisPoolThread;
import org.fenvetor.redis.servicemanager.RedisPool;
import org.fenvetor.redis.util.SerializeUtil;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.SortingParams;

public class ListHandlerImpl implements ListHandler {

	/**
	 * Source of every connection used here; it is also asked for the text of each error message.
	 */
	private RedisPool redisPool;
    private Log LOG = LogFactory.getLog(ListHandlerImpl.class);
    
    public ListHandlerImpl(RedisPool redisPool){
    	this.redisPool = redisPool;
    }
    
	@Override
	public void lpush(String key, Object value) {
		// -1 is not positive, so this overload queues no EXPIRE and leaves the key's TTL as it is.
		this.lpush(key, value, -1L);
	}

	@Override
	public void lpushList(String key, List<Object> values) {
		this.lpushList(key, values, -1L);		
	}

	@Override
	public void lpush(String key, Object value, Long expireTime) {
		Jedis jedis = redisPool.getResource();
		try {
			byte[] byteKey = SerializeUtil.serializeKey(key);
			byte[] storeValue = SerializeUtil.serialize(value);
			Pipeline pl = jedis.pipelined();
			pl.lpush(byteKey, storeValue);
			// The EXPIRE is queued after the push so it applies to the key the push created or
			// extended, and it resets the TTL of the whole list, not just the new element. For
			// example, 3600 sends EXPIRE key 3600.
			if(expireTime > 0)
				pl.expire(byteKey, expireTime.intValue());
			pl.sync();
			redisPool.returnResource(jedis);
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			 LOG.error(redisPool.getExceptionMsg("operator[lpush] jedis is error!"), e);
		}
		
	}

	@Override
	public void lpushList(String key, List<Object> values, Long expireTime) {
		Jedis jedis = redisPool.getResource();
		try {
			Pipeline pl = jedis.pipelined();
			byte[] byteKey = SerializeUtil.serializeKey(key);
			// Each element goes to the head in turn, so values [a, b, c] end up stored as c, b, a.
			// An empty list queues no push, only the optional EXPIRE.
			for(Object obj:values){
				byte[] storeValue = SerializeUtil.serialize(obj);
				pl.lpush(byteKey, storeValue);
			}
			if(expireTime > 0)
				pl.expire(byteKey, expireTime.intValue());
			pl.sync();
			redisPool.returnResource(jedis);
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			 LOG.error(redisPool.getExceptionMsg("operator[lpush] jedis is error!"), e);
		}
	}

	@Override
	public void rpush(String key, Object value) {
		// The expiry comes from MonitorExcepRedisPoolThread, so these overloads set a TTL only
		// when that value is positive.
		this.rpush(key, value, MonitorExcepRedisPoolThread.getDEFAULT_EXPIRE_SECONDS());

	}

	@Override
	public void rpushList(String key, List<Object> values) {
		this.rpushList(key, values, MonitorExcepRedisPoolThread.getDEFAULT_EXPIRE_SECONDS());
	}

	@Override
	public void rpush(String key, Object value, Long expireTime) {
		Jedis jedis = redisPool.getResource();
		if(jedis == null ){
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			byte[] byteKey = SerializeUtil.serializeKey(key);
			byte[] storeValue = SerializeUtil.serialize(value);
			Pipeline pl = jedis.pipelined();
			pl.rpush(byteKey, storeValue);
			if(expireTime > 0)
				pl.expire(byteKey, expireTime.intValue());
			pl.sync();
			redisPool.returnResource(jedis);
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			 LOG.error(redisPool.getExceptionMsg("operator[rpush] jedis is error!"), e);
		}
	}

	@Override
	public void rpushList(String key, List<Object> values, Long expireTime) {
		Jedis jedis = redisPool.getResource();
		if(jedis == null ){
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			Pipeline pl = jedis.pipelined();
			byte[] byteKey = SerializeUtil.serializeKey(key);
			// RPUSH appends in iteration order, so values [a, b, c] stay a, b, c at the tail.
			for(Object obj:values){
				byte[] storeValue = SerializeUtil.serialize(obj);
				pl.rpush(byteKey, storeValue);
			}
			if(expireTime > 0)
				pl.expire(byteKey, expireTime.intValue());
			pl.sync();
			redisPool.returnResource(jedis);
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			 LOG.error(redisPool.getExceptionMsg("operator[rpush] jedis is error!"), e);
		}
	}

	@Override
	public Object lpop(String key) {
		Jedis jedis = redisPool.getResource();
		if(jedis == null ){
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			byte[] byteKey = SerializeUtil.serializeKey(key);
			// Redis replies null when the list is empty or missing, and that reply is still passed
			// to unSerialize.
			byte[] storeValue = jedis.lpop(byteKey);
			Object value = SerializeUtil.unSerialize(storeValue);
			redisPool.returnResource(jedis);
			return value;
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			 LOG.error(redisPool.getExceptionMsg("operator[lpop] jedis is error!"), e);
		}
		return null;
	}

	@Override
	public Object rpop(String key) {
		Jedis jedis = redisPool.getResource();
		try {
			byte[] byteKey = SerializeUtil.serializeKey(key);
			byte[] storeValue = jedis.rpop(byteKey);
			Object value = SerializeUtil.unSerialize(storeValue);
			redisPool.returnResource(jedis);
			return value;
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			 LOG.error(redisPool.getExceptionMsg("operator[rpop] jedis is error!"), e);
		}
		return null;
	}
	
	
	@Override
	public Long lLength(String key) {
		Jedis jedis = redisPool.getResource();
		try {
			byte[] byteKey = SerializeUtil.serializeKey(key);
			final Long length = jedis.llen(byteKey);
			redisPool.returnResource(jedis);
			return length;
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			 LOG.error(redisPool.getExceptionMsg("operator[lLength] jedis is error!"), e);
		}
		// -1 marks a failure, which keeps it apart from the 0 that LLEN gives for a missing key.
		return -1L;
	}

	@Override
	public void lset(String key, int index, Object value) {
		Jedis jedis = redisPool.getResource();
		if(jedis == null ){
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			byte[] byteKey = SerializeUtil.serializeKey(key);
			byte[] storeValue = SerializeUtil.serialize(value);
			// Redis rejects an index outside the list with an error, which lands in the catch and
			// is only logged. A negative index counts from the tail, with -1 as the last element.
			jedis.lset(byteKey, index, storeValue);
			redisPool.returnResource(jedis);
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			 LOG.error(redisPool.getExceptionMsg("operator[rpush] jedis is error!"), e);
		}
	}

	@Override
	public Long lRemove(String key, String value) {
		Jedis jedis = redisPool.getResource();
		if(jedis == null ){
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			byte[] byteKey = SerializeUtil.serializeKey(key);
			byte[] storeValue = SerializeUtil.serialize(value);
			// A count of 0 removes every occurrence, and only elements whose stored bytes equal
			// this serialized form match.
			final Long delCount =  jedis.lrem(byteKey, 0, storeValue);
			redisPool.returnResource(jedis);
			return delCount;
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			 LOG.error(redisPool.getExceptionMsg("operator[lRemove] jedis is error!"), e);
		}
		// A failure also yields 0, the same as finding no match.
		return 0L;
	}

	@Override
	public Object lindex(String key, int index) {
		Jedis jedis = redisPool.getResource();
		// Starts as null so that a failure, or an index past either end, returns null.
		Object value = null;
		if(jedis == null ){
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			byte[] byteKey = SerializeUtil.serializeKey(key);
			final byte[] byteValue = jedis.lindex(byteKey, index);
			value =  SerializeUtil.unSerialize(byteValue);
			redisPool.returnResource(jedis);
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			 LOG.error(redisPool.getExceptionMsg("operator[rpush] jedis is error!"), e);
		}
		return value;
	}

	@Override
	public List<Object> lRange(String key, int start, int end) {
		Jedis jedis = redisPool.getResource();
		if(jedis == null ){
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			byte[] byteKey = SerializeUtil.serializeKey(key);
			// Both bounds are inclusive, so start 0, end 2 gives the first three elements, and
			// negative values count from the tail.
			List<byte[]> result =  jedis.lrange(byteKey, start, end);
			List<Object> values = SerializeUtil.unSerializeList(result);
			redisPool.returnResource(jedis);
			return values;
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			 LOG.error(redisPool.getExceptionMsg("operator[lRange] jedis is error!"), e);
		}
		return null;
	}
	
	@Override
	public List<Object> sort(String key, String byField, boolean desc, int start, int stop, String... getField) {
		Jedis jedis = redisPool.getResource();
		if(jedis == null ){
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			byte[] byteKey = SerializeUtil.serializeKey(key);
			SortingParams sortingParams = new SortingParams();
			// Jedis passes the two numbers as LIMIT offset count, so start 10, stop 5 skips ten
			// sorted elements and returns at most five.
			sortingParams = sortingParams.by(byField).limit(start, stop);
			if (desc) {
				sortingParams = sortingParams.desc();
			}
			// Each GET pattern adds one value per element, in the order given; "#" is the element.
			sortingParams = sortingParams.get(getField);
			// With GET patterns the reply holds the looked-up values rather than the list
			// elements, and all of them are deserialized the same way.
			List<byte[]> result = jedis.sort(byteKey, sortingParams);
			List<Object> values = SerializeUtil.unSerializeList(result);
			redisPool.returnResource(jedis);
			return values;
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			 LOG.error(redisPool.getExceptionMsg("operator[lRange] jedis is error!"), e);
		}
		return null;
	}

	@Override
	public List<Object> lget(String key) {
		// 0 to -1 covers the whole list, from the head to the last element.
		return this.lRange(key, 0, -1);
	}

	@Override
	public boolean blpop(String key) {
		return this.blockingPop(key, true);
	}

	@Override
	public boolean brpop(String key) {
		return this.blockingPop(key, false);
	}

	/**
	 * BLPOP (head) or BRPOP (tail) with a timeout of 0, which waits until an element comes. True
	 * once one was popped.
	 */
	private boolean blockingPop(String key, boolean head) {
		Jedis jedis = redisPool.getResource();
		if(jedis == null ){
			throw new RuntimeException("获取Jedis连接失败!");
		}
		try {
			byte[] byteKey = SerializeUtil.serializeKey(key);
			// The reply pairs the key with the popped element, but the element is dropped, so the
			// caller only learns that one was removed. With timeout 0 the borrowed connection
			// stays blocked until an element arrives.
			List<byte[]> popped = head ? jedis.blpop(0, byteKey) : jedis.brpop(0, byteKey);
			redisPool.returnResource(jedis);
			// A null or empty reply counts as nothing popped.
			return popped != null && !popped.isEmpty();
		} catch (Exception e) {
			redisPool.returnBrokenResource(jedis);
			 LOG.error(redisPool.getExceptionMsg("operator[" + (head ? "blpop" : "brpop") + "] jedis is error!"), e);
		}
		return false;
	}

}
