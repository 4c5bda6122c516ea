/*
 * Drives the same facade calls as the pool-mode tests, but through the cluster handlers over a
 * single JedisCluster node. It adds two checks of its own: the gateway flag, and the fallback
 * values returned when Redis rejects a call. All tests share one static facade and a single
 * flushAll, so each test writes under its own key prefix and must not depend on another test
 * having run first.
 */
package org.fenvetor.redis.servicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.fenvetor.redis.cfg.RpcXmlConfigure;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

/**
 * The facade over the redisCluster handlers against the one-node Redis Cluster on
 * 127.0.0.1:7000 that .ci/run starts. This JVM's redis_server.xml is the pool-mode one, so the
 * facade is built from a JedisCluster as a caller can; test.ManualChecksTest runs Test6 with the
 * cluster settings.
 */
public class ClusterModeTest {
	private static RedisServiceHandler redis;

	@BeforeClass
	public static void start() {
		// the settings load first, as getInstance does: the handlers read their defaults from them
		RpcXmlConfigure.getRedis_KeySet();
		redis = RedisServiceHandler.initRedisService(new JedisCluster(new HostAndPort("127.0.0.1", 7000)),
				RedisManager.getInstance());
		// Runs after initRedisService has built the facade and before any call below, so the calls
		// go through the cluster handlers.
		redis.initRedisClusterServiceHandler();
		// Empties the node once so keys and deleteMatchKey see only keys written by this class.
		redis.flushAll();
	}

	/**
	 * True only for a live TTL no greater than max: a key without expiry gives -1 and a missing
	 * key -2, and both are rejected. With max 60, a TTL of 59 passes and 61 fails.
	 */
	private static boolean ttlWithin(long ttl, long max) {
		return ttl > 0 && ttl <= max;
	}

	@Test
	public void keys() {
		redis.set("key_1", "abc");
		redis.set("key_2", 2);
		assertEquals(new HashSet<String>(Arrays.asList("key_1", "key_2")), redis.keys("key_*"));
		assertTrue(redis.exists("key_1"));
		assertFalse(redis.exists("key_3"));
		assertEquals(Long.valueOf(3), redis.getRedisKeyHandler().size("key_1"));

		redis.expire("key_1", 60);
		assertTrue(ttlWithin(redis.ttl("key_1"), 60));
		// persist answers 1 when it removed a TTL, after which ttl reports -1.
		assertEquals(Long.valueOf(1), redis.persist("key_1"));
		assertEquals(Long.valueOf(-1), redis.ttl("key_1"));

		assertEquals(1, redis.del("key_1"));
		assertEquals(0, redis.del("key_1"));
		redis.set("key_3", 3);
		// key_1 is gone, so the pattern matches key_2 and key_3, giving 2.
		assertEquals(2, redis.deleteMatchKey("key_*"));
		assertTrue(redis.keys("key_*").isEmpty());
	}

	@Test
	public void strings() {
		redis.set("string_1", "one");
		redis.set("string_2", 2);
		// A plain set takes the default expiry of 1800 seconds from the settings.
		assertTrue(ttlWithin(redis.ttl("string_1"), 1800));
		assertEquals(Arrays.asList("one", "2", null), redis.mget("string_1", "string_2", "string_missing"));
		redis.set_has_expire("string_expire", "e", 60);
		assertTrue(ttlWithin(redis.ttl("string_expire"), 60));

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("string_keys_1", "k1");
		map.put("string_keys_2", 4.5D);
		redis.setKeys(map);
		// Without seconds, setKeys also uses the default, so the TTL is above 60; the call on the
		// next line then cuts it to 60.
		assertTrue(redis.ttl("string_keys_1") > 60);
		redis.setKeys(map, 60);
		assertEquals(Arrays.asList("k1", "4.5"), redis.mget("string_keys_1", "string_keys_2"));
		assertTrue(ttlWithin(redis.ttl("string_keys_2"), 60));

		assertEquals(Long.valueOf(1), redis.setnx("string_nx", "first"));
		assertEquals(Long.valueOf(0), redis.setnx("string_nx", "second"));
		assertEquals(Long.valueOf(1), redis.setnxWithExpire("string_nx_expire", "first", 60L));
		assertTrue(ttlWithin(redis.ttl("string_nx_expire"), 60));

		redis.append("string_1", "-more");
		// Returns the value before the swap, which append had turned into "one-more".
		assertEquals("one-more", redis.getSet("string_1", "new"));
		// The ? matches exactly one character, so only string_1 and string_2 qualify; the results
		// are compared as sets because the order is not fixed.
		assertEquals(new HashSet<Object>(Arrays.asList("new", "2")), new HashSet<Object>(redis.query("string_?")));
		assertEquals(Long.valueOf(80), redis.incrByLong("string_2", 78L));
		assertEquals(Double.valueOf(127.9), redis.incrByDouble("string_keys_2", 123.4D));

		ArrayList<Object> object = new ArrayList<Object>(Arrays.asList("a", 1));
		// A list, neither a string nor a number, must come back equal to what was stored.
		redis.set("string_object", object);
		assertEquals(object, redis.get("string_object"));
	}

	@Test
	public void hashes() {
		redis.hset("hash_1", "f1", "v1");
		redis.hset("hash_1", "f2", 2);
		assertEquals("v1", redis.hget("hash_1", "f1"));
		assertEquals(new HashSet<Object>(Arrays.asList("f1", "f2")), redis.hkeys("hash_1"));
		// The missing field f3 yields null in its slot, and the number 2 reads back as "2".
		assertEquals(Arrays.asList("v1", "2", null), redis.hmget("hash_1", "f1", "f2", "f3"));
		Map<String, Object> all = new HashMap<String, Object>();
		all.put("f1", "v1");
		all.put("f2", "2");
		assertEquals(all, redis.hgetAll("hash_1"));
		assertEquals(1, redis.hdel("hash_1", "f1"));
		assertEquals(0, redis.hdel("hash_1", "f1"));
		// A missing hash reads as null, not as an empty map.
		assertNull(redis.hgetAll("hash_missing"));

		redis.hset_has_expire("hash_expire", "f", "v", 60);
		assertTrue(ttlWithin(redis.ttl("hash_expire"), 60));

		Map<String, Map<String, Object>> keyfieldvalues = new HashMap<String, Map<String, Object>>();
		keyfieldvalues.put("hash_m1", all);
		keyfieldvalues.put("hash_m2", new HashMap<String, Object>(all));
		redis.mhmset(keyfieldvalues);
		assertEquals(all, redis.hgetAll("hash_m2"));
		redis.expire("hash_m2", 60);
		// Only hash_m1 is given an expiry here.
		redis.mehmset(keyfieldvalues, Collections.singletonMap("hash_m1", 60));
		assertEquals(all, redis.hgetAll("hash_m1"));
		assertTrue(ttlWithin(redis.ttl("hash_m1"), 60));
		// a key given no expiry keeps its hash, and loses the TTL it had
		assertEquals(all, redis.hgetAll("hash_m2"));
		assertEquals(Long.valueOf(-1), redis.ttl("hash_m2"));
	}

	@Test
	public void sets() {
		redis.sAdd("set_1", "a");
		redis.sAdd("set_1", 2);
		redis.sAdd("set_1", 2);
		assertEquals(new HashSet<Object>(Arrays.asList("a", "2")), redis.sMembers("set_1"));
		assertEquals(Long.valueOf(1), redis.sRem("set_1", "a"));
		assertEquals("2", redis.sPop("set_1"));
		assertNull(redis.sMembers("set_1"));

		redis.sAdd_has_expire("set_expire", "a", 60);
		assertTrue(ttlWithin(redis.ttl("set_expire"), 60));
	}

	@Test
	public void lists() {
		redis.lpush("list_l", "a");
		redis.lpushList("list_l", new ArrayList<Object>(Arrays.asList("b", "c")));
		// Each pushed value goes to the head, so b and then c land in front of a.
		assertEquals(Arrays.asList("c", "b", "a"), redis.lget("list_l"));
		assertEquals(Long.valueOf(-1), redis.ttl("list_l"));
		redis.lpush_has_expire("list_l_expire", "x", 60);
		assertTrue(ttlWithin(redis.ttl("list_l_expire"), 60));

		redis.rpush("list_r", "a");
		redis.rpushList("list_r", new ArrayList<Object>(Arrays.asList("b", "c")));
		// rpush, unlike lpush, gives the list the 1800-second default.
		assertTrue(ttlWithin(redis.ttl("list_r"), 1800));
		redis.rpush_has_expire("list_r", "d", 60);
		// Pushing with an expiry onto an existing list replaces its TTL with 60.
		assertTrue(ttlWithin(redis.ttl("list_r"), 60));

		// list_l is c, b, a: the head pop takes c and the tail pop takes a, leaving one element.
		assertEquals("c", redis.lpop("list_l"));
		assertEquals("a", redis.rpop("list_l"));
		assertEquals(Long.valueOf(1), redis.lLength("list_l"));
		// Removes one "a" from a, b, c, d; then index 0 becomes B, and the inclusive range 1..2 is
		// c, d.
		assertEquals(Long.valueOf(1), redis.lRemove("list_r", "a"));
		redis.lset("list_r", 0, "B");
		assertEquals("B", redis.lindex("list_r", 0));
		assertEquals(Arrays.asList("c", "d"), redis.lRange("list_r", 1, 2));
		// the cluster service handler does not sort, by design
		assertNull(redis.sort("list_r", "", false, 0, -1));
	}

	@Test
	public void blockingPops() throws Exception {
		RedisServiceHandlerTest.assertBlockingPops(redis);
	}

	/**
	 * While the gateway is off, the facade skips set, get, del and expire. No gateway thread
	 * runs in this JVM to turn it back on.
	 */
	@Test
	public void gatewayOffSkipsSetGetDelAndExpire() {
		redis.set("gateway_key", "before");
		// The flag is static and shared by the whole JVM; the finally restores it, so a failed
		// assertion cannot leave later tests running with the gateway off.
		RedisManager.redisGateWay = false;
		try {
			redis.set("gateway_key", "during");
			assertNull(redis.get("gateway_key"));
			assertEquals(0, redis.del("gateway_key"));
			redis.expire("gateway_key", 60);
		} finally {
			RedisManager.redisGateWay = true;
		}
		// The earlier value is intact, so the set made while the gateway was off was skipped.
		assertEquals("before", redis.get("gateway_key"));
		// Still above 60 because expire(60) was skipped and the 1800-second default remains.
		assertTrue(redis.ttl("gateway_key") > 60);
	}

	/**
	 * A call that Redis refuses (here: the wrong type) is logged, and the caller gets the cluster
	 * handler's fallback value.
	 */
	@Test
	public void refusedCallsGiveTheFallbackValues() {
		redis.set("fallback_string", "abc");
		redis.hset("fallback_hash", "f", "v");
		// Incrementing a non-numeric string is refused and yields null.
		assertNull(redis.incrByLong("fallback_string", 1L));
		assertNull(redis.get("fallback_hash"));
		assertNull(redis.getSet("fallback_hash", "x"));
		// With a hash among the keys, the whole mget gives an empty list rather than one slot per
		// key.
		assertEquals(Collections.emptyList(), redis.mget("fallback_string", "fallback_hash"));
		assertNull(redis.hget("fallback_string", "f"));
		assertEquals(0, redis.hdel("fallback_string", "f"));
		// Taking the length of a hash is refused; the fallback is -1, not 0.
		assertEquals(Long.valueOf(-1), redis.lLength("fallback_hash"));
		// The hash is unchanged, so the refused getSet wrote nothing.
		assertEquals("v", redis.hget("fallback_hash", "f"));
	}
}
