/*
 * Keeps the RedisPool passed at construction and a shared commons-logging logger.
 */
package org.fenvetor.redis.redishandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fenvetor.redis.servicemanager.RedisPool;

public class PubSubHandler {
	private RedisPool redisPool;
	private static Log LOG = LogFactory.getLog(PubSubHandler.class);

	/**
	 * No null check is made; the reference is stored as given.
	 */
	public PubSubHandler(RedisPool redisPool) {
		this.redisPool = redisPool;
	}

}
