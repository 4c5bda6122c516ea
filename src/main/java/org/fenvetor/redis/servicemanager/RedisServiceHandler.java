package org.fenvetor.redis.servicemanager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fenvetor.redis.cfg.RpcXmlConfigure;
import org.fenvetor.redis.servicehandler.RedisHashHandler;
import org.fenvetor.redis.servicehandler.RedisKeyHandler;
import org.fenvetor.redis.servicehandler.RedisListHandler;
import org.fenvetor.redis.servicehandler.RedisSetHandler;
import org.fenvetor.redis.servicehandler.RedisSortedSetHandler;
import org.fenvetor.redis.servicehandler.RedisStringHandler;
import org.fenvetor.redis.servicehandler.redis.RedisHashHandlerImpl;
import org.fenvetor.redis.servicehandler.redis.RedisKeyHandlerImpl;
import org.fenvetor.redis.servicehandler.redis.RedisListHandlerImpl;
import org.fenvetor.redis.servicehandler.redis.RedisSetHandlerImpl;
import org.fenvetor.redis.servicehandler.redis.RedisStringHandlerImpl;

import redis.clients.jedis.JedisCluster;

/**
 * Facade over the key, string, hash, list and set handlers. Usage order is initRedisService, then
 * exactly one of initRedisServiceHandler or initRedisClusterServiceHandler. Until one of those
 * runs, every handler field is null and each delegating method throws NullPointerException.
 */
public class RedisServiceHandler {

	private static Log LOG = LogFactory.getLog(RedisServiceHandler.class);

	/**
	 * Single shared instance. It is set only by initRedisService and cleared only by
	 * destroryRedisHandler.
	 */
	private static RedisServiceHandler redisServiceHandler = null;

	private static RedisServerPools redisServerPools;

	private static RedisManager redisManager;

	private static JedisCluster jedisCluster;

	/**
	 * Store process instance object
	 */
	private RedisKeyHandler redisKeyHandler;

	private RedisStringHandler redisStringHandler;

	private RedisHashHandler redisHashHandler;

	private RedisListHandler redisListHandler;

	private RedisSetHandler redisSetHandler;

	private RedisSortedSetHandler redisSortedSetHandler;

	/**
	 * The constructor writes static fields, not instance fields. Whichever overload ran decides
	 * whether redisServerPools or jedisCluster holds a value; the other keeps its earlier value,
	 * which may be null.
	 */
	private RedisServiceHandler(RedisServerPools redisServerPools, RedisManager redisManager) {
		RedisServiceHandler.redisServerPools = redisServerPools;
		RedisServiceHandler.redisManager = redisManager;
	}

	private RedisServiceHandler(JedisCluster jedisCluster, RedisManager redisManager) {
		RedisServiceHandler.jedisCluster = jedisCluster;
		RedisServiceHandler.redisManager = redisManager;
	}

	/**
	 * Only the first call builds the instance. Later calls return the existing one and ignore
	 * their arguments, even arguments of the other overload.
	 */
	public static RedisServiceHandler initRedisService(RedisServerPools redisServerPools, RedisManager redisManager) {
		if (redisServiceHandler == null) {
			redisServiceHandler = new RedisServiceHandler(redisServerPools, redisManager);
		}
		return redisServiceHandler;
	}

	/**
	 * Same first-call-wins rule as the pool overload. Once an instance exists, a cluster passed
	 * here is never stored.
	 */
	public static RedisServiceHandler initRedisService(JedisCluster jedisCluster, RedisManager redisManager) {
		if (redisServiceHandler == null) {
			redisServiceHandler = new RedisServiceHandler(jedisCluster, redisManager);
		}
		return redisServiceHandler;
	}

	/**
	 * Builds the handlers from the static pools and manager. Use this only after the pool overload
	 * of initRedisService; otherwise redisServerPools may be null when passed in.
	 */
	public void initRedisServiceHandler() {
		redisKeyHandler = new RedisKeyHandlerImpl(redisServerPools, redisManager);
		redisStringHandler = new RedisStringHandlerImpl(redisServerPools, redisManager);
		redisHashHandler = new RedisHashHandlerImpl(redisServerPools, redisManager);
		redisListHandler = new RedisListHandlerImpl(redisServerPools, redisManager);
		redisSetHandler = new RedisSetHandlerImpl(redisServerPools, redisManager);
		redisSortedSetHandler = new RedisSortedSetHandler(redisServerPools, redisManager);
	}

	/**
	 * Builds the handlers from the static cluster only. redisManager is stored but not passed to
	 * these handlers.
	 */
	public void initRedisClusterServiceHandler() {
		redisKeyHandler = new org.fenvetor.redis.servicehandler.redisCluster.RedisKeyHandlerImpl(jedisCluster);
		redisStringHandler = new org.fenvetor.redis.servicehandler.redisCluster.RedisStringHandlerImpl(jedisCluster);
		redisHashHandler = new org.fenvetor.redis.servicehandler.redisCluster.RedisHashHandlerImpl(jedisCluster);
		redisListHandler = new org.fenvetor.redis.servicehandler.redisCluster.RedisListHandlerImpl(jedisCluster);
		redisSetHandler = new org.fenvetor.redis.servicehandler.redisCluster.RedisSetHandlerImpl(jedisCluster);
	}

	/**
	 * This method never assigns redisServiceHandler itself. The value returned is whatever the
	 * field holds after addCache2Pool runs, so it can still be null.
	 */
	public static synchronized RedisServiceHandler getInstance() {
		if (redisServiceHandler == null) {
			RedisManager redisManager = RedisManager.getInstance();
			redisManager.addCache2Pool(RpcXmlConfigure.getRedis_KeySet());
		}
		return redisServiceHandler;
	}

	@Deprecated
	public static void destroryRedisHandler() {
		// Only the reference is cleared. The static pools, cluster and manager keep their values,
		// and the next initRedisService call builds a new instance from its own arguments.
		redisServiceHandler = null;
	}


	/**
	 * 清空gateWay，慎用
	 */
	public void flushAll() {
		redisKeyHandler.flushAll();
	}

	/**
	 * * 查询所有符合给定模式 pattern的 key 。
	 *  KEYS * 匹配数据库中所有 key 。
	 *  KEYS h?llo 匹配 hello ， hallo 和 hxllo 等。
	 *  KEYS h*llo 匹配 hllo 和 heeeeello 等。
	 *  KEYS h[ae]llo 匹配 hello 和 hallo ，但不匹配 hillo
	 * @param keyPattern 查询key的规则,
	 * @exampler key*
	 * 特殊符号用\隔开
	 * keys* 匹配数据库中所有 key 。
	 * keys?llo匹配 hello ， hallo 和 hxllo 等。
	 * keys*llo 匹配 hllo 和 heeeeello 等。
	 * keysh[ae]llo 匹配 hello 和 hallo ，但不匹配 hillo
	 * keysh[^e]llo匹配 hallo, hbllo, ... 但不匹配 hello
	 * keysh[a-b]llo匹配 hallo 和 hbllo
	 * keyshello(?!1)只匹配 hello, hello2, and so on，不匹配 hello1
	 * keyshello(?=1)只匹配 hello1
	 * keysh(abc|efg)llo
	 * keyshello\(a\)借助反斜杠 "\" 对特殊符号"(a)"进行转义
	 * @return
	 * Set
	 */
	public Set<String> keys(String keyPattern) {
		return redisKeyHandler.keys(keyPattern);
	}

	/**
	 * Determine if a key exists：判断某个键是否存在。
	 * @param key
	 * @return
	 */
	public Boolean exists(String key) {
		return redisKeyHandler.exists(key);
	}

	/**
	 * 给定 key 设置有效期
	 * Set a key's time to live in seconds：设置某个键的存活时间
	 * @param key
	 * @param second
	 */
	public void expire(String key, int second) {
		// When the gateway flag is off, the expiry is silently skipped and the key keeps its
		// current lifetime.
		if(!RedisManager.redisGateWay){
			return;
		}
		redisKeyHandler.expire(key, second);
	}

	/**
	 * 移除 key 的过期时间，key 将持久保持。
	 * @param key
	 * @return
	 */
	public Long persist(String key){
		return redisKeyHandler.persist(key);
	}

	/**
	 * 获取key剩余有效期
	 * @param key
	 * @return 0或者正整数
	 */
	public Long ttl(String key){
		return redisKeyHandler.ttl(key);
	}

	/** ============对key（String）的操作:begin================ */

	/**
	 * Delete a key
	 *
	 * @param key
	 * @return
	 */
	public int del(String key) {
		// When the gateway flag is off, this returns 0, the same value as deleting a key that does
		// not exist.
		if(!RedisManager.redisGateWay){
			return 0;
		}
		return redisKeyHandler.del(key);
	}

	/**
	 * 删除模糊匹配的key
	 * @param key
	 * @return
	 */
	public int deleteMatchKey(String key) {
		return redisKeyHandler.deleteMatchKey(key);
	}


	/**
	 * MGET key1 key2 ... keyN
	 * 返回一个或多个给定 key 的值。多个用空格格开,
	 * Get the value of all the specified keys. If one or more keys dont exist
	 * or is not of type String, a nil value is returned instead of the value of
	 * the specified key
	 *
	 * @param keys
	 * @return
	 */
	public List<Object> mget(String... keys) {
		return redisStringHandler.mget(keys);
	}

	/**
	 * set value with expire time
	 */
	public void set_has_expire(String key, Object value, int second) {
		redisStringHandler.set_has_expire(key, value, second);
	}

	/**
	 * Set the string value as value of the key
	 * @param key
	 * @param value
	 */
	public void set(String key, Object value) {
		// When the gateway flag is off, the value is logged and dropped, and no exception reaches
		// the caller.
		if(!RedisManager.redisGateWay){
			LOG.error("redis网关已死，key为："+key);
			return;
		}
		redisStringHandler.set(key, value);
	}

	/**
	 * 批量设值
	 * @param map
	 */
	public void setKeys(Map<String, Object> map){
		redisStringHandler.setKeys(map);
	}

	/**
	 * 批量设值
	 * @param map
	 */
	public void setKeys(Map<String, Object> map, int expire){
		// The int expiry is widened to Long for the handler. For example, 60 becomes 60L.
		redisStringHandler.setKeys(map, Long.valueOf(expire));
	}

	/**
	 * 将 key 的值设为 value ，当且仅当 key 不存在。
	 * 若给定的 key 已经存在，则 SETNX 不做任何动作。
	 * SETNX是SET if Not eXists的缩写
	 * @param key
	 * @param value
	 * @return 1代表设值成功，0代表失败。
	 */
	public Long setnx(String key, Object value) {
		return redisStringHandler.setnx(key, value);
	}

	/**
	 * set乐观锁
	 * @param key
	 * @return
	 */
	public Long setnxWithExpire(String key, Object value, Long expire){
		return redisStringHandler.setnxWithExpire(key, value, expire);
	}

	/**
	 * Append a value to a key
	 *
	 * @param key
	 * @param value
	 */
	public void append(String key, Object value) {
		redisStringHandler.append(key, value);
	}

	/**
	 * Get the value of the specified key 返回与键关联的字符串值
	 *
	 * @param key
	 * @return
	 */
	public Object get(String key) {
		// When the gateway flag is off, this returns null, which callers cannot tell apart from a
		// missing key.
		if(!RedisManager.redisGateWay){
			LOG.error("redis网关已死，key为："+key);
			return null;
		}
		return redisStringHandler.get(key);
	}

	/**
	 * 自动将键对应的值设置为value, 并返回上一次的值
	 *
	 * @param key
	 * @param value
	 * @return
	 */
	public Object getSet(String key, Object value) {
		return redisStringHandler.getSet(key, value);
	}

	/**
	 * 根据规则模糊查询
	 *
	 * @param keyPattern
	 * @return
	 */
	public List<Object> query(String keyPattern) {
		// Returns null rather than an empty list when nothing matches. Values are read one key at
		// a time through get, not in a single batch.
		Set<String> keys = keys(keyPattern);
		if (keys == null || keys.size() < 1) {
			return null;
		}
		List<Object> list = new ArrayList<Object>();
		for (String key : keys) {
			// A key can expire or be deleted between keys() and this read, so the entry is null.
			// If the gateway flag is off, every entry is null. The list follows the iteration
			// order of the returned set.
			Object object = get(key);
			list.add(object);
		}
		return list;
	}



	/**
	 * 将 key 中储存的数字值增一
	 * INCR ：自动将键对应的值加1，并返回加1后的结果，该操作仅对数值有效, redis服务器使用long型的整数存储数字
	 * 					字符串，如果执行incrby操作之后，该字符串对应的值超出了64为整数的范围，则会抛出异常。
	 * @param key
	 * @return 操作之后的值
	 */
	public Long incrByLong(String key, long value) {
		return redisStringHandler.incrByLong(key, value);
	}

	/**
	 * Delegates the floating-point increment to the string handler. The result is the value after
	 * the increment.
	 */
	public Double incrByDouble(String key, Double value) {
		return redisStringHandler.incrByDouble(key, value);
	}

	/** ---------------------------------------------------------
	 * HSET key field value
	 * 将哈希表 key 中的域 field 的值设为 value 。
	 * 如果没有域field，就添加一个新的域field
	 * 如果键 key 不存在，一个新的哈希表被创建并进行 HSET 操作。
	 * 如果域 field 已经存在于哈希表中，旧值将被覆盖
	 * @param key
	 * @param field
	 * @param value
	 * 
	 *  Hash:	Redis 中的 Hash 类型可以看成具有 String Key 和 String Value 的 map 容器。
	 *  		所以该类型非常适合于存储值对象的信息。如 Username、Password 和 Age 等。如果 
	 *  		Hash 中包含很少的字段，那么该类型的数据也将仅占用很少的磁盘空间。每一个 Hash 
	 *  		可以存储4294967295个键值对。    
	 * ---------------------------------------------------------
	 */
	public void hset(String key, String field, Object value) {
		redisHashHandler.hset(key, field, value);
	}

	/**
	 * HGET key field
	 * 返回哈希表 key 中给定域 field 的值。
	 * 
	 * @param key
	 * @param field
	 * @return
	 */
	public Object hget(String key, String field) {
		return redisHashHandler.hget(key, field);
	}

	/**
	 * HKEYS key
	 * 返回哈希表 key 中的所有域。
	 * @param key
	 * @return
	 */
	public Set<Object> hkeys(String key) {
		return redisHashHandler.hkeys(key);
	}

	/**
	 * Get the values of all the given hash fields 返回哈希表 key 中，一个或多个给定域的值。
	 *
	 * @param key
	 * @param fields
	 * @return
	 */
	public List<Object> hmget(String key, String... fields) {
		return redisHashHandler.hmget(key, fields);
	}


	/**
	 * Get all the fields and values in a hash 返回哈希表 key 中，所有的域和值。
	 * @param key
	 * @return
	 */
	public Map<String, Object> hgetAll(String key) {
		return redisHashHandler.hgetAll(key);
	}

	/**
	 * 删除哈希表 key 中的一个或多个指定域
	 * @param key
	 * @param field
	 * @return
	 */
	public int hdel(String key, String field) {
		return redisHashHandler.hdel(key, field);
	}

	/**
	 * set value with expire time
	 */
	public void hset_has_expire(String key, String field, Object value, int second) {
		redisHashHandler.hset_has_expire(key, field, value, second);
	}

	/**
	 * 批量设值
	 * @param keyfieldvalues
	 */
	public void mhmset(Map<String, Map<String, Object>> keyfieldvalues){
		redisHashHandler.mhmset(keyfieldvalues);
	}

	/**
	 * 批量hmset之后，再分别设置expire
	 * @param keyfieldvalues
	 * @param keyexpires
	 */
	public void mehmset(Map<String, Map<String, Object>> keyfieldvalues, Map<String, Integer> keyexpires){
		redisHashHandler.mehmset(keyfieldvalues, keyexpires);
	}

	/**
	 * 将一个或多个members元素加入到集合key当中,已经存在于集合的members元素将被忽略
	 * @param key
	 * @param member
	 */
	public void sAdd(String key, Object member) {
		redisSetHandler.sAdd(key, member);
	}

	/**
	 * set value with expire time
	 */
	public void sAdd_has_expire(String key, Object member, int second) {
		redisSetHandler.sAdd_has_expire(key, member, second);
	}

	/**
	 * 移除并返回集合中的一个随机元素
	 * @param key
	 * @return
	 */
	public Object sPop(String key) {
		return redisSetHandler.sPop(key);
	}

	/**
	 * 返回集合中，所有的成员
	 * @param key
	 * @return
     */
	public Set<Object> sMembers(String key) {
		return redisSetHandler.sMembers(key);
	}

	/**
	 * 移除集合key中的一个或多个member元素，不存在的member元素会被忽略。
	 * 当key从集合类型变成非集合类型时，key应自动删除。
	 * @param key	当key从集合类型变成非集合类型时，key应自动删除。
	 * @param members
	 * @return 被成功移除的元素的数量，不包括被忽略的元素
     */
	public Long sRem(String key, Object... members){
		return redisSetHandler.sRem(key, members);
	}

	/** =========对list的操作： begin==========
	 * 在列表左侧添加一条记录
	 * @param key
	 * @param value
	 */
	public void lpush(String key, Object value) {
		redisListHandler.lpush(key, value);
	}

	/**
	 * 在列表左侧添加多条记录
	 * @param key
	 * @param value
	 */
	public void lpushList(String key, ArrayList<Object> value) {
		redisListHandler.lpushList(key, value);
	}

	/**
	 * set value with expire time
	 */
	public void lpush_has_expire(String key, Object value, int second) {
		redisListHandler.lpushHasExpire(key, value, second);
	}

	/**
	 * 在列表右侧添加一条记录
	 * @param key
	 * @param value
	 */
	public void rpush(String key, Object value) {
		redisListHandler.rpush(key, value);
	}
	/**
	 * 在列表右侧添加多条记录
	 * @param key
	 * @param value
	 */
	public void rpushList(String key, ArrayList<Object> value) {
		redisListHandler.rpushList(key, value);
	}

	/**
	 * push value with expire time
	 */
	public void rpush_has_expire(String key, Object value, int second) {
		redisListHandler.rpush_has_expire(key, value, second);
	}


	/**
	 * 这个操作可以获取并移除列表key的头元素
	 * @param key
	 * @return
	 */
	public Object lpop(String key) {
		return redisListHandler.lpop(key);
	}

	/**
	 * 获取并移除列表key的尾部元素
	 * @param key
	 * @return
	 */
	public Object rpop(String key) {
		return redisListHandler.rpop(key);
	}

	/**
	 * 返回列表长度
	 * @param key
	 * @return
	 */
	public Long lLength(String key) {
		return redisListHandler.lLength(key);
	}

	/**
	 * 删除列表中从低往高的第一个匹配的值
	 * @param key
	 * @return 被移除元素的数量。 因为不存在的元素被认为是空列表,所以当key不存在时，返回0
	 */
	public Long lRemove(String key, String value) {
		return redisListHandler.lRemove(key, value);
	}

	/**
	 * 设置下标为index的元素为value
	 * @param key
	 * @param index
	 * @param Value
	 */
	public void lset(String key, int index, Object Value) {
		redisListHandler.lset(key, index, Value);
	}

	/**
	 * 获取该key所对应的全部消息
	 * @param key
	 * @return
     */
	public List<Object> lget(String key){
		return redisListHandler.lget(key);
	}

	/**
	 * 获取下标为index的元素
	 * @param key
	 * @param index
	 * @return
	 */
	public Object lindex(String key, int index) {
		return redisListHandler.lindex(key, index);
	}

	/**
	 * 获取列表 key 中指定区间内的元素，区间以偏移量 start 和 stop 指定。
	 * 偏移量也可以是负数，表示偏移量是从list尾部开始计数。
	 * 如-1 表示list的最后一个元素， -2 表示list的倒数第二个元素，以此类推。
	 * @param key
	 * @param start
	 * @param end
	 * @return
	 */
	public List<Object> lRange(String key, int start, int end) {
		return redisListHandler.lRange(key, start, end);
	}

	/**
	 * 获取该key集合中的元素。
	 * 阻塞式的，如果key中不存在任何元素，会一直阻塞直到取到了元素
	 *
	 * @param key
	 * @return
	 */
	public boolean blpop(String key) {
		return redisListHandler.blpop(key);
	}

	/**
	 * 阻塞式的
	 * @param key
	 * @return
     */
	public boolean brpop(String key) {
		return redisListHandler.brpop(key);
	}


	/**
	 * 对队列或列表排序并返回
	 * @param key
	 * @param byField
	 * @param desc
	 * @param start
	 * @param stop
	 * @param getField
	 * @return
     */
	public List<Object> sort(String key, String byField, boolean desc, int start, int stop, String... getField) {
		return redisListHandler.sort(key, byField, desc, start, stop, getField);
	}


	/**================== 分割线 ============= end================== */


	public RedisKeyHandler getRedisKeyHandler() {
		return redisKeyHandler;
	}

	/**
	 * The setters replace a single handler after initialization, so one data type can be served by
	 * a different implementation than the rest.
	 */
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
