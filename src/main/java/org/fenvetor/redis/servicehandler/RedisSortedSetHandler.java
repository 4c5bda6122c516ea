/*
 * Keeps the server pools and the manager passed to its constructor, plus a class logger, and
 * declares no methods besides that constructor. Neither argument is checked, so a null is stored
 * as given.
 */
package org.fenvetor.redis.servicehandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fenvetor.redis.servicemanager.RedisManager;
import org.fenvetor.redis.servicemanager.RedisServerPools;

public class RedisSortedSetHandler {

	private RedisServerPools redisServerPools;
	private RedisManager redisManager;
	private static Log LOG=LogFactory.getLog(RedisSortedSetHandler.class);
	public RedisSortedSetHandler(RedisServerPools redisServerPools,RedisManager redisManager){
		this.redisServerPools = redisServerPools;
		this.redisManager = redisManager;
	}
}
