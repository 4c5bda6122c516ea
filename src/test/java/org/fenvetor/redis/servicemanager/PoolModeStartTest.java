package org.fenvetor.redis.servicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.fenvetor.redis.cfg.RpcXmlConfigure;
import org.junit.Test;

/**
 * Job 2: RedisManager.initPool builds one RedisPool per configured server, readOnly servers in the
 * read list and the others in the writer list, the handlers, and the monitor thread;
 * distoryPool takes the pools down.
 */
public class PoolModeStartTest {

	@Test
	public void initPoolBuildsPoolsHandlersAndMonitor() throws Exception {
		RedisManager redisManager = RedisManager.getInstance();
		redisManager.initPool(RpcXmlConfigure.getRedis_KeySet());
		RedisServiceHandler redisServiceHandler = RedisServiceHandler.getInstance();
		assertNotNull(redisServiceHandler);
		assertNotNull(redisServiceHandler.getRedisSortedSetHandler());

		RedisPool reader = redisManager.getReadRedisPool("start_key");
		assertEquals("reader", reader.getRedisServerInstanceDomain().getName());
		assertTrue(reader.isRead_only());
		KeyServerPools keyServerPools = reader.getKeyServerPools();
		assertEquals(1, keyServerPools.getReadPools().size());
		List<RedisPool> writers = keyServerPools.getWriterPools();
		assertEquals(1, writers.size());
		RedisPool writer = writers.get(0);
		assertEquals("writer", writer.getRedisServerInstanceDomain().getName());
		assertFalse(writer.isRead_only());
		assertSame(keyServerPools, writer.getKeyServerPools());
		assertNotNull(writer.getKeyHandler());
		assertNotNull(writer.getStringHandler());
		assertNotNull(writer.getHashHandler());
		assertNotNull(writer.getListHandler());
		assertNotNull(writer.getSetHandler());
		assertNotNull(writer.getPubSubHandler());
		assertNotNull(writer.getSortedSetHandler());
		assertEquals("split_reader", redisManager.getReadRedisPool("split_key").getRedisServerInstanceDomain().getName());

		boolean monitorRunning = false;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			monitorRunning |= thread instanceof MonitorExcepRedisPoolThread && thread.isAlive();
		}
		assertTrue(monitorRunning);

		redisServiceHandler.set("start_key", "started");
		assertEquals("started", redisServiceHandler.get("start_key"));

		redisManager.distoryPool();
		assertNull(writer.getJedisPool());
		assertNull(reader.getJedisPool());
	}
}
