/*
 * Every configured interval, counts the pools in the shared exception pool that report dead, and
 * sets RedisManager.redisGateWay to true while the configured pool total is larger than that
 * count. The total is fixed at class load from the XML configuration.
 */
package org.fenvetor.redis.servicemanager;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fenvetor.redis.cfg.RpcXmlConfigure;
import org.fenvetor.redis.domain.RedisKeyPatternDomain;
import org.fenvetor.redis.domain.RedisKeySetDomain;

/**
 * @Title: RedisGateWayThread.java
 * @Description: 按配置的时间间隔检测网关是否彻底断网
 *
 */
public class RedisGateWayThread extends Thread {
	private static Log newLOG = LogFactory.getLog(RedisGateWayThread.class);

	/**
	 * 不健康的redisPool池，里面每个元素对应的是redisPool，以及该redisPool其连续连接失败次数关联的时间戳
	 */
	private static final Map<RedisPool, List<Long>> expectionPool = RedisManager
			.getExpectionPool();

	// 访问时间间隔毫秒数
	private static final int ACCESS_INTERVAL_MISECOND = Integer
			.valueOf((String) RedisKeySetDomain
					.getServerExecuteParam("access_interval_misecond"));

	// 全局连接池个数
	private static int redisPoolCount = 0;
	
	static {
		List<RedisKeyPatternDomain> kedomains = RpcXmlConfigure
				.getRedis_KeySet().getKeyPatternList();
		for (RedisKeyPatternDomain kpdomain : kedomains) {
			// Sums the server list sizes of every key pattern. With patterns of 3 and 2 servers
			// the total is 5, and the gateway turns false only when 5 pools there report dead.
			redisPoolCount += kpdomain.getRedisServerList().size();
		}
	}

	/**
	 * 比较全局连接池个数与异常池中死亡的池个数，判断网关是否可用
	 */
	@Override
	public void run() {
		while (true)
			try {
				sleep(ACCESS_INTERVAL_MISECOND);

				// 所有的死亡个数
				int deadPoolSize = 0;
				Iterator<RedisPool> iterator = expectionPool.keySet()
						.iterator();
				while (iterator.hasNext()) {
					// isDead may borrow a test connection for pools not flagged dead, so the count
					// can include pools that are merely unreachable at this moment.
					RedisPool redisPool = iterator.next();
					// 是死连接
					if (redisPool.isDead()) {
						deadPoolSize++;
					}
				}
				// 仍有未死亡的连接池时网关可用
				RedisManager.redisGateWay = redisPoolCount > deadPoolSize;
			} catch (InterruptedException e) {
				// Only an interrupt is caught here; it is logged and the loop continues.
				newLOG.error("monitor redis gateway thread occur exception", e);
			}
	}

}
