/*
 * Reads and writes Redis hashes on a cluster through a shared JedisCluster, which routes each
 * command by its serialized key, so no connection is borrowed or returned here. Keys pass through
 * SerializeUtil.serializeKey while fields and values use SerializeUtil.serialize, so fields must
 * be encoded the same way on every read and write for lookups to match. A TTL covers a whole hash
 * key: hset restarts it after a write when given a positive expiry, and mehmset sets or clears it
 * per key. Failures are logged and turned into null, 0 or no action rather than thrown.
 */
package org.fenvetor.redis.redishandler.redisCluster;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fenvetor.redis.redishandler.HashHandler;
import org.fenvetor.redis.servicemanager.MonitorExcepRedisPoolThread;
import org.fenvetor.redis.util.SerializeUtil;

import redis.clients.jedis.JedisCluster;

public class HashHandlerImpl implements HashHandler {
    /**
     * Cluster client shared by all calls; it sends each command to the node that owns the key's
     * slot.
     */
    private final JedisCluster cluster;

    private Log LOG = LogFactory.getLog(getClass());
	public HashHandlerImpl(JedisCluster cluster) {
		this.cluster = cluster;
	}

    /**
     * 将哈希表key中的域field的值设为value
     * @param key 非null
     * @param field 非null
     * @param value
     */
    @Override
    public void hset(String key, String field,
            Object value){
        // Passes the default expiry from MonitorExcepRedisPoolThread; when that default is
        // positive, each write through this overload restarts the TTL of the whole hash.
        hset(key, field, value, MonitorExcepRedisPoolThread.getDEFAULT_EXPIRE_SECONDS());
    }
    
    /**
     *  将哈希表key中的域的值设为 有  过期时间的 值
     * @param key
     * @param field
     * @param value
     * @param expireTime
     */
    @SuppressWarnings("deprecation")
	@Override
    public void hset(String key, String field,Object value, Long expireTime){
        try {
            byte[] byteKey = SerializeUtil.serializeKey(key);
            // The field goes through serialize, not serializeKey, matching hget, hmget and hdel;
            // changing only one side makes existing fields unreachable.
            byte[] byteField = SerializeUtil.serialize(field);
            byte[] storeValue = SerializeUtil.serialize(value);
            LOG.debug("hset the value[" + value + "] in the key[" + key + "]");
            cluster.hset(byteKey, byteField, storeValue);
            
            //如果过期时间大于0，则重新设置过期时间
            if(expireTime > 0){
            	// HSET and EXPIRE are separate commands, and the TTL belongs to the whole hash, so
            	// writing any one field restarts it for all fields.
            	cluster.expire(byteKey,expireTime.intValue());	
            }
            
            LOG.debug("set:" + storeValue + ". set over!");
        } catch (Exception e) {
            LOG.error("operator[hset] jedisCluster is error!", e);
        }
    }

    @Override
    public Object hget(String key, String field) {
        try {
            byte[] byteKey = SerializeUtil.serializeKey(key);
            byte[] byteField = SerializeUtil.serialize(field);
            byte[] storeValue = cluster.hget(byteKey, byteField);
            // An absent field yields null bytes, which go to unSerialize unchanged; null is also
            // returned after a logged error.
            return SerializeUtil.unSerialize(storeValue);
        } catch (Exception e) {
            LOG.error("operator[hget] jedisCluster is error!", e);
        }
        return null;
    }
    
    @Override
    public Set<Object> hkeys(String key) {
        try {
            byte[] byteKey = SerializeUtil.serializeKey(key);
            Set<byte[]> storeValue = cluster.hkeys(byteKey);
            // Field names are deserialized because they were written with serialize.
            return SerializeUtil.unSerializeSet(storeValue);
        } catch (Exception e) {
            LOG.error("operator[hkeys] jedisCluster is error!", e);
        }
        return null;
    }

    @Override
    public List<Object> hmget(String key, String... fields) {
        try {
        	byte[] byteKey = SerializeUtil.serializeKey(key);
            byte[][] byteFields = SerializeUtil.serializes(fields);
            // Values line up with the order of fields, and Redis gives null entries for absent
            // fields.
            List<byte[]> storeValues = cluster.hmget(byteKey, byteFields);
            return SerializeUtil.unSerializeList(storeValues);
        } catch (Exception e) {
            LOG.error("operator[hmget] jedisCluster is error!", e);
        }
        return null;
    }
    
    /**
     * 以MAP的形式。获取某个哈希表的所有字段和值
     * @param pattern
     * @return
     */
    @Override
    public Map<String, Object> hgetAll(String pattern){
    	try {
    		// Despite its name, pattern is used as one exact key; no matching is done.
    		byte[] byteKey = SerializeUtil.serializeKey(pattern);
    		Map<byte[], byte[]> storeValue = cluster.hgetAll(byteKey);
            return SerializeUtil.unSerializeMap(storeValue);
        } catch (Exception e) {
            LOG.error("operator[hgetAll] jedis is error!", e);
        }
        return null;
    }
    
    /**
     * 删除哈希表key中的一个指定域，不存在的域将被忽略
     * @param key
     * @param field
     * @return 被成功移除的域的数量，不包括被忽略的域 
     */
    @Override
    public int hdel(String key, String field){
    	try {
    		byte[] byteKey = SerializeUtil.serializeKey(key);
    		byte[] byteField = SerializeUtil.serialize(field);
    		Long result = cluster.hdel(byteKey, byteField);
            // HDEL reports 1 when the field existed and 0 otherwise; any result not above 0, and
            // any error, map to 0.
            if (result <= 0L) {
            	return 0;
            }else{
            	return result.intValue();
            }
        } catch (Exception e) {
            LOG.error("operator[hdel] jedis is error!", e);
        }
        return 0;
    }
    
    /**
     * 将map内的 多个key对应的集合数据注入redis中。
     * @param keyfieldvalues：内包含需要注入的批量数据（key,hset[field,value]）
     */
    @Override
    public void mhmset(Map<String,Map<String,Object>> keyfieldvalues){
		 try {
		 	// Each key gets its own HMSET request. Keys whose field map is null or empty, or
		 	// serializes to null, are skipped, since HMSET needs at least one pair. An exception
		 	// ends the loop, so keys already written stay and later ones are not written; a null
		 	// outer map fails the same way.
		 	Iterator<String> it = keyfieldvalues.keySet().iterator();
		 	while(it.hasNext()){
		 		String key = it.next();
				Map<String,Object> fieldvalue = keyfieldvalues.get(key);
				byte[] byteKey= SerializeUtil.serializeKey(key);
				if(fieldvalue == null || fieldvalue.isEmpty())
					continue;
		            Map<byte[],byte[]> hash = SerializeUtil.serializeMap(fieldvalue);
		            if(hash == null)
		            	continue;
		            LOG.debug("[DEBUG:]hset the value["+hash.toString()+"] in the key[" + key + "]");
		            cluster.hmset(byteKey,hash);
		 	}
		 } catch (Exception e) {
		     LOG.error("operator[mhset] jedis is error!", e);
		 }
    }
    
    /**
     * 类似mhmset。 
     * 将map内的 多个key对应的 集合数据（HMap），注入redis中，并且可以同时同步设置，每个key的过期时间。
     * key的过期时间（秒）与 keyfieldvalues中的key值一致
     * @param keyfieldvalues 集合数据，类似mhmset,但内部数据类型为map<>
     * @param keyexpires 单位：秒
     */
    @SuppressWarnings("deprecation")
	@Override
	public void mehmset(Map<String,Map<String,Object>> keyfieldvalues, Map<String,Integer> keyexpires){
    	// Returns early only when a map is null or there is nothing to write. An empty keyexpires
    	// still lets the loop run, so each key written there is persisted.
    	if(keyfieldvalues == null || keyexpires == null || keyfieldvalues.isEmpty())
    		return;
		 try {
		 	Iterator<String> it = keyfieldvalues.keySet().iterator();
		 	while(it.hasNext()){
		 		String key = it.next();
				Map<String,Object> fieldvalue = keyfieldvalues.get(key);
				byte[] byteKey= SerializeUtil.serializeKey(key);
				if(fieldvalue == null || fieldvalue.isEmpty())
					continue;
		            Map<byte[],byte[]> hash = SerializeUtil.serializeMap(fieldvalue);
		            if(hash == null)
		            	continue;
		            LOG.debug("[DEBUG:]hset the value["+hash.toString()+"] in the key[" + key + "]");
		            cluster.hmset(byteKey,hash);
		            
		            // For example, with keyexpires {a=60}, hash a gets a 60 s TTL, hash b with no
		            // entry is persisted, and an entry a=0 would leave a's current TTL as it is.
		            Integer expire = keyexpires.get(key);
		            // A key given no expiry is persisted: Redis deletes a key given a negative TTL.
		            if(expire == null)
		            	cluster.persist(byteKey);
		            else{
		            	if(expire > 0)
		            		cluster.expire(byteKey,expire);
		            }
		 	}
		 } catch (Exception e) {
		     LOG.error("operator[mehmset] jedis is error!", e);
		 }
    }

}
