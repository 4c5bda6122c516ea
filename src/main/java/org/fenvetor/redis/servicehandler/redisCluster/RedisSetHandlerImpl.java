/*
 * Exposes Redis set commands on a cluster connection by forwarding every call to one
 * cluster-backed SetHandler created in the constructor. Each method catches any Throwable from
 * that handler, logs the key with the error message, and returns a fixed fallback instead of
 * rethrowing: nothing for the adds, null for sPop and sMembers, and -1 for sRem.
 */
package org.fenvetor.redis.servicehandler.redisCluster;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fenvetor.redis.redishandler.SetHandler;
import org.fenvetor.redis.redishandler.redisCluster.SetHandlerImpl;
import org.fenvetor.redis.servicehandler.RedisSetHandler;

import redis.clients.jedis.JedisCluster;

/**
 * @Title: RedisSetHandlerImpl.java
 * @Description: redis服务类-set型数据redis操作类
 */
public class RedisSetHandlerImpl implements RedisSetHandler
{
    private static Log LOG = LogFactory
            .getLog(RedisSetHandlerImpl.class);

    private JedisCluster jedisCluster;

    private SetHandler setHandler;

    /**
     * 构造函数：创建基于集群连接的setHandler类
     *
     * @param jedisCluster
     */
    public RedisSetHandlerImpl(JedisCluster jedisCluster)
    {
        this.jedisCluster = jedisCluster;
        // The delegate is built once and shared by every method, so all calls go through the same
        // cluster connection.
        setHandler = new SetHandlerImpl(this.jedisCluster);
    }

    /**
     * @param key
     * @param value
     * @see RedisSetHandler#sAdd(java.lang.String,
     * java.lang.Object)
     */
    @Override
    public void sAdd(String key, Object value)
    {
        try
        {
            setHandler.sAdd(key, value);
        }
        catch (Throwable e)
        {
            // Catching Throwable also swallows Errors. Only the message is logged, not the stack
            // trace, and the caller sees a normal return.
            LOG.error("sAdd key[" + key + "] is error," + "the errormsg is:"
                    + e.getMessage());
        }
    }

    /**
     * @param key
     * @param value
     * @param expireTime
     * @see org.fenvetor.redis.servicehandler.RedisSetHandler#sAdd_has_expire(java.lang.String,
     * java.lang.Object, int)
     */
    @Override
    public void sAdd_has_expire(String key, Object value, int expireTime)
    {
        try
        {
            // The int expiry is widened to long to select the delegate's expiring overload, and
            // its unit is whatever that overload uses.
            setHandler.sAdd(key, value, (long) expireTime);
        }
        catch (Throwable e)
        {
            LOG.error("sAdd key[" + key + "] is error," + "the errormsg is:"
                    + e.getMessage());
        }
    }

    /**
     * @param key
     * @return
     * @see RedisSetHandler#sPop(java.lang.String)
     */
    @Override
    public Object sPop(String key)
    {
        try
        {
            return setHandler.sPop(key);
        }
        catch (Throwable e)
        {
            LOG.error("sPop key[" + key + "] is error," + "the errormsg is:"
                    + e.getMessage());
            // On failure the caller receives null, so the result must be null-checked before use.
            return null;
        }
    }

    /**
     * @param key
     * @return
     * @see org.fenvetor.redis.servicehandler.RedisSetHandler#sMembers(java.lang.String)
     */
    @Override
    public Set<Object> sMembers(String key)
    {
        try
        {
            return setHandler.sMembers(key);
        }
        catch (Throwable e)
        {
            LOG.error("sMembers key[" + key + "] is error,"
                    + "the errormsg is:" + e.getMessage());
            return null;
        }
    }

    @Override
    public Long sRem(String key, Object... values)
    {
        try
        {
            // The varargs array is passed through unchanged, and the delegate's count of removed
            // members is returned.
            return setHandler.sRem(key, values);
        }
        catch (Throwable e)
        {
            LOG.error("sRem key[" + key + "] is error,"
                    + "the errormsg is:" + e.getMessage());
        }
        // Reached only after a caught failure; -1 keeps an error distinct from a count of zero
        // removed members.
        return -1L;
    }

}
