package org.fenvetor.redis.redishandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.fenvetor.redis.servicemanager.RedisPool;

/**
 * Holds the shared pool passed in, as PubSubHandler does; it offers no operation yet.
 */
public class SortedSetHandler {
	private RedisPool redisPool;
	private static Log LOG = LogFactory.getLog(SortedSetHandler.class);

	public SortedSetHandler(RedisPool redisPool) {
		this.redisPool = redisPool;
	}

}
