/*
 * Runs an endless background loop that periodically rechecks every RedisPool in the exception pool
 * shared through RedisManager, deciding which pools to mark dead and which to restore. Its static
 * fields parse four server parameters when the class loads, and other classes read them through
 * the static getters. Restoring calls RedisPool.setDead(false), which rebuilds the pool and puts
 * it back into its read or write list, and the pool then leaves the exception pool.
 */
package org.fenvetor.redis.servicemanager;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fenvetor.redis.domain.RedisKeySetDomain;

/**
 * @Title: MonitorExcepRedisPoolThread.java
 * @Description: 异常检测主线程，检测异常连接池，并对死亡连接池进行检活处理
 */
public class MonitorExcepRedisPoolThread extends Thread {
	private static Log newLOG = LogFactory
			.getLog(MonitorExcepRedisPoolThread.class);

	/**
	 * 不健康的redisPool池，里面每个元素对应的是redisPool，以及该redisPool其连续连接失败次数关联的时间戳
	 */
	private static final Map<RedisPool, List<Long>> expectionPool = RedisManager
			.getExpectionPool();

	// 默认过期秒数
	private static Long DEFAULT_EXPIRE_SECONDS = Long
			.valueOf((String) RedisKeySetDomain
					.getServerExecuteParam("default_expire_seconds"));

	// 检测连通性的次数
	private static int TEST_CONNECTION_COUNT = Integer
			.valueOf((String) RedisKeySetDomain
					.getServerExecuteParam("test_connection_count"));

	// 监控redis集群的主线程异常连接redis池的次数阈值
	private static final Long EXCEPNUM_TO_DEATH = Long
			.valueOf((String) RedisKeySetDomain
					.getServerExecuteParam("excepnum_to_death"));

	// 监控异常池的时间
	private static final int SCAN_INTERVAL_MISECOND = Integer
			.valueOf((String) RedisKeySetDomain
					.getServerExecuteParam("scan_interval_misecond"));

	/**
	 * 定时扫描异常池：异常次数达到阈值且测试连接失败的池置为死亡，测试连接成功的池恢复并移出异常池
	 */
	@Override
	public void run() {
		while (true)
			try {
				// Sleeping first means the first scan happens one interval after start. Any
				// Exception, an interrupt included, is logged and the loop carries on.
				sleep(SCAN_INTERVAL_MISECOND);

				// 对异常池内的连接进行检活
				Iterator<RedisPool> iterator = expectionPool.keySet()
						.iterator();
				while (iterator.hasNext()) {
					newLOG.info("=·=·=·=·=·=· [heartbet] expectionPool is not null "
							+ expectionPool.keySet().size() + " ·=·=·=·=·=·=·=");
					// Calling isDead on a pool not flagged dead borrows a test connection, so this
					// check alone can report the pool to the exception pool again.
					RedisPool redisPool = iterator.next();
					// 还是活连接
					if (!redisPool.isDead()) {
						// A pool that is not flagged and still hands out a connection is acted on
						// only once its failure list reaches EXCEPNUM_TO_DEATH; with a threshold
						// of 3 and two entries, it is left for the next scan.
						newLOG.info("=·=·=·=·=·=· [heartbet] this redisPool is not dead ,begin testconn ·=·=·=·=·=·=·=");
						// 如果异常连接达到阈值
						if (expectionPool.get(redisPool).size() >= EXCEPNUM_TO_DEATH) {
							// 如果连接也不通,则死亡连接
							if (!redisPool.testConnection()) {
								newLOG.info("=·=·=·=·=·=· [heartbet] this redisPool is not dead , testconn failed ·=·=·=·=·=·=·=");
								// Marking the pool dead removes it from its read or write list but
								// keeps it in the exception pool, so later scans keep testing it.
								redisPool.setDead(true);
							} else {
								// Removal goes through the iterator so the scan in progress stays
								// valid.
								newLOG.info("=·=·=·=·=·=· [heartbet] this redisPool is not dead , testconn success ·=·=·=·=·=·=·=");
								// 恢复该池
								redisPool.setDead(false);
								// 作为一个健康的连接,则从不健康的池中移除
								iterator.remove();
							}
						}
					} else {
						// Reached when the pool is flagged dead or no connection could be borrowed
						// just now. It leaves the exception pool only after a test connection
						// succeeds.
						newLOG.info("=·=·=·=·=·=· [heartbet] this redisPool is dead ,begin testconn ·=·=·=·=·=·=·=");
						// 是死连接,则尝试测试连接,成功则从池中移除
						if (redisPool.testConnection()) {
							newLOG.info("=·=·=·=·=·=· [heartbet] this redisPool is dead , testconn success ·=·=·=·=·=·=·=");
							redisPool.setDead(false);
							iterator.remove();
						}
					}
				}
			} catch (Exception e) {
				newLOG.error(
						"=·=·=·=·=·=· [heartbet] run method occurring exception ·=·=·=·=·=·=·=",
						e);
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
