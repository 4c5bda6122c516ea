/*
 * Wraps one Jedis connection pool for a single configured Redis server, together with command
 * handlers that point back at this instance and a dead flag. createJedisPool builds the JedisPool
 * from the server's attribute map, and handlers can borrow connections only once jedisPool is set.
 * Borrowing goes through getResource, which reports this pool to RedisManager's exception pool
 * whenever it fails. The monitor thread then uses testConnection and setDead to take the pool out
 * of, or put it back into, the read or write list of its KeyServerPools.
 */
package org.fenvetor.redis.servicemanager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fenvetor.redis.domain.RedisServerDomain;
import org.fenvetor.redis.redishandler.HashHandler;
import org.fenvetor.redis.redishandler.KeyHandler;
import org.fenvetor.redis.redishandler.ListHandler;
import org.fenvetor.redis.redishandler.PubSubHandler;
import org.fenvetor.redis.redishandler.SetHandler;
import org.fenvetor.redis.redishandler.SortedSetHandler;
import org.fenvetor.redis.redishandler.StringHandler;
import org.fenvetor.redis.redishandler.redis.HashHandlerImpl;
import org.fenvetor.redis.redishandler.redis.KeyHandlerImpl;
import org.fenvetor.redis.redishandler.redis.ListHandlerImpl;
import org.fenvetor.redis.redishandler.redis.SetHandlerImpl;
import org.fenvetor.redis.redishandler.redis.StringHandlerImpl;
import org.fenvetor.redis.util.DecodePassword;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisPool {
	/**
	 * Its name is what setDead compares to avoid adding this pool twice to a list.
	 */
	private RedisServerDomain redisServerInstanceDomain;// 当前Jedis中所包含的redisServerInstance信息
	private boolean isDead = false;
	private JedisPool jedisPool;
	private static Log LOG = LogFactory.getLog(RedisPool.class);

	/**
	 * Selects whether setDead edits the read list or the write list of keyServerPools.
	 */
	private boolean read_only = false;// 只读连接
	private KeyServerPools keyServerPools; // 所有关联的连接池
	/**
	 * Passed as the second argument to DecodePassword.decode together with the configured
	 * password.
	 */
	private final String sale = "NDI3MDRiYWE=";

	// 各个REDIS服务处理器，都只关联当前的连接池
	private KeyHandler keyHandler;
	private StringHandler stringHandler;
	private HashHandler hashHandler;
	private ListHandler listHandler;
	private SetHandler setHandler;
	private PubSubHandler pubSubHandler;
	private SortedSetHandler sortedSetHandler;

	/**
	 * Every numeric setting is parsed from the attribute map as a string, so a missing key throws
	 * a NumberFormatException to the caller. The new pool is both stored in jedisPool and
	 * returned, and any earlier pool is replaced without being destroyed.
	 */
	public JedisPool createJedisPool(RedisServerDomain redisServerDomain) {

		JedisPoolConfig jpc = new JedisPoolConfig();
		jpc.setMaxTotal(Integer.valueOf(redisServerDomain
				.getServerAttrMap().get("maxActive")));
		jpc.setMaxIdle(Integer.valueOf(redisServerDomain
				.getServerAttrMap().get("maxIdle")));
		jpc.setMaxWaitMillis(Long.valueOf(redisServerDomain
				.getServerAttrMap().get("maxWait")));

		jpc.setMinIdle(Integer.valueOf(redisServerDomain
				.getServerAttrMap().get("minIdle")));

		jpc.setTestOnBorrow(true); // 如果需要，获取对象时检测其有效性
		// With blocking disabled, a borrow fails at once when maxTotal connections are out instead
		// of waiting maxWait. That failure reaches getResource and counts against this pool.
		jpc.setBlockWhenExhausted(false);

		int timeout = Integer.valueOf(redisServerDomain
				.getServerAttrMap().get("timeout"));
		// If decoding fails, the password stays null and the pool is still created with it.
		String password = null;
		// 密码解密
		try {
			password = new DecodePassword().decode(
					redisServerDomain.getServerAttrMap().get(
							"password"), sale);
		} catch (Exception e) {
			LOG.error("密码解密失败", e);
		}

		jedisPool = new JedisPool(jpc, redisServerDomain.getHost(),
				redisServerDomain.getPort(), timeout, password);
		return jedisPool;
	}

	/**
	 * All handlers receive this instance, so they use whatever jedisPool holds when they run,
	 * including one rebuilt by setDead.
	 */
	public void initRedisHandler() {
		this.keyHandler = new KeyHandlerImpl(this);
		this.stringHandler = new StringHandlerImpl(this);
		this.hashHandler = new HashHandlerImpl(this);
		this.listHandler = new ListHandlerImpl(this);
		this.setHandler = new SetHandlerImpl(this);
		this.pubSubHandler = new PubSubHandler(this);
		this.sortedSetHandler = new SortedSetHandler(this);
	}

	/**
	 * 从连接池取出Jedis，失败时返回null并将本池加入异常池
	 * 
	 * @return
	 */
	public Jedis getResource() {
		Jedis jedis = null;
		try {
			jedis = this.jedisPool.getResource();
		} catch (Exception e) {
			LOG.error(getExceptionMsg(e.getMessage()), e);
			// Each failed borrow reports this pool again and returns null instead of throwing, so
			// callers must check for null.
			RedisManager.getInstance().add2ExceptionPool(this);
		}
		return jedis;
	}

	public boolean returnResource(final Jedis resource) {
		this.jedisPool.returnResource(resource);
		return true;
	}

	public boolean returnBrokenResource(final Jedis resource) {
		this.jedisPool.returnBrokenResource(resource);
		return true;
	}

	/**
	 * Tries up to TEST_CONNECTION_COUNT borrows and returns true at the first success, giving the
	 * connection straight back. With a count of 3 and two failures first, it returns true after
	 * reporting the pool twice more; a count of 0 always yields false.
	 */
	public boolean testConnection() {
		for (int i = 0; i < MonitorExcepRedisPoolThread
				.getTEST_CONNECTION_COUNT(); i++) {
			Jedis jedis = this.getResource();
			if (jedis != null) {
				this.returnResource(jedis);
				return true;
			}
		}
		return false;
	}

	public void distoryPool() {
		try {
			jedisPool.destroy();
			// Cleared only if destroy succeeded. Afterwards getResource fails and reports the pool
			// until a new pool is set.
			jedisPool = null;
		} catch (RuntimeException e) {
			LOG.error(getExceptionMsg(e.getMessage()), e);
		}
	}

	/**
	 * Prefixes two newlines so the message starts on its own line in the log.
	 */
	public String getExceptionMsg(String realExceptionMsg) {
		StringBuffer errorMsg = new StringBuffer();
		errorMsg.append("\n");
		errorMsg.append("\n");
		errorMsg.append(realExceptionMsg);
		return errorMsg.toString();
	}

	/**
	 * A flagged pool counts as dead without probing. Otherwise one connection is borrowed and
	 * returned, and a failed borrow both counts as dead and reports the pool through getResource.
	 */
	public boolean isDead() {
		// 未标记死亡时，以能否取到连接判断
		if (!this.isDead) {
			try {
				Jedis jedis = this.getResource();
				if (jedis == null) {
					return true;
				}
				this.returnResource(jedis);
				return false;
			} catch (Exception e) {
				return true;
			}
		}
		return true;
	}

	/**
	 * 设置死亡状态：恢复时重建连接池并加回读/写池，死亡时从读/写池中移除
	 * 
	 * @param isDead
	 */
	public void setDead(boolean isDead) {
		this.isDead = isDead;
		if (!isDead) {
			if (this.isRead_only()) {
				List<RedisPool> readPoolList = keyServerPools.getReadPools();
				// Matching by server name keeps a restore from adding a second entry. When the
				// pool is missing, its JedisPool is destroyed and rebuilt from the same server
				// settings before being added.
				boolean flag = false;
				for (RedisPool pool : readPoolList) {
					if (this
							.getRedisServerInstanceDomain()
							.getName()
							.equals(pool.getRedisServerInstanceDomain()
									.getName())) {
						flag = true;
						break;
					}
				}
				if (!flag) {
					this.getJedisPool().destroy();
					this.setJedisPool(this
							.createJedisPool(this
									.getRedisServerInstanceDomain()));
					readPoolList.add(this);
				}
			} else {
				LOG.info("=·=·=·=·=·=· [setdeath] false! begin ·=·=·=·=·=·=·=");
				// Same restore as the read branch, applied to the write list.
				List<RedisPool> writePoolList = keyServerPools.getWriterPools();
				boolean flag = false;
				for (RedisPool pool : writePoolList) {
					if (this
							.getRedisServerInstanceDomain()
							.getName()
							.equals(pool.getRedisServerInstanceDomain()
									.getName())) {
						flag = true;
						break;
					}
				}
				if (!flag) {
					this.getJedisPool().destroy();
					this.setJedisPool(this
							.createJedisPool(this
									.getRedisServerInstanceDomain()));
					writePoolList.add(this);
					LOG.info("=·=·=·=·=·=· [setdeath] false! writePoolList size is "
							+ writePoolList.size() + " ·=·=·=·=·=·=·=");
				}
			}
		} else {
			if (this.isRead_only()) {
				List<RedisPool> readPoolList = keyServerPools.getReadPools();
				// RedisPool does not override equals, so remove matches this exact instance.
				readPoolList.remove(this);
			} else {
				List<RedisPool> writePoolList = keyServerPools.getWriterPools();
				writePoolList.remove(this);
			}
		}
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

	/**
	 * Replaces the pool without destroying the old one; setDead destroys it first.
	 */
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

	public RedisServerDomain getRedisServerInstanceDomain() {
		return redisServerInstanceDomain;
	}

	public void setRedisServerInstanceDomain(
			RedisServerDomain redisServerInstanceDomain) {
		this.redisServerInstanceDomain = redisServerInstanceDomain;
	}

}
