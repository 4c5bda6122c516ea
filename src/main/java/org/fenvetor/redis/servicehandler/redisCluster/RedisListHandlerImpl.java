/*
 * Adapts the list handler interface onto a JedisCluster through a ListHandlerImpl built over the
 * same cluster. Every method except sort forwards to the handler inside a try that catches any
 * Throwable and logs its message. On failure, writes just return, element and list reads return
 * null, lLength returns -1, lRemove returns 0 and the blocking pops return false, so callers must
 * read these values as possible errors.
 */
package org.fenvetor.redis.servicehandler.redisCluster;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fenvetor.redis.redishandler.ListHandler;
import org.fenvetor.redis.redishandler.redisCluster.ListHandlerImpl;
import org.fenvetor.redis.servicehandler.RedisListHandler;

import redis.clients.jedis.JedisCluster;

public class RedisListHandlerImpl implements RedisListHandler {

	private static Log LOG = LogFactory.getLog(RedisListHandlerImpl.class);

	private JedisCluster jedisCluster;

	/**
	 * Created once in the constructor over jedisCluster; every list operation here goes through
	 * it.
	 */
	private ListHandler listHandler;

	public RedisListHandlerImpl(JedisCluster jedisCluster) {
		this.jedisCluster = jedisCluster;
		this.listHandler = new ListHandlerImpl(this.jedisCluster);
	}

	@Override
	public void lpush(String key, Object value) {
		// A failed push is only logged; the caller gets no signal that the value was not stored.
		try {
			listHandler.lpush(key, value);

		} catch (Throwable e) {
			LOG.error("lpush key[" + key + "] is error,the errormsg is:" + e.getMessage());
		}
	}

	@Override
	public void lpushList(String key, List<Object> values) {
		try {
			listHandler.lpushList(key, values);
		} catch (Throwable e) {
			LOG.error("lpush key[" + key + "] is error,the errormsg is:" + e.getMessage());
		}
	}

	@Override
	public void lpushHasExpire(String key, Object value, int expireTime) {
		try {
			// The int expire time is boxed to Long to select the handler's three-argument lpush
			// overload; rpush_has_expire does the same for rpush.
			listHandler.lpush(key, value, Long.valueOf(expireTime));

		} catch (Throwable e) {
			LOG.error("lpush key[" + key + "] is error,the errormsg is:" + e.getMessage());
		}
	}

	@Override
	public void lset(String key, int index, Object value) {
		try {
			listHandler.lset(key, index, value);

		} catch (Throwable e) {
			LOG.error("rpush key[" + key + "] is error,the errormsg is:" + e.getMessage());
		}
	}

	@Override
	public void rpush(String key, Object value) {
		try {
			listHandler.rpush(key, value);

		} catch (Throwable e) {
			LOG.error("rpush key[" + key + "] is error,the errormsg is:" + e.getMessage());
		}
	}

	@Override
	public void rpushList(String key, List<Object> values) {
		try {
			listHandler.rpushList(key, values);
		} catch (Throwable e) {
			LOG.error("rpush key[" + key + "] is error,the errormsg is:" + e.getMessage());
		}
	}

	@Override
	public void rpush_has_expire(String key, Object value, int expireTime) {
		try {
			listHandler.rpush(key, value, Long.valueOf(expireTime));

		} catch (Throwable e) {
			LOG.error("rpush key[" + key + "] is error,the errormsg is:" + e.getMessage());
		}
	}

	@Override
	public Object lpop(String key) {

		try {
			// Returns null when the call throws, so a null here may mean the call failed.
			return listHandler.lpop(key);

		} catch (Throwable e) {
			LOG.error("lpush key[" + key + "] is error,the errormsg is:" + e.getMessage());
			return null;
		}

	}

	@Override
	public Object rpop(String key) {
		try {
			return listHandler.rpop(key);
		} catch (Throwable e) {
			LOG.error("rpop key[" + key + "] is error,the errormsg is:" + e.getMessage());
			return null;
		}

	}

	@Override
	public Long lLength(String key) {
		try {
			// A list length is never negative, so -1 marks a failed call.
			return listHandler.lLength(key);
		} catch (Throwable e) {
			LOG.error("lLength key[" + key + "] is error,the errormsg is:" + e.getMessage());
			return -1L;
		}
	}

	@Override
	public Long lRemove(String key, String value) {
		// Only a positive handler count is added; zero, negative or null results and failures all
		// give 0, e.g. a result of 2 returns 2.
		Long delCount = 0L;
		try {
			Long result = listHandler.lRemove(key, value);
			if (result > 0) {
				delCount += result;
			}
		} catch (Throwable e) {
			LOG.error("lRemove key[" + key + "] is error,the errormsg is:" + e.getMessage());
		}

		return delCount;
	}

	@Override
	public Object lindex(String key, int index) {
		try {
			return listHandler.lindex(key, index);
		} catch (Throwable e) {
			LOG.error("rpop key[" + key + "] is error,the errormsg is:" + e.getMessage());
			return null;
		}
	}

	@Override
	public List<Object> lRange(String key, int start, int end) {
		// tmp stays null and is returned only when the handler throws; the normal path returns
		// directly from the try.
		List<Object> tmp = null;
		try {
			return listHandler.lRange(key, start, end);
		} catch (Throwable e) {
			LOG.error("lRange key[" + key + "] is error,the errormsg is:" + e.getMessage());
		}

		return tmp;
	}

	@Override
	public List<Object> lget(String key) {
		try {
			return listHandler.lget(key);
		} catch (Throwable e) {
			LOG.error("lRange key[" + key + "] is error,the errormsg is:" + e.getMessage());
			return null;
		}
	}

	@Override
	public boolean blpop(String key) {
		try {
			// false covers both a handler result of false and a thrown error; brpop below follows
			// the same rule.
			return listHandler.blpop(key);
		} catch (Throwable e) {
			LOG.error("blpop key[" + key + "] is error,the errormsg is:" + e.getMessage());
			return false;
		}
	}

	@Override
	public boolean brpop(String key) {
		try {
			return listHandler.brpop(key);
		} catch (Throwable e) {
			LOG.error("brpop key[" + key + "] is error,the errormsg is:" + e.getMessage());
			return false;
		}
	}

	// Sorting is not supported on the cluster handler.
	@Override
	public List<Object> sort(String cacheKey, String ordBy, boolean desc, int page, int rows, String... getkeypatterns) {
		// Ignores every argument and never calls the handler.
		return null;
	}
}
