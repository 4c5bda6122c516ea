/*
 * Builds the Redis connections that a key-set configuration describes and hands them to
 * RedisServiceHandler. It builds either one JedisCluster over every listed server, or, for each
 * key pattern, a group of read pools and write pools. initPool runs the build once, and
 * addCache2Pool fills the shared static RedisServerPools and starts the monitor and gateway
 * threads. Lookups for a read pool return the first pool not reported dead. add2ExceptionPool and
 * distoryPool share the per-pool failure-time map.
 */
package org.fenvetor.redis.servicemanager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.fenvetor.redis.domain.RedisKeyPatternDomain;
import org.fenvetor.redis.domain.RedisKeySetDomain;
import org.fenvetor.redis.domain.RedisServerDomain;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.Protocol;

public class RedisManager {
	private static RedisManager redisManager = null;
	private static final RedisServerPools redisServerPools = new RedisServerPools();
	/**
	 * Keyed by identity, so two pools that are equal by equals() still keep separate lists of
	 * failure times in milliseconds.
	 */
	private static final Map<RedisPool, List<Long>> expectionPool = new IdentityHashMap<RedisPool, List<Long>>();
	private static boolean isInit = false;
	private Thread monitorExcepRedisPoolThread;
	private Thread redisGateWayThread;
	private static Lock lock = new ReentrantLock();
	/**
	 * True while the gateway is up; RedisGateWayThread sets it false when every configured pool is
	 * dead, and RedisServiceHandler then skips set, get, del and expire.
	 */
	public static boolean redisGateWay = true;

	private RedisManager() {
	};

	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public static synchronized RedisManager getInstance() {
		if (RedisManager.redisManager == null) {
			RedisManager.redisManager = new RedisManager();
		}
		return RedisManager.redisManager;
	}

	/**
	 * The flag is set first so repeat calls are skipped; a RuntimeException clears it, so a later
	 * call can retry, and goes on to the caller.
	 */
	public synchronized void initPool(RedisKeySetDomain redis_KeySet_defDomain) {
		if (!isInit) {
			RedisManager.isInit = true;
			try {
				addCache2Pool(redis_KeySet_defDomain);
			} catch (RuntimeException e) {
				RedisManager.isInit = false;
				throw e;
			}
		}
	}

	/**
	 * A null configuration returns before anything is stored or any thread starts. Calling this
	 * directly skips initPool's once-only check.
	 */
	public void addCache2Pool(RedisKeySetDomain redis_KeySet_defDomain) {
		if (redis_KeySet_defDomain == null) {
			return;
		}
		List<RedisKeyPatternDomain> keyPatternList = redis_KeySet_defDomain
				.getKeyPatternList();
		List<KeyServerPools> keyServerPoolsList = new ArrayList<KeyServerPools>();

		redisServerPools.setRedis_KeySet_defDomain(redis_KeySet_defDomain);

		// getUseCluster is a Boolean, and Boolean.TRUE.equals treats null as false, so a null
		// value takes the pool path.
		if (Boolean.TRUE.equals(redis_KeySet_defDomain.getUseCluster())) {
			// One JedisCluster over every configured server takes the place of the pools.
			Set<HostAndPort> clusterNodes = new HashSet<HostAndPort>();
			// The HashSet keeps a single entry for a server that is listed under several patterns.
			for (RedisKeyPatternDomain redis_KeyPattern_defDomain : keyPatternList) {
				for (RedisServerDomain redis_Server_instanceDomain : redis_KeyPattern_defDomain.getRedisServerList()) {
					clusterNodes.add(new HostAndPort(redis_Server_instanceDomain.getHost(),
							redis_Server_instanceDomain.getPort()));
				}
			}
			JedisCluster jedisCluster = new JedisCluster(clusterNodes, Protocol.DEFAULT_TIMEOUT,
					redis_KeySet_defDomain.getMaxRedirects());
			RedisServiceHandler.initRedisService(jedisCluster, getInstance())
					.initRedisClusterServiceHandler();
		} else {
			for (RedisKeyPatternDomain redis_KeyPattern_defDomain : keyPatternList) {
				List<RedisServerDomain> redis_ServerList = redis_KeyPattern_defDomain
						.getRedisServerList();
				KeyServerPools keyServerPools = new KeyServerPools();
				List<RedisPool> writerList = new ArrayList<RedisPool>();
				List<RedisPool> readList = new ArrayList<RedisPool>();

				for (RedisServerDomain redis_Server_instanceDomain : redis_ServerList) {
					RedisPool poolElement = new RedisPool();
					poolElement.setRedisServerInstanceDomain(redis_Server_instanceDomain);
					poolElement.createJedisPool(redis_Server_instanceDomain);
					poolElement.initRedisHandler();

					boolean flag = false;
					// Boolean.valueOf(String) is true only for "true" in any case, so a missing
					// attribute (null) or text such as "yes" makes the server a writer.
					if (Boolean
							.valueOf(redis_Server_instanceDomain.getServerAttrMap().get(
									"readOnly"))) {
						flag = true;
					}
					if (flag) {
						readList.add(poolElement);
						poolElement.setRead_only(true);
					} else {
						writerList.add(poolElement);
						poolElement.setRead_only(false);
					}

					// Each pool keeps a link back to the group it was placed in.
					poolElement.setKeyServerPools(keyServerPools);
				}

				keyServerPools.setRedis_KeyPattern_defDomain(redis_KeyPattern_defDomain);

				keyServerPools.setReadPools(readList);
				keyServerPools.setWriterPools(writerList);

				keyServerPoolsList.add(keyServerPools);
			}
			redisServerPools.setKeyServerPoolsList(keyServerPoolsList);
			// new RedisServiceHandler
			RedisServiceHandler.initRedisService(redisServerPools, getInstance())
					.initRedisServiceHandler();
		}

		// start monitorExcepRedisPoolThread
		if (monitorExcepRedisPoolThread == null) {
			// The threads are created only while their fields are null, so a second addCache2Pool
			// call leaves the running ones in place.
			monitorExcepRedisPoolThread = new MonitorExcepRedisPoolThread();
			monitorExcepRedisPoolThread.start();
		}
		if (redisGateWayThread == null) {
			redisGateWayThread = new RedisGateWayThread();
			redisGateWayThread.start();
		}
	}

	/**
	 * Unlike the overload below, this one never falls back to the writer pools and returns null
	 * when no read pool is alive.
	 */
	public RedisPool getReadRedisPool(String key) {
		List<RedisPool> readPools = redisServerPools.getReaderPools(key);
		if (readPools == null || readPools.size() == 0) {
			return null;
		} else {
			for (RedisPool redisPool : readPools) {
				if (!redisPool.isDead()) {
					return redisPool;
				}
			}
		}
		return null;
	}

	public RedisPool getReadRedisPool(KeyServerPools keyServerPools) {
		if (keyServerPools == null) {
			return null;
		}
		List<RedisPool> readPools = keyServerPools.getReadPools();
		// 未设置只读,直接取写
		if (readPools == null || readPools.size() == 0) {
			readPools = keyServerPools.getWriterPools();
		}

		// A copy: isDead() may mark the pool dead, and setDead removes it from this very list.
		for (RedisPool redisPool : new ArrayList<RedisPool>(readPools)) {
			if (!redisPool.isDead()) {
				return redisPool;
			}
		}
		// Reached when the list is empty or every pool in it is dead.
		return null;
	}

	/**
	 * Example with a threshold of 3: calls one to three find list sizes 0, 1 and 2 and record a
	 * time each. Call four finds size 3 and marks the pool dead instead of recording.
	 */
	public void add2ExceptionPool(RedisPool pool) {
		if (!expectionPool.containsKey(pool)) {
			expectionPool.put(pool, new ArrayList<Long>());
		}

		if (expectionPool.get(pool).size() < MonitorExcepRedisPoolThread
				.getEXCEPNUM_TO_DEATH()) {
			expectionPool.get(pool).add(System.currentTimeMillis());
		} else {
			pool.setDead(true);
		}
	}

	/**
	 * Each pool is closed and its failure history dropped, all while holding the shared lock.
	 */
	public void distoryPool() {
		lock.lock();
		try {
			List<RedisPool> redisPools = redisServerPools.getAllPools();
			for (RedisPool redisPool : redisPools) {
				if (redisPool != null) {
					redisPool.distoryPool();
					expectionPool.remove(redisPool);
					redisPool = null;
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns the shared map itself, so changes by callers affect add2ExceptionPool's counts.
	 */
	public static Map<RedisPool, List<Long>> getExpectionPool() {
		return expectionPool;
	}

}
