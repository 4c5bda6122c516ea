/*
 * Key-level operations for a Redis cluster: existence, expiry, deletion and value size, plus a key
 * scan and a flush that reach every node. Single-key methods serialize the key with
 * SerializeUtil.serializeKey and let JedisCluster route the command. keys and flushAll instead
 * take a connection from each node's JedisPool and close it in finally, which gives it back to
 * that pool. exists, persist and del rethrow errors as RuntimeException; expire, size and ttl log
 * them and return a fallback.
 */
package org.fenvetor.redis.redishandler.redisCluster;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fenvetor.redis.redishandler.KeyHandler;
import org.fenvetor.redis.servicemanager.MonitorExcepRedisPoolThread;
import org.fenvetor.redis.util.SerializeUtil;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;

public class KeyHandlerImpl implements KeyHandler {
    private static Log LOG = LogFactory.getLog(KeyHandlerImpl.class);
	
	private final JedisCluster cluster;
	public KeyHandlerImpl(JedisCluster cluster) {
		this.cluster = cluster;
	}

	/**
	 * 获取所有keys。
	 * 注意，这里会进行遍历所有redisCluster节点获取key，警慎使用。
	 * 如果redis-cluster中包含全量数据太大，数据量的话，可能会出问题，谨慎操作
	 * @param keyPattern
	 * @return
	 */
    @Override
    public Set<String> keys(String keyPattern) {
        LOG.debug("Start getting keys...");
        // A TreeSet returns the names sorted and merges duplicates when more than one node reports
        // the same key.
        TreeSet<String> keys = new TreeSet<>();
        // KEYS runs once on each node the client knows of. A node that fails is logged and
        // skipped, so the returned set can be partial.
        Map<String, JedisPool> clusterNodes = cluster.getClusterNodes();
        for (String k : clusterNodes.keySet()) {
            JedisPool jp = clusterNodes.get(k);
            Jedis connection = null;
            try {
                connection = jp.getResource();
                // Names come back as plain strings from KEYS, not through SerializeUtil.
                keys.addAll(connection.keys(keyPattern));
            } catch (Exception e) {
                LOG.error("Getting keys error: {}", e);
            } finally {
                if (connection != null) {
                    connection.close();
                }
            }
        }
        LOG.debug("Keys gotten!");
        return keys;
    }
    
    /**
     * 判断key是否已经存在
     * @param key
     * @return true 存在 false 不存在
     */
    @Override
    public Boolean exists(String key) {
        try {
            byte[] byteKey = SerializeUtil.serializeKey(key);
            // Any failure is rethrown as a RuntimeException carrying only the message text.
            return cluster.exists(byteKey);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }
    
    /**
     * 设置有效时间,如果不设置。则使用默认配置有效时间
     * @param key
     */
    @SuppressWarnings("deprecation")
    @Override
    public void expire(String key){
        // Uses the default expiry from MonitorExcepRedisPoolThread.
        expire(key, MonitorExcepRedisPoolThread.getDEFAULT_EXPIRE_SECONDS());
    }

    /**
     * 设置key的有效时间（秒）
     *
     * @param key
     * @param expireTime
     */
    @SuppressWarnings("deprecation")
    @Override
    public void expire(String key, Long expireTime) {
        try {
            byte[] byteKey = SerializeUtil.serializeKey(key);
            // The seconds are narrowed to int; a null expireTime fails here and is only logged.
            cluster.expire(byteKey, expireTime.intValue());
        } catch (Exception e) {
            LOG.error("operator[expire] jedisCluster is error!", e);
        }
    }
    
    /**
     * 移除给定key的生存时间
     * 
     * @param key
     */
    @Override
    public Long persist(String key) {
        try {
            byte[] byteKey = SerializeUtil.serializeKey(key);
            // Redis returns 1 when a TTL was removed and 0 when the key is missing or had none.
            return cluster.persist(byteKey);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    public Long size(String key) {
        try {
            byte[] byteKey = SerializeUtil.serializeKey(key);
            // The byte size of the stored value comes from SerializeUtil.size; an IOException
            // there, or any other error, yields 0.
            byte[] value = cluster.get(byteKey);

            long size = 0;
            try {
            	size = SerializeUtil.size(value);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return size;
        } catch (Exception e) {
            LOG.error("operator[ttl] jedisCluster is error!", e);
        }
        return 0L;
    }
    
    /**
     * 返回给定 key 的剩余生存时间
     * 出错时返回-1
     * @param key
     * @return
     */
    @Override
    public Long ttl(String key){
        try {
            byte[] byteKey = SerializeUtil.serializeKey(key);
            // Redis itself returns -1 for a key without a TTL and -2 for a missing key; this
            // method also returns -1 after an error.
            return cluster.ttl(byteKey);
        } catch (Exception e) {
            LOG.error("operator[ttl] jedisCluster is error!", e);
        }
        return -1L;
    }
    
    /**
     * 删除key
     * @param key
     * @return
     */
    @Override
    public int del(String key){
        try {
            byte[] byteKey = SerializeUtil.serializeKey(key);
            // DEL returns the number of keys removed, here 0 or 1.
            Long result = cluster.del(byteKey);
            return result.intValue();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 清空所有缓存。
     * 注意，这里会进行遍历所有redisCluster节点获取key，警慎使用。
     */
    @Override
    public void flushAll(){
        LOG.debug("Start flush all caches...");
        // FLUSHALL goes to each known node in turn and erases every database there. A node that
        // fails is logged and the loop moves on to the rest.
        Map<String, JedisPool> clusterNodes = cluster.getClusterNodes();
        for (String k : clusterNodes.keySet()) {
            JedisPool jp = clusterNodes.get(k);
            Jedis connection = null;
            try {
                connection = jp.getResource();
                connection.flushAll();
            } catch (Exception e) {
                LOG.error("Flush all caches: {}", e);
            } finally {
                if (connection != null) {
                    connection.close();
                }
            }
        }
        LOG.debug("End Flush all caches!");
    }
}
