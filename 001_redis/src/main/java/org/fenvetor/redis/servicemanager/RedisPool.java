package org.fenvetor.redis.servicemanager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fenvetor.redis.domain.Redis_ServerDomain;
import org.fenvetor.redis.redishandler.HashHandler;
import org.fenvetor.redis.redishandler.KeyHandler;
import org.fenvetor.redis.redishandler.ListHandler;
import org.fenvetor.redis.redishandler.PubSubHandler;
import org.fenvetor.redis.redishandler.SetHandler;
import org.fenvetor.redis.redishandler.SortedSetHandler;
import org.fenvetor.redis.redishandler.StringHandler;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * <p>ClassName: RedisPool</p>
 * <p>Description: Redis连接池对象,主要用于DaCell客户端连接Redis</p>
 */
public class RedisPool {
    
    private Redis_ServerDomain redis_Server_instanceDomain;
    
    /**
     * Set only through setDead; while true, isDead() reports dead without probing.
     */
    private boolean isDead = false;
    
    private JedisPool jedisPool;
    
    private static Log LOG = LogFactory.getLog(RedisPool.class);
    
    /**
     * Decides whether setDead edits the read list or the writer list.
     */
    private boolean read_only = false;
    
    private KeyServerPools keyServerPools;
    
    private KeyHandler keyHandler;
    
    private StringHandler stringHandler;
    
    private HashHandler hashHandler;
    
    private ListHandler listHandler;
    
    private SetHandler setHandler;
    
    private PubSubHandler pubSubHandler;
    
    private SortedSetHandler sortedSetHandler;
    
    /**
     * Every attribute is read as a String and parsed, so a missing or non-numeric maxActive,
     * maxIdle, maxWait or minIdle throws NumberFormatException. With blocking off, a borrow from
     * an exhausted pool fails at once instead of waiting maxWait. testOnBorrow validates each
     * connection before it is handed out. The new pool is both stored in the field and returned.
     */
    public JedisPool createJedisPool(Redis_ServerDomain redis_Server_instance){
        JedisPoolConfig jpc = new JedisPoolConfig();
        
        jpc.setMaxTotal(Integer.valueOf((String) redis_Server_instance.getServerAttrMap().get("maxActive")));
		jpc.setMaxIdle(Integer.valueOf((String) redis_Server_instance.getServerAttrMap().get("maxIdle")));
		jpc.setMaxWaitMillis(Long.valueOf((String) redis_Server_instance.getServerAttrMap().get("maxWait")));
		jpc.setTestOnBorrow(true);
		jpc.setMinIdle(Integer.valueOf((String) redis_Server_instance.getServerAttrMap().get("minIdle")));
		jpc.setBlockWhenExhausted(false);
		
		jedisPool = new JedisPool(jpc,redis_Server_instance.getHost(), redis_Server_instance.getPort());
		
        return jedisPool;
    }
    
    /**
     * Each handler is given this pool as its owner.
     */
    public void initRedisHandler(){
        keyHandler = new KeyHandler(this);
        stringHandler = new StringHandler(this);
        hashHandler = new HashHandler(this);
        listHandler = new ListHandler(this);
        setHandler = new SetHandler(this);
        pubSubHandler = new PubSubHandler(this);
        sortedSetHandler = new SortedSetHandler(this);
    }
    
    /**
     * Returns null instead of throwing when no connection can be had, which includes an exhausted
     * pool, so callers must check for null. Each failure hands this pool to RedisManager as
     * unusable.
     */
    public Jedis getResource(){
        Jedis jedis = null;
        
        try{
            jedis = jedisPool.getResource();
        }catch(Exception e){
            LOG.error(getExceptionMsg(e.getMessage()),e);
            
            // 创建连接失败异常，那么就添加到不可用线程池中
            RedisManager.getInstance().add2ExceptionPool(this);
        }
        
        return jedis;
    }
    
    public boolean returnResource(Jedis jedis){
        // Always reports true; the result says nothing about the outcome of the return.
        jedisPool.returnResource(jedis);
        
        return true;
    }
    
    @SuppressWarnings("deprecation")
	public boolean returnBrokenResource(Jedis jedis){
    	jedisPool.returnBrokenResource(jedis);
        
        return true;
    }
    
    /**
     * <p>Description: 测试链接</p><BR>
     */
    public boolean testConnection(){
        Jedis jedis = null;
        
        for(int i = 0;i < MonitorExcepRedisPoolThread.getTEST_CONNECTION_COUNT();i++){
            jedis = this.getResource();
            
            // 判断是否为空值
            if(jedis != null){
                this.returnResource(jedis);
                return true;
            }
        }
        
        return false;
    }
    
    public void distoryPool(){
        try{
            // The field is cleared only when destroy succeeds; on a RuntimeException the old
            // reference stays.
            jedisPool.destroy();
            jedisPool = null;
        }catch(RuntimeException e){
            LOG.error(getExceptionMsg(e.getMessage()),e);
        }
    }
    
    /**
     * For example "timeout" becomes "\n\ntimeout", and a null message becomes "\n\nnull".
     */
    public String getExceptionMsg(String realExceptionMsg){
        StringBuffer errorMsg = new StringBuffer();
        
        errorMsg.append("\n");
        errorMsg.append("\n");
        errorMsg.append(realExceptionMsg);
        
        return errorMsg.toString();
    }
    
    /**
     * Once the flag is set, true is returned without any probe. Otherwise one connection is
     * borrowed as a probe. A null borrow or any exception reports dead, and the borrow itself may
     * hand this pool to RedisManager's exception pool.
     */
    public boolean isDead(){
        if(!isDead){
            try{
                Jedis jedis = this.getResource();
                if(jedis == null){
                    return true;
                }
                
                this.returnResource(jedis);
            }catch(Exception e){
                return true;
            }
            
            return false;
        }
        return true;
    }

    /**
     * Marking a pool live re-adds it to the read or write list of its KeyServerPools, chosen by
     * read_only. This happens only when no pool with the same server name is already listed. In
     * that case the old JedisPool is destroyed and a fresh one is built from the same domain
     * before the add, so connections from before the outage are not reused. Marking it dead only
     * removes this object from the matching list.
     */
    @SuppressWarnings("deprecation")
	public void setDead(boolean isDead) {
        this.isDead = isDead;
        
        if(!isDead){ // 修改为有效
            // 判断是否是只读模式
            if(this.isRead_only()){
                List<RedisPool> readPoolList = this.getKeyServerPools().getReadPools();
                
                boolean flag = false;
                for(RedisPool pool : readPoolList){
                    if(this.getRedis_Server_instanceDomain().getName().equals(pool.getRedis_Server_instanceDomain().getName())){
                        flag = true;
                        break;
                    }
                }
                
                if(!flag){
                    // 先将之前的连接全部销毁，在进行重新创建连接
                    this.getJedisPool().destroy();
                    this.setJedisPool(this.createJedisPool(this.getRedis_Server_instanceDomain()));
                    readPoolList.add(this);
                }
            }else{
                List<RedisPool> writePoolList = this.getKeyServerPools().getWriterPools();
                
                boolean flag = false;
                for(RedisPool pool : writePoolList){
                    if(this.getRedis_Server_instanceDomain().getName().equals(pool.getRedis_Server_instanceDomain().getName())){
                        flag = true;
                        break;
                    }
                }
                if(!flag){
                    // 先将之前的连接全部销毁，在进行重新创建连接
                    this.getJedisPool().destroy();
                    this.setJedisPool(this.createJedisPool(this.getRedis_Server_instanceDomain()));
                    writePoolList.add(this);
                }
            }
        }else{ // 修改为无效
            // 判断是否是只读模式
            if(this.isRead_only()){
                // 首先从可用的线程池从获取移除
                List<RedisPool> readPoolList = this.getKeyServerPools().getReadPools();
                readPoolList.remove(this);
            }else{
                // 首先从可用的线程池从获取移除
                List<RedisPool> writePoolList = this.getKeyServerPools().getWriterPools();
                writePoolList.remove(this);
            }
        }
    }

    public Redis_ServerDomain getRedis_Server_instanceDomain() {
        return redis_Server_instanceDomain;
    }

    public void setRedis_Server_instanceDomain(
            Redis_ServerDomain redis_Server_instanceDomain) {
        this.redis_Server_instanceDomain = redis_Server_instanceDomain;
    }

    public KeyHandler getKeyHandler() {
        return keyHandler;
    }

    public void setKeyHandler(KeyHandler keyHandler) {
        this.keyHandler = keyHandler;
    }

    public PubSubHandler getPubSubHandler() {
        return pubSubHandler;
    }

    public void setPubSubHandler(PubSubHandler pubSubHandler) {
        this.pubSubHandler = pubSubHandler;
    }

    public ListHandler getListHandler() {
        return listHandler;
    }

    public void setListHandler(ListHandler listHandler) {
        this.listHandler = listHandler;
    }

    public StringHandler getStringHandler() {
        return stringHandler;
    }

    public void setStringHandler(StringHandler stringHandler) {
        this.stringHandler = stringHandler;
    }

    public HashHandler getHashHandler() {
        return hashHandler;
    }

    public void setHashHandler(HashHandler hashHandler) {
        this.hashHandler = hashHandler;
    }

    public SetHandler getSetHandler() {
        return setHandler;
    }

    public void setSetHandler(SetHandler setHandler) {
        this.setHandler = setHandler;
    }

    public SortedSetHandler getSortedSetHandler() {
        return sortedSetHandler;
    }

    public void setSortedSetHandler(SortedSetHandler sortedSetHandler) {
        this.sortedSetHandler = sortedSetHandler;
    }

    public JedisPool getJedisPool() {
        return jedisPool;
    }

    public void setJedisPool(JedisPool jedisPool) {
        this.jedisPool = jedisPool;
    }

    public boolean isRead_only() {
        return read_only;
    }

    public void setRead_only(boolean read_only) {
        this.read_only = read_only;
    }

    public KeyServerPools getKeyServerPools() {
        return keyServerPools;
    }

    public void setKeyServerPools(KeyServerPools keyServerPools) {
        this.keyServerPools = keyServerPools;
    }
}
