/*
 * Adapts Redis set commands to a JedisCluster. Keys and members are serialized with SerializeUtil
 * before each call, and replies are unserialized. Every method logs any Exception and returns null
 * or nothing instead of throwing. The short sAdd applies the configured default expiry.
 */
package org.fenvetor.redis.redishandler.redisCluster;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fenvetor.redis.redishandler.SetHandler;
import org.fenvetor.redis.servicemanager.MonitorExcepRedisPoolThread;
import org.fenvetor.redis.util.SerializeUtil;

import redis.clients.jedis.JedisCluster;

public class SetHandlerImpl implements SetHandler {
	private final JedisCluster cluster;
	private Log LOG = LogFactory.getLog(StringHandlerImpl.class);

	public SetHandlerImpl(JedisCluster cluster){
		this.cluster = cluster;
	}
	
	@Override
	public void sAdd(String key, Object value) {
		// Passes the configured default expiry, so each add refreshes the set's TTL whenever that
		// default is positive.
		sAdd(key, value, MonitorExcepRedisPoolThread.getDEFAULT_EXPIRE_SECONDS());
	}

	@Override
	public void sAdd(String key, Object value, Long expireTime) {
		try{
			byte[] byteKey = SerializeUtil.serializeKey(key);
			byte[] storeValue = SerializeUtil.serialize(value);
			// Both branches send SADD. The positive branch follows it with EXPIRE on the whole
			// set, which restarts the TTL for every member, not just the new one.
			if(expireTime > 0L){
				cluster.sadd(byteKey, storeValue);
				cluster.expire(byteKey, expireTime.intValue());
			}else{
				cluster.sadd(byteKey, storeValue);
			}
		}catch(Exception e){
			LOG.error("operator[sAdd] jedis is error!", e);
		}
	}

	@Override
	public Object sPop(String key) {
		try{
			byte[] byteKey = SerializeUtil.serializeKey(key);
			// SPOP removes and returns a random member, and replies null when the set is empty or
			// missing.
			byte[] value = cluster.spop(byteKey);
			return SerializeUtil.unSerialize(value);
		}catch(Exception e){
			LOG.error("operator[sPop] jedis is error!", e);
			return null;
		}
	}

	@Override
	public Set<Object> sMembers(String key) {
		try{
			byte[] byteKey = SerializeUtil.serializeKey(key);
			Set<byte[]> set = cluster.smembers(byteKey);
			// Membership is decided by Redis on the serialized bytes, so equal objects count as
			// one member only if they serialize identically.
			return SerializeUtil.unSerializeSet(set);
		}catch(Exception e){
			LOG.error("operator[sMembers] jedisluster is error!", e);
			return null;
		}
		
	}

	@Override
	public Long sRem(String key, Object... values) {
		try{
			byte[] byteKey = SerializeUtil.serializeKey(key);
			// All members are sent in a single SREM. It returns how many were actually removed;
			// members not in the set are not counted. A failure returns null rather than 0.
			byte[][] storevalues = SerializeUtil.serializes(values);
			return cluster.srem(byteKey, storevalues);
		}catch(Exception e){
			LOG.error("operator[sRem] jedis is error!", e);
			return null;
		}
	}

}
