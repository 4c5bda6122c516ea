/*
 * Calls initPool twice on the shared RedisManager. The first call includes an extra block whose
 * server has a host and port but no params, and must throw. The second uses the file's settings
 * alone and must succeed. The test then follows one key to its reader pool, goes from there
 * through the shared KeyServerPools to the writer, and checks that a pool carries every handler.
 * It also looks for the monitor thread among live threads and round-trips one value before
 * distoryPool releases the JedisPools.
 */
package org.fenvetor.redis.servicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.fenvetor.redis.cfg.RpcXmlConfigure;
import org.fenvetor.redis.domain.RedisKeyPatternDomain;
import org.fenvetor.redis.domain.RedisKeySetDomain;
import org.fenvetor.redis.domain.RedisServerDomain;
import org.junit.Test;

/**
 * RedisManager.initPool builds one RedisPool per configured server, readOnly servers in the
 * read list and the others in the writer list, the handlers, and the monitor thread;
 * distoryPool takes the pools down.
 */
public class PoolModeStartTest {

	@Test
	public void initPoolBuildsPoolsHandlersAndMonitor() throws Exception {
		RedisManager redisManager = RedisManager.getInstance();
		// a server without its params cannot be pooled: initPool says so, and a later call retries
		RedisKeySetDomain keySet = RpcXmlConfigure.getRedis_KeySet();
		RedisKeyPatternDomain unusable = new RedisKeyPatternDomain();
		RedisServerDomain noParams = new RedisServerDomain();
		noParams.setHost("127.0.0.1");
		noParams.setPort(6379);
		unusable.addRedisServer(noParams);
		keySet.addKeyPattern(unusable);
		try {
			// Fails with NumberFormatException for the server that has no params.
			redisManager.initPool(keySet);
			fail();
		} catch (NumberFormatException e) {
			// expected
		} finally {
			// Removed in finally because keySet is the loaded settings object shared in the JVM;
			// leaving the block in would make the next initPool throw again.
			keySet.getKeyPatternList().remove(unusable);
		}
		redisManager.initPool(keySet);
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
		// A block's reader and writer point at the same KeyServerPools object.
		assertSame(keyServerPools, writer.getKeyServerPools());
		assertNotNull(writer.getKeyHandler());
		assertNotNull(writer.getStringHandler());
		assertNotNull(writer.getHashHandler());
		assertNotNull(writer.getListHandler());
		assertNotNull(writer.getSetHandler());
		assertNotNull(writer.getPubSubHandler());
		assertNotNull(writer.getSortedSetHandler());
		// A key matching the split_ block resolves to that block's reader.
		assertEquals("split_reader", redisManager.getReadRedisPool("split_key").getRedisServerInstanceDomain().getName());

		boolean monitorRunning = false;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// initPool returns no handle to the monitor, so the test finds it by type among all
			// threads.
			monitorRunning |= thread instanceof MonitorExcepRedisPoolThread && thread.isAlive();
		}
		assertTrue(monitorRunning);

		redisServiceHandler.set("start_key", "started");
		assertEquals("started", redisServiceHandler.get("start_key"));

		redisManager.distoryPool();
		// distoryPool sets each pool's JedisPool to null.
		assertNull(writer.getJedisPool());
		assertNull(reader.getJedisPool());
	}
}
