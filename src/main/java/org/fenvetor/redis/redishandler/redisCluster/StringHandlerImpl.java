/*
 * Adapts Redis string commands to a JedisCluster, serializing keys and values with SerializeUtil.
 * Errors are handled in two ways: set, get, getSet, the increments and mget log the error and
 * rethrow it as a RuntimeException, while setKeys, setnx and append only log it. set, get and mget
 * print their elapsed milliseconds to standard output on success. Expiry is a separate EXPIRE sent
 * after the write, and only when the time is positive.
 */
package org.fenvetor.redis.redishandler.redisCluster;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fenvetor.redis.domain.RedisKeyServerIndexDomain;
import org.fenvetor.redis.redishandler.StringHandler;
import org.fenvetor.redis.servicemanager.MonitorExcepRedisPoolThread;
import org.fenvetor.redis.util.SerializeUtil;

import redis.clients.jedis.JedisCluster;

public class StringHandlerImpl implements StringHandler {
	private final JedisCluster cluster;
	private Log LOG = LogFactory.getLog(StringHandlerImpl.class);

	public StringHandlerImpl(JedisCluster cluster){
		this.cluster = cluster;
	}
	
	/**
	 * The short form applies the configured default expiry.
	 */
	@Override
	public void set(String key, Object value) {
		set(key, value, MonitorExcepRedisPoolThread.getDEFAULT_EXPIRE_SECONDS());
	}

	@Override
	public void set(String key, Object value, Long expireTime) {
		Date start=new Date();
		try{
			byte[] byte_key = SerializeUtil.serializeKey(key);
			byte[] storeValue = SerializeUtil.serialize(value);
			// SET replaces the value and clears any existing TTL, so with a non-positive
			// expireTime the key is stored without expiry.
			cluster.set(byte_key, storeValue);
			//-1则不失效
			if(expireTime > 0L){
				cluster.expire(byte_key, expireTime.intValue());
			}
			LOG.debug("[DEBUG]set:" + storeValue + ". set over!");
			Date end=new Date();
			System.out.println("set took："+(end.getTime()-start.getTime()));
		}catch(Exception e){
			LOG.error("operator[set] jedisCluster is error!", e);
			// Only the message is kept in the thrown exception; the full cause is in the log.
			throw new RuntimeException("operator[set] jedisCluster is error!" + e.getMessage());
		}
	}
	@Override
	public void setKeys(List<RedisKeyServerIndexDomain> list,Long expireTime){
		try{
			// Each entry gets its own SET and optional EXPIRE, with the same expireTime for all.
			// The first failure stops the loop: earlier keys stay written, and nothing is thrown.
			for(RedisKeyServerIndexDomain domain:list){
				byte[] byte_key = SerializeUtil.serializeKey(domain.getKey());
				byte[] storeValue = SerializeUtil.serialize(domain.getValue());
				cluster.set(byte_key, storeValue);
				//-1则不失效
				if(expireTime > 0L){
					cluster.expire(byte_key, expireTime.intValue());
				}
			}
			LOG.debug("[DEBUG]set keys. set over!");
		}catch(Exception e){
			LOG.error("operator[set] jedisCluster is error!", e);
		}
	}

	@Override
	public Object get(String key) {
		Date start=new Date();
		try{
			byte[] byte_key = SerializeUtil.serializeKey(key);
			// A missing key gives a null reply, which is passed to unSerialize as is.
			byte[] storeValue = cluster.get(byte_key);
			Object value = SerializeUtil.unSerialize(storeValue);
			Date end=new Date();
			System.out.println("get took："+(end.getTime()-start.getTime()));
			return value;
		}catch(Exception e){
			LOG.error("operator[get] jedisCluster is error!", e);
			throw new RuntimeException("operator[get] jedisCluster is error!");
		}
	}

	@Override
	public Object getSet(String key, Object value) {
		try{
			byte[] byte_key = SerializeUtil.serializeKey(key);
			byte[] storeValue = SerializeUtil.serialize(value);
			// GETSET returns the previous value, or null if the key did not exist. It also
			// discards the key's previous TTL and sets none here.
			byte[] returnValue = cluster.getSet(byte_key, storeValue);
			return SerializeUtil.unSerialize(returnValue);
		}catch(Exception e){
			LOG.error("operator[getSet] jedisCluster is error!", e);
			throw new RuntimeException("operator[getSet] jedisCluster is error!");
		}
	}

	@Override
	public Long incrByLong(String key, Long value) {
		try{
			byte[] byte_key = SerializeUtil.serializeKey(key);
			// INCRBY treats a missing key as 0, so the first call returns value itself. A stored
			// value Redis can't read as an integer causes an error, which is rethrown.
			return cluster.incrBy(byte_key, value);
		}catch(Exception e){
			LOG.error("operator[incrByLong] jedisCluster is error!", e);
			throw new RuntimeException("operator[incrByLong] jedisCluster is error!");
		}
	}

	@Override
	public Double incrByDouble(String key, Double value) {
		try{
			byte[] byte_key = SerializeUtil.serializeKey(key);
			// Same rules as incrByLong, but with INCRBYFLOAT and a double result.
			return cluster.incrByFloat(byte_key, value);
		}catch(Exception e){
			LOG.error("operator[incrByDouble] jedisCluster is error!", e);
			throw new RuntimeException("operator[incrByDouble] jedisCluster is error!");
		}
	}

	@Override
	public Long setnx(String key, Object value) {
		return setnx(key, value, MonitorExcepRedisPoolThread.getDEFAULT_EXPIRE_SECONDS());
	}

	@Override
	public Long setnx(String key, Object value, Long expireTime) {
		// Stays 0 on failure, which callers can't tell apart from "key already existed".
		Long result  = 0L;
		try{
			byte[] byte_key = SerializeUtil.serializeKey(key);
			byte[] storeValue = SerializeUtil.serialize(value);
			// SETNX returns 1 only when it stored the value. Expiry is set only in that case, so
			// an existing key keeps its TTL. The SETNX and the EXPIRE are two separate commands.
			result = cluster.setnx(byte_key, storeValue);
			if(result > 0L && expireTime > 0L){
				cluster.expire(byte_key, expireTime.intValue());
			}
			LOG.debug("[DEBUG]setnx:" + storeValue + ". result is " + result + ". expiretime is " + expireTime + ".setnx over!");
		}catch(Exception e){
			LOG.error("operator[setnx] jedisCluster is error!", e);
		}
		return result;
	}


	@Override
	public void append(String key, Object value) {
		try{
			byte[] byte_key = SerializeUtil.serializeKey(key);
			byte[] storeValue = SerializeUtil.serialize(value);
			// APPEND adds the serialized bytes after the existing value, creating the key if it is
			// missing. It returns the new length, which is printed.
			System.out.println(cluster.append(byte_key, storeValue));
			LOG.debug("[DEBUG]append:" + storeValue + ". append over!");
		}catch(Exception e){
			LOG.error("operator[append] jedisCluster is error!", e);
		}
	}

	@Override
	public List<Object> mget(String... keys) {
		Date start=new Date();
		List<Object> result = new ArrayList<Object>();
		try{
			// Calls get once per key, so keys may sit in different slots, at the cost of one round
			// trip each. The first failing get throws, and the partial results are dropped.
			// Passing no keys returns an empty list.
			for(String key : keys){
				result.add(get(key));
			}
		}catch(Exception e){
			LOG.error("operator[mget] jedisCluster is error!", e);
			throw new RuntimeException("operator[mget] jedisCluster is error!");
		}
		Date end=new Date();
		System.out.println("mget took："+(end.getTime()-start.getTime()));
		return result;
	}

}
