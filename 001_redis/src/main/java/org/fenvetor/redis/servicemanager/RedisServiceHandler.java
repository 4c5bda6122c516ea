package org.fenvetor.redis.servicemanager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.fenvetor.redis.cfg.RpcXmlConfigure;
import org.fenvetor.redis.servicehandler.RedisHashHandler;
import org.fenvetor.redis.servicehandler.RedisKeyHandler;
import org.fenvetor.redis.servicehandler.RedisListHandler;
import org.fenvetor.redis.servicehandler.RedisSetHandler;
import org.fenvetor.redis.servicehandler.RedisSortedSetHandler;
import org.fenvetor.redis.servicehandler.RedisStringHandler;

/**
 * <p>ClassName: RedisServiceHandler</p>
 */
public class RedisServiceHandler {
    
    /**
     * Assigned only by initRedisService and cleared only by destroryRedisHandler.
     */
    private static RedisServiceHandler redisServiceHandler = null;
    
    private static RedisServerPools redisServerPools;
    
    private static RedisManager redisManager;
    
    private RedisKeyHandler redisKeyHandler;
    
    private RedisStringHandler redisStringHandler;
    
    private RedisHashHandler redisHashHandler;
    
    private RedisListHandler redisListHandler;
    
    private RedisSetHandler redisSetHandler;
    
    private RedisSortedSetHandler redisSortedSetHandler;
    
    /**
     * The arguments go into static fields, so they are shared by every instance and outlive
     * destroryRedisHandler.
     */
    private RedisServiceHandler(RedisServerPools redisServerPools,RedisManager redisManager){
        RedisServiceHandler.redisServerPools = redisServerPools;
        RedisServiceHandler.redisManager = redisManager;
    }
    
    /**
     * Only the first call creates the instance. Later calls return the existing one and ignore
     * their arguments, so different pools or a different manager passed later have no effect.
     */
    public static RedisServiceHandler initRedisService(RedisServerPools redisServerPools,RedisManager redisManager){
        if(redisServiceHandler == null){
            redisServiceHandler = new RedisServiceHandler(redisServerPools,redisManager);
        }
        return redisServiceHandler;
    }
    
    /**
     * Must run after initRedisService and before any operation method. Every operation delegates
     * to a handler field that stays null until this runs. All six handlers are built from the
     * static pools and manager, and calling this again replaces them all.
     */
    public void initRedisServiceHandler(){
         redisKeyHandler = new RedisKeyHandler(redisServerPools,redisManager);
         redisStringHandler = new RedisStringHandler(redisServerPools,redisManager);
         redisHashHandler = new RedisHashHandler(redisServerPools,redisManager);
         redisListHandler = new RedisListHandler(redisServerPools,redisManager);
         redisSetHandler = new RedisSetHandler(redisServerPools,redisManager);
         redisSortedSetHandler = new RedisSortedSetHandler(redisServerPools,redisManager);
    }
    
    /**
     * Returns the singleton exactly as initRedisService left it, since this method never assigns
     * it. When no instance exists yet, it only asks RedisManager to add the configured key set to
     * its pools. Callers therefore still get null until initRedisService has run.
     */
    public static RedisServiceHandler getInstance(){
        // This local shadows the static field, so the static redisManager is not changed here.
        RedisManager redisManager = null;
        
        if(redisServiceHandler == null){
            redisManager = RedisManager.getInstance();
            redisManager.addCache2Pool(RpcXmlConfigure.getRedis_KeySet());
        }
        
        return redisServiceHandler;
    }
    
    @Deprecated
    public static void destroryRedisHandler(){
        // Only the singleton reference is cleared. The static pools, the manager and the handlers
        // held by the old instance remain. The next initRedisService call builds a new instance
        // and overwrites the statics.
        redisServiceHandler = null;
    }
    
    /**
     * 清空所有key
     */
    public void flushAll(){
        redisKeyHandler.flushAll();
    }
    
    /**
     * 模糊匹配key key表达式 *表示多个 ？表示一个
     * @param keyPattern  
     * @return
     */
    public Set<String> keys(String keyPattern) {
        return redisKeyHandler.keys(keyPattern);
    }
    
    
    /**
     * <p>Description: 判断是否存在</p><BR>
     * @param key
     * @return   
     */
    public Boolean exists(String key){
        return redisKeyHandler.exists(key);
    }
    
    /**
     * 设置过期时间
     * @param key
     * @param expireTime
     */
    public void expire(String key, int expireTime) {
        redisKeyHandler.expire(key,expireTime);
    }

    /**
     * 去掉过期时间
     * @param key
     */
    public Long persist(String key) {
        return redisKeyHandler.persist(key);
    }

    /**
     * 查询ttl
     * @param key
     * @return
     */
    public Long ttl(String key) {
        return redisKeyHandler.ttl(key);
    }

    /**
     * 删除key
     * @param key
     */
    public int del(String key) {
        return redisKeyHandler.del(key);
    }
    
    /**
     * 批量删除key
     * @param key
     */
    public int deleteMatchKey(String key){
        return redisKeyHandler.deleteMatchKey(key);
    }
    
    /*-------------------------------------String操作-----------------------------------*/
    
    public List<Object> mget(String ...keys){
        // Keys arrive as varargs; a call with no keys hands the handler an empty array.
        return redisStringHandler.mget(keys);
    }
    
    public void set_has_expire(String key,Object value,int expireTime){
        redisStringHandler.set_has_expire(key,value,expireTime);
    }
    
    /**
     * set 操作
     * @param key
     * @param value
     */
    public void set(String key, Object value) {
        redisStringHandler.set(key,value);
    }
    
    /**
     * setnx 操作
     * @param key
     * @param value
     * @return
     */
    public Long setnx(String key, Object value) {
        return redisStringHandler.setnx(key,value);
    }

    /**
     * append 操作
     * @param key
     * @param value
     */
    public void append(String key, Object value) {
        redisStringHandler.append(key,value);
    }
    
    /**
     * get 操作
     * @param key
     * @return
     */
    public Object get(String key) {
        return redisStringHandler.get(key);
    }

    /**
     * getSet 操作
     * @param key
     * @return
     */
    public Object getSet(String key,Object value) {
        return redisStringHandler.getSet(key,value);
    }
    
    /**
     * 查询key匹配的value
     * @param keyPattern
     * @return
     */
    public List<Object> query(String keyPattern) {
        // Uses one keys call plus one get per match, so three matching keys cost four handler
        // calls. Values follow the iteration order of the returned key set.
        Set<String> keys = keys(keyPattern);
        // A null key set and an empty one both end in null rather than an empty list.
        if(keys != null && keys.size() >= 1){
            List<Object> list = new ArrayList<Object>();
            Object object = null;
            for(String key : keys){
                // Goes through this.get, so each value passes through the string handler exactly
                // as a direct get would.
                object = this.get(key);
                list.add(object);
            }
            return list;
        }
        return null;
    }
    
    /*-------------------------------------String操作-----------------------------------*/
    
    /*-------------------------------------Hash操作-----------------------------------*/
    
    /**
     * hash set 操作
     * @param key
     * @param field
     * @param value
     */
    public void hset(String key, String field, Object value) {
        redisHashHandler.hset(key,field,value);
    }
    
    /**
     * hash get 操作
     * @param key
     * @param field
     * @return
     */
    public Object hget(String key, String field) {
        return redisHashHandler.hget(key,field);
    }
    
    /**
     * 获取hash里面所有的key
     * @param key
     * @return
     */
    public Set<Object> hkeys(String key) {
        return redisHashHandler.hkeys(key);
    }
    
    /**
     * 批量查询
     * @param key
     * @param fields
     * @return
     */
    public List<Object> hmget(String key, String... fields) {
        return redisHashHandler.hmget(key,fields);
    }
    
    /**
     * 获取所有hash
     * @param key
     * @return
     */
    public Map<String, Object> hgetAll(String key) {
        return redisHashHandler.hgetAll(key);
    }
    
    /**
     * 删除hset
     * @param key
     * @param fields
     * @return
     */
    public int hdel(String key,String fields){
        return redisHashHandler.hdel(key,fields);
    }
    
    public void hset_has_expire(String key, String field, Object value,int expireTime){
        redisHashHandler.hset_has_expire(key,field,value,expireTime);
    }
    
    /**
     * The outer map is keyed by hash key and the inner map by field.
     */
    public void mhmset(Map<String, Map<String, Object>> keyfieldvalues){
        redisHashHandler.mhmset(keyfieldvalues);
    }
    
    /**
     * Same shape as mhmset, plus a map from hash key to its expire value.
     */
    public void mehmset(Map<String, Map<String, Object>> keyfieldvalues,Map<String,Integer> keyexpires){
        redisHashHandler.mehmset(keyfieldvalues,keyexpires);
    }
    
    /*-------------------------------------Hash操作-----------------------------------*/
    
    /*-------------------------------------集合操作-----------------------------------*/
    
    /**
     * 添加集合
     * @param key
     */
    public void sAdd(String key, Object value) {
        redisSetHandler.sAdd(key,value);
    }
    
    /**
     * 添加集合
     * @param key
     */
    public void sAdd_has_expire(String key, Object value,int expireTime) {
        redisSetHandler.sAdd_has_expire(key,value,expireTime);
    }
    
    /**
     * 弹出 sPop
     * @param key
     */
    public Object sPop(String key) {
        return redisSetHandler.sPop(key);
    }
    
    /**
     * 查询s集合map
     * @param key
     * @return
     */
    @SuppressWarnings("unchecked")
    public Set<Object> sMembers(String key) {
        return redisSetHandler.sMembers(key);
    }

    /**
     * 移出集合中的成员
     * @param key
     * @return
     */
    public Long sRem(String key,Object... values) {
        return redisSetHandler.sRem(key,values);
    }
    
    /*-------------------------------------集合操作-----------------------------------*/
    
    /*-------------------------------------List列表操作-----------------------------------*/
    
    /**
     * lpush 操作
     * @param key
     * @param value
     */
    public void lpush(String key, Object value) {
        redisListHandler.lpush(key,value);
    }
    
    /**
     * lpush 操作
     * @param key
     * @param value
     */
    public void lpush_has_expire(String key, Object value,int expireTime) {
        redisListHandler.lpush_has_expire(key,value,expireTime);
    }

    /**
     * rpush 操作
     * @param key
     * @param value
     */
    public void rpush(String key, Object value) {
        redisListHandler.rpush(key,value);
    }
    
    /**
     * rpush 操作
     * @param key
     * @param value
     */
    public void rpush_has_expire(String key, Object value,int expireTime) {
        redisListHandler.rpush_has_expire(key,value,expireTime);
    }
    
    /**
     * 移除并获取列表中的第一个元素
     * @param key
     * @return
     */
    public Object lpop(String key) {
        return redisListHandler.lpop(key);
    }
    
    /**
     * 移除并获取列表中的最后一个元素
     * @param key
     * @return
     */
    public Object rpop(String key) {
        return redisListHandler.rpop(key);
    }
    
    /**
     * 获取列表长度
     * @param key
     * @return
     */
    public Long lLength(String key) {
        return redisListHandler.lLength(key);
    }
    
    /**
     * 移除list中的一个元素
     * @param key
     * @param value
     * @return
     */
    public Long lRemove(String key,String value) {
        return redisListHandler.lRemove(key,value);
    }
    
    /**
     * 通过索引设置列表元素的值
     * @param key,index,value
     */
    public void lset(String key,int index,Object value) {
        redisListHandler.lset(key,index,value);
    }
    
    /**
     * 获取整个List中的元素
     * @param key
     * @return
     */
    public List<Object> lget(String key) {
        return redisListHandler.lget(key);
    }
    
    /**
     * 通过索引获取列表中的元素
     * @param key
     * @param index
     * @return
     */
    public Object lindex(String key,int index) {
        return redisListHandler.lindex(key,index);
    }
    
    /**
     * 获取列表指定范围内的元素
     * @param key
     * @param start 从0开始
     * @param end -1表示到结尾
     * @return
     */
    public List<Object> lRange(String key,int start,int end) {
        return redisListHandler.lRange(key,start,end);
    }
    
    /**
     * 移除并获取列表中的第一个元素（如果列表没有元素会阻塞列表直到等待超时或发现可弹出元素为止）
     * @param key
     * @return
     */
    @SuppressWarnings("unchecked")
    public boolean blpop(String key) {
        return redisListHandler.blpop(key);
    }
    
    /**
     * 移除并获取列表中的最后一个元素（如果列表没有元素会阻塞列表直到等待超时或发现可弹出元素为止）
     * @param key
     * @return
     */
    @SuppressWarnings("unchecked")
    public boolean brpop(String key) {
        return redisListHandler.brpop(key);
    }
    
    /*-------------------------------------List列表操作-----------------------------------*/

    public RedisKeyHandler getRedisKeyHandler() {
        return redisKeyHandler;
    }

    public void setRedisKeyHandler(RedisKeyHandler redisKeyHandler) {
        this.redisKeyHandler = redisKeyHandler;
    }

    public RedisStringHandler getRedisStringHandler() {
        return redisStringHandler;
    }

    public void setRedisStringHandler(RedisStringHandler redisStringHandler) {
        this.redisStringHandler = redisStringHandler;
    }

    public RedisHashHandler getRedisHashHandler() {
        return redisHashHandler;
    }

    public void setRedisHashHandler(RedisHashHandler redisHashHandler) {
        this.redisHashHandler = redisHashHandler;
    }

    public RedisListHandler getRedisListHandler() {
        return redisListHandler;
    }

    public void setRedisListHandler(RedisListHandler redisListHandler) {
        this.redisListHandler = redisListHandler;
    }

    public RedisSetHandler getRedisSetHandler() {
        return redisSetHandler;
    }

    public void setRedisSetHandler(RedisSetHandler redisSetHandler) {
        this.redisSetHandler = redisSetHandler;
    }

    public RedisSortedSetHandler getRedisSortedSetHandler() {
        return redisSortedSetHandler;
    }

    public void setRedisSortedSetHandler(RedisSortedSetHandler redisSortedSetHandler) {
        this.redisSortedSetHandler = redisSortedSetHandler;
    }
}
