package org.fenvetor.redis.servicemanager;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.fenvetor.redis.domain.Redis_KeySetDomain;

/**
 * Background scan over the shared exception map, started once by RedisManager.addCache2Pool; it
 * loops forever and never exits.
 */
public class MonitorExcepRedisPoolThread extends Thread {

	/**
	 * This is the same map instance RedisManager fills; entries are removed here through the key
	 * iterator.
	 */
	private static final Map<RedisPool, List<Long>> expectionPool = RedisManager
			.getExpectionPool();
	/**
	 * Values are parsed once when the class loads; an absent or non-numeric parameter makes
	 * loading fail.
	 */
	private static Long DEFAULT_EXPIRE_SECONDS = Long
			.valueOf((String) Redis_KeySetDomain.getServerExecuteParam("default_expire_seconds"));
	private static int TEST_CONNECTION_COUNT = Integer
			.valueOf((String) Redis_KeySetDomain.getServerExecuteParam("test_connection_count"));
	private static final Long EXCEPNUM_TO_DEATH = Long
			.valueOf((String) Redis_KeySetDomain.getServerExecuteParam("excepnum_to_death"));
	private static final int SCAN_INTERVAL_MISECOND = Integer
			.valueOf((String) Redis_KeySetDomain.getServerExecuteParam("scan_interval_misecond"));

	@Override
	public void run() {
		while (true) {
			try {
				// An interrupt is only printed, and scanning carries on.
				sleep(SCAN_INTERVAL_MISECOND);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			for (Iterator iterator = expectionPool.keySet().iterator(); iterator
					.hasNext();) {
				RedisPool redisPool = (RedisPool) iterator.next();

				// Dead pools are retested on every scan; a successful test revives the pool and
				// drops its exception record.
				if (redisPool.isDead()) {
					if (redisPool.testConnection()) {
						redisPool.setDead(false);
						iterator.remove();
					}
				} else if (expectionPool.get(redisPool).size() >= EXCEPNUM_TO_DEATH) {
					// The pool has reached the exception threshold. One test either clears it or
					// marks it dead, and it stays in the map for later retests.
					if (redisPool.testConnection()) {
						redisPool.setDead(false);
						iterator.remove();
					} else {
						redisPool.setDead(true);
					}
				}

			}
		}
	}

	public static Long getDEFAULT_EXPIRE_SECONDS() {
		return DEFAULT_EXPIRE_SECONDS;
	}

	public static int getTEST_CONNECTION_COUNT() {
		return TEST_CONNECTION_COUNT;
	}

	public static Long getEXCEPNUM_TO_DEATH() {
		return EXCEPNUM_TO_DEATH;
	}

	public static int getSCAN_INTERVAL_MISECOND() {
		return SCAN_INTERVAL_MISECOND;
	}
}
