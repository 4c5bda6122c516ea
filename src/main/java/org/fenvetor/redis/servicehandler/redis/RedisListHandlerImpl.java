/*
 * Spreads Redis list operations over the pools that hold a key. Each write, and each pop, asks the
 * server pools for the key's writer pools and repeats the call on every one not marked dead, so
 * the copies stay in step. Each read instead asks the manager for one read pool and queries only
 * that pool. Any Throwable from a pool call is logged with the pool's host and port, and the pool
 * is handed to the manager's exception pool. The method then either moves on to the next pool or
 * returns a fallback value, so callers do not see exceptions from pool calls. Both collaborators
 * come from the constructor and are shared by all methods.
 */
package org.fenvetor.redis.servicehandler.redis;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fenvetor.redis.servicehandler.RedisListHandler;
import org.fenvetor.redis.servicemanager.RedisManager;
import org.fenvetor.redis.servicemanager.RedisPool;
import org.fenvetor.redis.servicemanager.RedisServerPools;

public class RedisListHandlerImpl implements RedisListHandler {

	/**
	 * Source of the writer pool list for a key; used by each method that changes a list, pops
	 * included.
	 */
	private RedisServerPools redisServerPools;
	/**
	 * Supplies the single read pool for the read methods and takes in every pool whose call threw.
	 */
	private RedisManager redisManager;
	private static Log LOG=LogFactory.getLog(RedisListHandlerImpl.class);
	/**
	 * Neither argument is checked for null; a null one fails only when a method first uses it.
	 */
	public RedisListHandlerImpl(RedisServerPools redisServerPools,RedisManager redisManager){
		this.redisServerPools = redisServerPools;
		this.redisManager = redisManager;
	}
	
	/**
	 * 前置插入list value，如果原来的key不存在就直接插入，如果存在key就在头部再插入一个
	 * @param key
	 * @param value
	 */
	public void lpush(String key,Object value){
		// The writer list is fetched again on every call rather than kept in a field.
		List<RedisPool> writerPools = this.redisServerPools.getWriterPools(key);
		for(RedisPool redisPool:writerPools){
			// Dead pools are skipped silently, with no log line and no exception-pool entry, so
			// only live pools that fail get reported.
			if(redisPool.isDead()) continue;
        	try{
        		// Copies are written one at a time; a failure here leaves earlier pools already
        		// written, and later pools are still tried.
        		redisPool.getListHandler().lpush(key, value);
        	}catch(Throwable e){
        		// Catching Throwable takes in Errors too, so the loop goes on to the remaining
        		// pools whatever went wrong; the message names host and port so the failing copy
        		// can be found.
        		LOG.error(new StringBuilder(String.valueOf(redisPool.getRedisServerInstanceDomain().getHost())).append(":")
        				.append(redisPool.getRedisServerInstanceDomain().getPort()).append("] lpush key[").append(key)
        				.append("] is error,the errormsg is:").append(e.getMessage()).toString());
        		// The void return gives the caller no sign that one copy missed the write; only
        		// the log and the manager learn of it.
        		this.redisManager.add2ExceptionPool(redisPool);
        	}
		}
	}
	/**
	 * Same fan-out as lpush, with expireTime widened to a Long for each pool's handler; for
	 * example 60 becomes 60L.
	 */
	public void lpushHasExpire(String key,Object value,int expireTime){
		List<RedisPool> writerPools = this.redisServerPools.getWriterPools(key);
		for(RedisPool redisPool:writerPools){
			if(redisPool.isDead()) continue;
        	try{
        		redisPool.getListHandler().lpush(key, value,Long.valueOf(expireTime));
        	}catch(Throwable e){
        		LOG.error(new StringBuilder(String.valueOf(redisPool.getRedisServerInstanceDomain().getHost())).append(":")
        				.append(redisPool.getRedisServerInstanceDomain().getPort()).append("] lpush key[").append(key)
        				.append("] is error,the errormsg is:").append(e.getMessage()).toString());
        		this.redisManager.add2ExceptionPool(redisPool);
        	}
		}
	}
	/**
	 * Same fan-out as lpush, with every value of the list pushed to the head in turn.
	 */
	public void lpushList(String key,List<Object> values){
		List<RedisPool> writerPools = this.redisServerPools.getWriterPools(key);
		for(RedisPool redisPool:writerPools){
			if(redisPool.isDead()) continue;
        	try{
        		// The values list is handed to each pool's handler unchanged, so every copy
        		// receives the same elements in the same order.
        		redisPool.getListHandler().lpushList(key, values);
        	}catch(Throwable e){
        		LOG.error(new StringBuilder(String.valueOf(redisPool.getRedisServerInstanceDomain().getHost())).append(":")
        				.append(redisPool.getRedisServerInstanceDomain().getPort()).append("] lpushList key[").append(key)
        				.append("] is error,the errormsg is:").append(e.getMessage()).toString());
        		this.redisManager.add2ExceptionPool(redisPool);
        	}
		}
	}
	/**
	 * Overwrites the element at index on every live writer copy; index goes to the handler
	 * unchanged, so its range rules are the handler's.
	 */
	public void lset(String key,int index,Object value){
		 List<RedisPool> writerPools = this.redisServerPools.getWriterPools(key);
		 for(RedisPool redisPool:writerPools){
			 if(redisPool.isDead()) continue;
         	 try{
         		redisPool.getListHandler().lset(key,index,value);
         	 }catch(Throwable e){
         		LOG.error(new StringBuilder(String.valueOf(redisPool.getRedisServerInstanceDomain().getHost())).append(":")
        				.append(redisPool.getRedisServerInstanceDomain().getPort()).append("] rpush key[").append(key)
        				.append("] is error,the errormsg is:").append(e.getMessage()).toString());
         		this.redisManager.add2ExceptionPool(redisPool);
         	 }
		 }
	}
	/**
	 * 插入value到key存储的列表的尾部
	 * @param key
	 * @param value
	 */
	public void rpush(String key,Object value){
		List<RedisPool> writerPools = this.redisServerPools.getWriterPools(key);
		for(RedisPool redisPool:writerPools){
			if(redisPool.isDead()) continue;
        	try{
        		// Tail counterpart of lpush: same skip-dead, log-and-report handling for each
        		// writer pool.
        		redisPool.getListHandler().rpush(key, value);
        	}catch(Throwable e){
        		LOG.error(new StringBuilder(String.valueOf(redisPool.getRedisServerInstanceDomain().getHost())).append(":")
        				.append(redisPool.getRedisServerInstanceDomain().getPort()).append("] rpush key[").append(key)
        				.append("] is error,the errormsg is:").append(e.getMessage()).toString());
        		this.redisManager.add2ExceptionPool(redisPool);
        	}
		}
	}
	
	/**
	 * Same fan-out as rpush, with every value of the list pushed to the tail in turn.
	 */
	public void rpushList(String key,List<Object> values){
		List<RedisPool> writerPools = this.redisServerPools.getWriterPools(key);
		for(RedisPool redisPool:writerPools){
			if(redisPool.isDead()) continue;
        	try{
        		// As in lpushList, the same list object goes to every live writer pool.
        		redisPool.getListHandler().rpushList(key, values);
        	}catch(Throwable e){
        		LOG.error(new StringBuilder(String.valueOf(redisPool.getRedisServerInstanceDomain().getHost())).append(":")
        				.append(redisPool.getRedisServerInstanceDomain().getPort()).append("] rpushList key[").append(key)
        				.append("] is error,the errormsg is:").append(e.getMessage()).toString());
        		this.redisManager.add2ExceptionPool(redisPool);
        	}
		}
	}
	
	/**
	 * 插入value到key存储的列表的尾部
	 * @param key
	 * @param value
	 */
	public void rpush_has_expire(String key,Object value,int expireTime){
		List<RedisPool> writerPools = this.redisServerPools.getWriterPools(key);
		for(RedisPool redisPool:writerPools){
			if(redisPool.isDead()) continue;
        	try{
        		// As in lpushHasExpire, expireTime is widened to a Long before the call.
        		redisPool.getListHandler().rpush(key, value,Long.valueOf(expireTime));
        	}catch(Throwable e){
        		LOG.error(new StringBuilder(String.valueOf(redisPool.getRedisServerInstanceDomain().getHost())).append(":")
        				.append(redisPool.getRedisServerInstanceDomain().getPort()).append("] rpush key[").append(key)
        				.append("] is error,the errormsg is:").append(e.getMessage()).toString());
        		this.redisManager.add2ExceptionPool(redisPool);
        	}
		}
	}
	
	/**
	 * 前置删除key对应的列表的第一个元素的值
	 * @param key
	 * @return
	 */
	public Object lpop(String key){
		// A pop changes the list, so it runs on every live writer copy of the key, as lRemove does.
		// The value is the one the last live writer pool popped; null when there is none.
		Object result = null;
		List<RedisPool> writerPools = this.redisServerPools.getWriterPools(key);
		for(RedisPool redisPool:writerPools){
			if(redisPool.isDead()) continue;
			try{
				// A thrown call skips this assignment, so result keeps the value popped from an
				// earlier pool. Example: pools A and B are live, A pops "x" and B throws, so the
				// method returns "x".
				result = redisPool.getListHandler().lpop(key);
			}catch(Throwable e){
				LOG.error(new StringBuilder(String.valueOf(redisPool.getRedisServerInstanceDomain().getHost())).append(":")
						.append(redisPool.getRedisServerInstanceDomain().getPort()).append("] lpush key[").append(key)
						.append("] is error,the errormsg is:").append(e.getMessage()).toString());
				this.redisManager.add2ExceptionPool(redisPool);
			}
		}
		return result;
	}
	
	/**
	 * 尾部删除kye对应的列表的一个元素的值
	 * @param key
	 * @return
	 */

	public Object rpop(String key){
		// Same rule as lpop: every live writer copy loses its tail element.
		Object result = null;
		List<RedisPool> writerPools = this.redisServerPools.getWriterPools(key);
		for(RedisPool redisPool:writerPools){
			if(redisPool.isDead()) continue;
			try{
				// As in lpop, a failure on a later pool leaves result holding an earlier pool's
				// value.
				result = redisPool.getListHandler().rpop(key);
			}catch(Throwable e){
				LOG.error(new StringBuilder(String.valueOf(redisPool.getRedisServerInstanceDomain().getHost())).append(":")
						.append(redisPool.getRedisServerInstanceDomain().getPort()).append("] rpop key[").append(key)
						.append("] is error,the errormsg is:").append(e.getMessage()).toString());
				this.redisManager.add2ExceptionPool(redisPool);
			}
		}
		return result;
	}
	
	/**
	 * 获取列表的长度
	 * @param key
	 * @return
	 */
	public Long lLength(String key){
		// Reads need only one copy, so the manager chooses the pool; a null return is treated as
		// no pool being available.
		RedisPool redisPool = this.redisManager.getReadRedisPool(key);
		if(redisPool == null){
			LOG.debug(new StringBuilder("] is dead,so can't rpop the key[").append(key).append("]!").toString());
			// -1 stands for no answer, kept apart from a real length of 0.
			return (long) -1;
		}
		try{
			return redisPool.getListHandler().lLength(key);
		}catch(Throwable e){
			LOG.error(new StringBuilder(String.valueOf(redisPool.getRedisServerInstanceDomain().getHost())).append(":")
    				.append(redisPool.getRedisServerInstanceDomain().getPort()).append("] lLength key[").append(key)
    				.append("] is error,the errormsg is:").append(e.getMessage()).toString());
			this.redisManager.add2ExceptionPool(redisPool);
			// The same -1 comes back after a failed call, so the value alone cannot tell a missing
			// pool from an error.
			return (long) -1;
		}
	}
	
	/**
	 * 删除List列表中值等于value的元素
	 * @param key  value
	 * @return 各写库删除数量之和
	 */
	public Long lRemove(String key,String value) {
		List<RedisPool> writerPools = this.redisServerPools.getWriterPools(key);
		// Running total across all copies; only positive counts are added to it.
		Long delCount=Long.valueOf(0);
		for(RedisPool redisPool:writerPools){
			if(redisPool.isDead()) continue;
        	try{
        		Long result=redisPool.getListHandler().lRemove(key,value);
        		// Counts from each copy add up: two live writers each removing 3 elements give 6,
        		// not 3. A null count throws on unboxing and is handled by the catch below like
        		// any other failure.
        		if(result > 0){delCount+=result;}
        	}catch(Throwable e){
        		LOG.error(new StringBuilder(String.valueOf(redisPool.getRedisServerInstanceDomain().getHost())).append(":")
        				.append(redisPool.getRedisServerInstanceDomain().getPort()).append("] lRemove key[").append(key)
        				.append("] is error,the errormsg is:").append(e.getMessage()).toString());
        		this.redisManager.add2ExceptionPool(redisPool);
        	}
		}
		// 0 when every pool was dead, failed or removed nothing.
		return delCount;
	}
	
	
	/**
	 * 获取列表在指定位置上的数据
	 * @param key
	 * @param index
	 * @return
	 */
	public Object lindex(String key,int index){
		// Same single read pool as lLength, but the fallback here is null rather than -1.
		RedisPool redisPool = this.redisManager.getReadRedisPool(key);
		if(redisPool == null){
			LOG.debug(new StringBuilder("] is dead,so can't rpop the key[").append(key).append("]!").toString());
			// This null cannot be told apart from a null result returned by the handler.
			return null;
		}
		try{
			return redisPool.getListHandler().lindex(key, index);
		}catch(Throwable e){
			LOG.error(new StringBuilder(String.valueOf(redisPool.getRedisServerInstanceDomain().getHost())).append(":")
    				.append(redisPool.getRedisServerInstanceDomain().getPort()).append("] rpop key[").append(key)
    				.append("] is error,the errormsg is:").append(e.getMessage()).toString());
			this.redisManager.add2ExceptionPool(redisPool);
			return null;
		}
	}
	
	
	/**
	 * 获取列表中指定位置的元素
	 * @param key
	 * @param start
	 * @param end
	 * @return
	 */
	public List <Object> lRange(String key,int start,int end){
		RedisPool redisPool = this.redisManager.getReadRedisPool(key);
		if(redisPool == null){
			LOG.debug(new StringBuilder("] is dead,so can't lRange the key[").append(key).append("]!").toString());
			return null;
		}
		try{
			// start and end are passed through unchanged; their meaning, such as how negative
			// indexes count, is up to the handler.
			return redisPool.getListHandler().lRange(key, start, end);
		}catch(Throwable e){
			LOG.error(new StringBuilder(String.valueOf(redisPool.getRedisServerInstanceDomain().getHost())).append(":")
    				.append(redisPool.getRedisServerInstanceDomain().getPort()).append("] lRange key[").append(key)
    				.append("] is error,the errormsg is:").append(e.getMessage()).toString());
			this.redisManager.add2ExceptionPool(redisPool);
			// Like the missing-pool case above, a failure returns null rather than an empty list,
			// so callers must check for null.
			return null;
		}
	}
	
	/**
	 * 获取key对应列表的元素
	 * @param key
	 * @return
	 */
	public List <Object> lget(String key){
		// Same read path as lRange, but it calls the handler's lget with the key alone and no
		// range.
		RedisPool redisPool = this.redisManager.getReadRedisPool(key);
		if(redisPool == null){
			LOG.debug(new StringBuilder("] is dead,so can't lRange the key[").append(key).append("]!").toString());
			return null;
		}
		try{
			return redisPool.getListHandler().lget(key);
		}catch(Throwable e){
			LOG.error(new StringBuilder(String.valueOf(redisPool.getRedisServerInstanceDomain().getHost())).append(":")
    				.append(redisPool.getRedisServerInstanceDomain().getPort()).append("] lRange key[").append(key)
    				.append("] is error,the errormsg is:").append(e.getMessage()).toString());
			this.redisManager.add2ExceptionPool(redisPool);
			return null;
		}
	}
	
	/**
	 * lpop的阻塞方法
	 * @param key
	 * @return
	 */
	
	public boolean blpop(String key){
		// Same rule as lpop: each live writer copy in turn waits for an element and pops it. False
		// when no pool popped or the last call failed.
		boolean result = false;
		List<RedisPool> writerPools = this.redisServerPools.getWriterPools(key);
		for(RedisPool redisPool:writerPools){
			if(redisPool.isDead()) continue;
			try{
				// Calls run one pool after another, so if each one blocks, the waits add up before
				// the method returns. A thrown call skips this assignment, and result then keeps
				// the value from an earlier pool.
				result = redisPool.getListHandler().blpop(key);
			}catch(Throwable e){
				LOG.error(new StringBuilder(String.valueOf(redisPool.getRedisServerInstanceDomain().getHost())).append(":")
						.append(redisPool.getRedisServerInstanceDomain().getPort()).append("] blpop key[").append(key)
						.append("] is error,the errormsg is:").append(e.getMessage()).toString());
				this.redisManager.add2ExceptionPool(redisPool);
			}
		}
		return result;
	}
	
	/**
	 * rpop的阻塞方法.
	 * @param key
	 * @return
	 */
	
	public boolean brpop(String key){
		// Same rule as blpop, from the tail.
		boolean result = false;
		List<RedisPool> writerPools = this.redisServerPools.getWriterPools(key);
		for(RedisPool redisPool:writerPools){
			if(redisPool.isDead()) continue;
			try{
				// As in blpop, pools are tried in turn, and a failure leaves the earlier result in
				// place.
				result = redisPool.getListHandler().brpop(key);
			}catch(Throwable e){
				LOG.error(new StringBuilder(String.valueOf(redisPool.getRedisServerInstanceDomain().getHost())).append(":")
						.append(redisPool.getRedisServerInstanceDomain().getPort()).append("] brpop key[").append(key)
						.append("] is error,the errormsg is:").append(e.getMessage()).toString());
				this.redisManager.add2ExceptionPool(redisPool);
			}
		}
		return result;
	}
	
	/**
	 * Sorts the list on the read pool, as lRange reads it. Null when no pool is available or the
	 * call fails.
	 */
	public List<Object> sort(String cacheKey,String ordBy,boolean desc,int page,int rows,String... getkeypatterns){
		// cacheKey both picks the read pool and names the list to sort, just as key does in
		// lRange.
		RedisPool redisPool = this.redisManager.getReadRedisPool(cacheKey);
		if(redisPool == null){
			LOG.debug(new StringBuilder("] is dead,so can't sort the key[").append(cacheKey).append("]!").toString());
			return null;
		}
		try{
			// ordBy, desc, page, rows and getkeypatterns reach the handler unchanged; when no
			// patterns are given, Java passes an empty array, not null.
			return redisPool.getListHandler().sort(cacheKey, ordBy, desc, page, rows, getkeypatterns);
		}catch(Throwable e){
			LOG.error(new StringBuilder(String.valueOf(redisPool.getRedisServerInstanceDomain().getHost())).append(":")
    				.append(redisPool.getRedisServerInstanceDomain().getPort()).append("] sort key[").append(cacheKey)
    				.append("] is error,the errormsg is:").append(e.getMessage()).toString());
			this.redisManager.add2ExceptionPool(redisPool);
			// The pool that failed is reported before returning, so the manager can act on it even
			// though the caller only sees null.
			return null;
		}
	}
	
}
