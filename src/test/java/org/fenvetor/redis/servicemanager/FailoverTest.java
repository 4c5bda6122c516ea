package org.fenvetor.redis.servicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.fenvetor.redis.RedisServerProcess;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * The failover_ block's only server, 127.0.0.1:16380, is down when the client starts. After
 * excepnum_to_death (2) failed borrows its pool is marked dead and leaves the writer list while
 * calls go on without an exception; once the server answers, the monitor revives the pool with a
 * new JedisPool and puts it back.
 */
public class FailoverTest {

	@Test
	public void deadPoolIsSkippedAndRevivedWhenItsServerAnswers() throws Exception {
		RedisServiceHandler redis = RedisServiceHandler.getInstance();
		for (int i = 0; i < 3; i++) {
			redis.keys("*");
			redis.set("failover_key", "lost");
			assertNull(redis.get("failover_key"));
		}
		RedisPool pool = null;
		for (RedisPool exceptionPool : RedisManager.getExpectionPool().keySet()) {
			if ("failover_writer".equals(exceptionPool.getRedisServerInstanceDomain().getName())) {
				pool = exceptionPool;
			}
		}
		assertTrue(pool.isDead());
		List<RedisPool> writerPools = pool.getKeyServerPools().getWriterPools();
		assertTrue(writerPools.isEmpty());
		assertTrue(RedisManager.getInstance().getExpectionPool().containsKey(pool));

		JedisPool deadJedisPool = pool.getJedisPool();
		RedisServerProcess server = new RedisServerProcess(16380);
		try {
			for (int i = 0; i < 100 && writerPools.isEmpty(); i++) {
				Thread.sleep(100);
			}
			assertEquals(1, writerPools.size());
			assertFalse(pool.isDead());
			assertNotSame(deadJedisPool, pool.getJedisPool());
			assertFalse(RedisManager.getExpectionPool().containsKey(pool));

			redis.set("failover_key", "kept");
			try (Jedis jedis = new Jedis("127.0.0.1", 16380)) {
				assertEquals("kept", jedis.get("failover_key"));
			}
		} finally {
			server.stop();
		}
	}
}
