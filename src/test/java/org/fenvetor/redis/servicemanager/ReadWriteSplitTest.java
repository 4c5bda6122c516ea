/*
 * Checks where the facade writes by opening a direct Jedis connection to each server and reading
 * from it. No replication runs between the two servers, so the test copies values to the reader by
 * hand.
 */
package org.fenvetor.redis.servicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.fenvetor.redis.RedisServerProcess;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The split_ block writes on its writer (127.0.0.1:16379, started here) and reads on its readOnly
 * server (127.0.0.1:6379); setKeys and mget route each key to its own block.
 */
public class ReadWriteSplitTest {
	private static RedisServerProcess splitWriter;
	private static Jedis writerServer;
	private static Jedis readerServer;

	@BeforeClass
	public static void start() throws Exception {
		// Started before any facade call in this class, so the split_ writer answers from the
		// first test on; only 6379 is flushed below.
		splitWriter = new RedisServerProcess(16379);
		writerServer = new Jedis("127.0.0.1", 16379);
		readerServer = new Jedis("127.0.0.1", 6379);
		readerServer.flushAll();
	}

	@AfterClass
	public static void stop() throws Exception {
		writerServer.close();
		readerServer.close();
		splitWriter.stop();
	}

	@Test
	public void writesGoToWritersAndReadsToReadOnlyServers() {
		RedisServiceHandler redis = RedisServiceHandler.getInstance();
		redis.set("split_key", "written");
		assertEquals("written", writerServer.get("split_key"));
		// The facade reads from the reader, which has no copy yet, so get sees null.
		assertNull(readerServer.get("split_key"));
		assertNull(redis.get("split_key"));
		readerServer.set("split_key", "replicated");
		assertEquals("replicated", redis.get("split_key"));

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("split_a", "a");
		map.put("plain_b", "b");
		// The map is split by key: split_a goes to the split_ writer on 16379, and plain_b goes to
		// the other block, which writes on 6379.
		redis.setKeys(map);
		assertEquals("a", writerServer.get("split_a"));
		assertNull(writerServer.get("plain_b"));
		assertEquals("b", readerServer.get("plain_b"));
		assertNull(readerServer.get("split_a"));

		readerServer.set("split_a", "replicated_a");
		redis.set("plain_c", "c");
		// Values return in argument order even though they come from two servers; split_missing
		// yields null.
		assertEquals(Arrays.asList("b", "replicated_a", null, "c"), redis.mget("plain_b", "split_a", "split_missing", "plain_c"));
	}

	/**
	 * The timeout stops the blocking pops from hanging the run if the list is empty on the server
	 * they use.
	 */
	@Test(timeout = 10000)
	public void popsTakeTheElementFromTheWriters() throws Exception {
		RedisServiceHandler redis = RedisServiceHandler.getInstance();
		redis.rpushList("split_list", new ArrayList<Object>(Arrays.asList("a", "b", "c", "d")));
		redis.sAdd("split_set", "s");
		assertEquals("a", redis.lpop("split_list"));
		assertEquals("d", redis.rpop("split_list"));
		assertTrue(redis.blpop("split_list"));
		assertTrue(redis.brpop("split_list"));
		assertEquals("s", redis.sPop("split_set"));
		// Both are empty on the writer, so every pop removed its element there.
		assertEquals(0L, (long) writerServer.llen("split_list"));
		assertEquals(0L, (long) writerServer.scard("split_set"));
	}
}
