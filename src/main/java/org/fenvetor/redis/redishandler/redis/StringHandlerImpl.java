/*
 * Stores, reads and increments Redis string values through connections borrowed from a RedisPool.
 * Keys are converted with SerializeUtil.serializeKey and values with SerializeUtil.serialize and
 * unSerialize. Each method borrows one Jedis and throws at once if none is available, runs its
 * command, then hands the connection back with returnResource on success or returnBrokenResource
 * after an exception. set and setKeys queue SET and EXPIRE on one Pipeline so both go out in a
 * single sync. set, get, getSet and the two increments rethrow failures, while append, mget,
 * setKeys and setnx only log them and fall through to a default result.
 */
package org.fenvetor.redis.redishandler.redis;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fenvetor.redis.domain.RedisKeyServerIndexDomain;
import org.fenvetor.redis.redishandler.StringHandler;
import org.fenvetor.redis.servicemanager.MonitorExcepRedisPoolThread;
import org.fenvetor.redis.servicemanager.RedisPool;
import org.fenvetor.redis.util.SerializeUtil;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class StringHandlerImpl implements StringHandler {
	
	/**
	 * Pool that each call borrows one Jedis connection from and gives it back to.
	 */
	private RedisPool redisPool;

    private Log LOG = LogFactory.getLog(StringHandlerImpl.class);
	
	public StringHandlerImpl(RedisPool redisPool) {
		this.redisPool = redisPool;
	}

    /**
     * 设置单个值
     * @param key
     * @param value
     */
    @Override
    public void set(String key, Object value) {
        set(key, value, MonitorExcepRedisPoolThread.getDEFAULT_EXPIRE_SECONDS());
    }
    
    /**
     * 附加字符串到key后面。如果key不存在，则想set一样工作。
     * @param key
     * @param object
     */
    @Override
    public void append(String key, Object object){
        // APPEND adds the serialized bytes onto whatever bytes the key already holds, so after an
        // earlier set the stored value is two serialized forms back to back. On a missing key it
        // acts like SET, and no TTL is ever applied here.
        Jedis jedis = redisPool.getResource();
        // The null check sits outside the try, so a missing connection surfaces as an exception
        // and nothing is handed back to the pool.
        if (jedis == null) {
            throw new RuntimeException("获取Jedis连接失败!");
        }
        try {
            byte[] byte_key = SerializeUtil.serializeKey(key);
            byte[] storeValue = SerializeUtil.serialize(object);
            // A single command sent through a pipeline is only executed once sync() flushes it.
            Pipeline pl = jedis.pipelined();
            pl.append(byte_key, storeValue);
            pl.sync();
            redisPool.returnResource(jedis);
            
            LOG.debug("[DEBUG]set:"+storeValue+". set over!");
        }catch(Exception e){
            // Failures are only logged; the caller gets no exception and cannot see whether the
            // append ran.
            redisPool.returnBrokenResource(jedis);
            LOG.error(redisPool.getExceptionMsg("operator[set] jedis is error!"), e);
        }
    }
    
    /**
     * get 多个值
     * 
     * @param keys
     * @return
     */
    @Override
    public List<Object> mget(String ... keys) {
        Jedis jedis = redisPool.getResource();
        if (jedis == null) {
            throw new RuntimeException("获取Jedis连接失败!");
        }
        try {
            // Values come back in the same order as keys; Redis answers a missing key with a null
            // entry, which goes to unSerializeList with the rest.
            byte[][] byteKeys = SerializeUtil.serializeKeys(keys);
            List<byte[]> value = jedis.mget(byteKeys);
            List<Object> values = SerializeUtil.unSerializeList(value);
            redisPool.returnResource(jedis);
            return values;
        } catch (Exception e) {
            redisPool.returnBrokenResource(jedis);
            LOG.error(redisPool.getExceptionMsg("operator[mget] jedis is error!"), e);
        }
        // Reached only after a logged failure, so a null list means an error rather than missing
        // keys, which give null entries instead.
        return null;
    }
    
    /**
     * 将字串,复合对象值(key,Object）注入redis中，并设置过期时间（秒）
     * @param key
     * @param value
     */
    @Override
    public void set(String key, Object value, Long expireTime){
        Jedis jedis = redisPool.getResource();
        if (jedis == null) {
            throw new RuntimeException("获取Jedis连接失败!");
        }
        try {
            byte[] byte_key = SerializeUtil.serializeKey(key);
            byte[] storeValue = SerializeUtil.serialize(value);
            Pipeline pl = jedis.pipelined();
            pl.set(byte_key, storeValue);
            // Redis SET clears any earlier TTL, so a non-positive expireTime leaves the key with
            // none. For example, 0 queues only SET, while 3600 queues SET then EXPIRE 3600 in the
            // same round trip. A null expireTime fails on unboxing here and takes the catch path.
            if(expireTime > 0){
                pl.expire(byte_key,expireTime.intValue());
            }
            pl.sync();
            redisPool.returnResource(jedis);
            
            LOG.debug("[DEBUG]set:"+storeValue+". set over!");
        }catch(Exception e){
        	e.printStackTrace();
            redisPool.returnBrokenResource(jedis);
            LOG.error(redisPool.getExceptionMsg("operator[set] jedis is error!"), e);
            // Unlike append, a failed set reaches the caller as a RuntimeException carrying the
            // cause's message.
            throw new RuntimeException("operator[set] jedis is error!"+e.getMessage());
        }
    }
    
    /**
     * 将关键字(key,value) 设置到redis中,并设置过期时间（秒
     * @param list
     * @param expireTime
     */
    @Override
    public void setKeys(List<RedisKeyServerIndexDomain> list, Long expireTime) {
        Jedis jedis = redisPool.getResource();
        if (jedis == null) {
            throw new RuntimeException("获取Jedis连接失败!");
        }
        try {
            // Every SET and optional EXPIRE for the list is queued in one pipeline and run by the
            // single sync after the loop. Every entry gets the same expireTime, and an empty list
            // syncs nothing.
            Pipeline pl = jedis.pipelined();
            for(RedisKeyServerIndexDomain domain : list){
            	byte[] byte_key = SerializeUtil.serializeKey(domain.getKey());
                byte[] storeValue = SerializeUtil.serialize(domain.getValue());
                pl.set(byte_key, storeValue);
                if(expireTime > 0){
                    pl.expire(byte_key,expireTime.intValue());
                }
            }
            pl.sync();
            redisPool.returnResource(jedis);
            LOG.debug("[DEBUG]set keys. set over!");
        }catch(Exception e){
        	e.printStackTrace();
            // Errors here are logged but not rethrown.
            redisPool.returnBrokenResource(jedis);
            LOG.error(redisPool.getExceptionMsg("operator[set] jedis is error!"), e);
        }
    }
    
    /**
     * SETNX命令(SET if Not eXists)
     * @param key
     * @param value
     * @return 
     * 1  如果字段是空的并且已经完成设置。  
	   0  如果字段已存在，且未进行任何操作。
     */
    @Override
    public Long setnx(String key, Object value){
    	// Uses the default expiry from MonitorExcepRedisPoolThread.
    	return setnx(key, value, MonitorExcepRedisPoolThread.getDEFAULT_EXPIRE_SECONDS());
    }
    
    /**
     * SETNX命令(SET if Not eXists)
     * @param key
     * @param value
     * @param expireTime 过期时间，秒
     * @return 
     * 1  如果字段是空的并且已经完成设置。  
	   0  如果字段已存在，且未进行任何操作。
     */
    @Override
    public Long setnx(String key, Object value, Long expireTime){
    	// Starts at 0, so an error, which is only logged, reports the same as a key that already
    	// existed.
    	Long result = 0L;
        Jedis jedis = redisPool.getResource();
        if (jedis == null) {
            throw new RuntimeException("获取Jedis连接失败!");
        }
        try {
            byte[] byte_key = SerializeUtil.serializeKey(key);
            byte[] storeValue = SerializeUtil.serialize(value);
            result = jedis.setnx(byte_key, storeValue);
            // EXPIRE runs only when SETNX returned 1, so an existing key keeps its current TTL.
            // For example, an absent key with expireTime 30 returns 1 and lives 30 s, while a
            // present key returns 0 and is left unchanged. The two commands are separate round
            // trips, not one pipeline.
            if(result > 0 && expireTime > 0){
            	jedis.expire(byte_key,expireTime.intValue());
            }
            redisPool.returnResource(jedis);
            LOG.debug("[DEBUG]setnx:"+storeValue+".result is "+result+".expireTime is "+expireTime+". setnx over!");
        }catch(Exception e){
            redisPool.returnBrokenResource(jedis);
            LOG.error(redisPool.getExceptionMsg("operator[setnx] jedis is error!"), e);
        }
        return result;
    }


    /**
     * Reads the raw bytes stored under the serialized key and deserializes them. A failure is
     * rethrown after the connection is handed back as broken.
     */
    @Override
    public Object get(String key) {
        Jedis jedis = redisPool.getResource();
        if (jedis == null) {
            throw new RuntimeException("获取Jedis连接失败!");
        }
        try {
            byte[] byte_key = SerializeUtil.serializeKey(key);
            byte[] storeValue = jedis.get(byte_key);
            Object value = SerializeUtil.unSerialize(storeValue);
            redisPool.returnResource(jedis);
            return value;
        } catch (Exception e) {
            redisPool.returnBrokenResource(jedis);
            LOG.error(redisPool.getExceptionMsg("operator[get] jedis is error!"), e);
            throw new RuntimeException("operator[get] jedis is error!");
        }
    }
    
    /**
     * GETSET replaces the value and returns the previous bytes in one atomic command, and those
     * bytes are deserialized for the caller. Like SET, it discards any existing TTL, so the new
     * value has none.
     */
    @Override
    public Object getSet(String key, Object value) {
        Jedis jedis = redisPool.getResource();
        if (jedis == null) {
            throw new RuntimeException("获取Jedis连接失败!");
        }
        try {
            byte[] byte_key = SerializeUtil.serializeKey(key);
            byte[] storeValue = SerializeUtil.serialize(value);
            
            byte[] returnValue = jedis.getSet(byte_key, storeValue);
            Object result = SerializeUtil.unSerialize(returnValue);
            redisPool.returnResource(jedis);
            return result;
        } catch (Exception e) {
            redisPool.returnBrokenResource(jedis);
            LOG.error(redisPool.getExceptionMsg("operator[get] jedis is error!"), e);
            throw new RuntimeException("operator[get] jedis is error!");
        }
    }
    
    /**
     * INCRBY treats a missing key as 0 and returns the value after the increment. For example, 5
     * on a missing key returns 5, and adding 2 then returns 7. The counter is stored as Redis's
     * own decimal text, not through SerializeUtil.serialize.
     */
    @Override
    public Long incrByLong(String key, Long value) {
        Jedis jedis = redisPool.getResource();
        if (jedis == null) {
            throw new RuntimeException("获取Jedis连接失败!");
        }
        try {
            byte[] byte_key = SerializeUtil.serializeKey(key);
            Long returnValue = jedis.incrBy(byte_key, value);
            redisPool.returnResource(jedis);
            return returnValue;
        } catch (Exception e) {
            redisPool.returnBrokenResource(jedis);
            LOG.error(redisPool.getExceptionMsg("operator[incrByLong] jedis is error!"), e);
            throw new RuntimeException("operator[incrByLong] jedis is error!");
        }
    }

    /**
     * INCRBYFLOAT works the same way for fractional amounts: 1.5 on a missing key returns 1.5, and
     * a negative value decrements.
     */
    @Override
    public Double incrByDouble(String key, Double value) {
        Jedis jedis = redisPool.getResource();
        if (jedis == null) {
            throw new RuntimeException("获取Jedis连接失败!");
        }
        try {
            byte[] byte_key = SerializeUtil.serializeKey(key);
            Double returnValue = jedis.incrByFloat(byte_key, value);
            redisPool.returnResource(jedis);
            return returnValue;
        } catch (Exception e) {
            redisPool.returnBrokenResource(jedis);
            LOG.error(redisPool.getExceptionMsg("operator[incrByDouble] jedis is error!"), e);
            throw new RuntimeException("operator[incrByDouble] jedis is error!");
        }
    }
}
