/*
 * Exercises each group of facade calls in pool mode, one test per data type, on a single facade
 * flushed once for the class, so tests keep to their own key prefixes. assertBlockingPops is
 * static so that ClusterModeTest can run the same checks. The last test stores values whose
 * deserialization always fails. For each handler read, it checks that the pooled connection was
 * still borrowed while the value was decoded and was back in the pool afterwards.
 */
package org.fenvetor.redis.servicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The facade in pool mode against the Redis on 127.0.0.1:6379.
 */
public class RedisServiceHandlerTest {
	private static RedisServiceHandler redis;

	@BeforeClass
	public static void start() {
		redis = RedisServiceHandler.getInstance();
		redis.flushAll();
	}

	/**
	 * Accepts only 1..max: -1 for no expiry and -2 for a missing key both fail, so a TTL of 30
	 * passes for max 60 and -1 does not.
	 */
	private static boolean ttlWithin(long ttl, long max) {
		return ttl > 0 && ttl <= max;
	}

	@Test
	public void keys() {
		redis.set("key_1", "abc");
		redis.set("key_2", 2);
		assertEquals(new HashSet<String>(Arrays.asList("key_1", "key_2")), redis.keys("key_*"));
		// No match gives an empty set, whereas query with no match gives null.
		assertTrue(redis.keys("nothing_*").isEmpty());
		assertTrue(redis.exists("key_1"));
		assertFalse(redis.exists("key_3"));
		assertEquals(Long.valueOf(3), redis.getRedisKeyHandler().size("key_1"));
		assertEquals(Long.valueOf(0), redis.getRedisKeyHandler().size("key_3"));

		redis.expire("key_1", 60);
		assertTrue(ttlWithin(redis.ttl("key_1"), 60));
		assertEquals(Long.valueOf(1), redis.persist("key_1"));
		assertEquals(Long.valueOf(-1), redis.ttl("key_1"));

		assertEquals(1, redis.del("key_1"));
		assertEquals(0, redis.del("key_1"));
		redis.set("key_3", 3);
		// Matches key_2 and key_3 after key_1 was deleted, so the result is 2.
		assertEquals(2, redis.deleteMatchKey("key_*"));
		assertFalse(redis.exists("key_2"));
	}

	@Test
	public void strings() {
		redis.set("string_1", "one");
		redis.set("string_2", 2);
		// set without an expiry takes default_expire_seconds
		assertTrue(ttlWithin(redis.ttl("string_1"), 1800));
		assertEquals("one", redis.get("string_1"));
		// mget keeps argument order and puts null where a key is missing.
		assertEquals(Arrays.asList("one", "2", null), redis.mget("string_1", "string_2", "string_missing"));
		assertNull(redis.get("string_missing"));

		redis.set_has_expire("string_expire", "e", 60);
		assertTrue(ttlWithin(redis.ttl("string_expire"), 60));

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("string_keys_1", "k1");
		map.put("string_keys_2", 4.5D);
		redis.setKeys(map);
		assertEquals(Arrays.asList("k1", "4.5"), redis.mget("string_keys_1", "string_keys_2"));
		// A TTL between 60 and 1800 shows the default expiry rather than a short one.
		assertTrue(ttlWithin(redis.ttl("string_keys_1"), 1800) && redis.ttl("string_keys_1") > 60);
		map.put("string_keys_1", "k1b");
		// Overwrites string_keys_1 and cuts both TTLs to 60.
		redis.setKeys(map, 60);
		assertEquals("k1b", redis.get("string_keys_1"));
		assertTrue(ttlWithin(redis.ttl("string_keys_2"), 60));

		assertEquals(Long.valueOf(1), redis.setnx("string_nx", "first"));
		// The key already exists, so setnx answers 0 and keeps "first".
		assertEquals(Long.valueOf(0), redis.setnx("string_nx", "second"));
		assertEquals("first", redis.get("string_nx"));
		assertEquals(Long.valueOf(1), redis.setnxWithExpire("string_nx_expire", "first", 60L));
		assertTrue(ttlWithin(redis.ttl("string_nx_expire"), 60));

		redis.append("string_1", "-more");
		assertEquals("one-more", redis.get("string_1"));
		// getSet hands back the old value; the next read shows the new one.
		assertEquals("one-more", redis.getSet("string_1", "new"));
		assertEquals("new", redis.get("string_1"));
		assertEquals(new HashSet<Object>(Arrays.asList("new", "2")), new HashSet<Object>(redis.query("string_?")));
		// When no key matches, the result reads as null, not as an empty collection.
		assertNull(redis.query("nothing_*"));

		// string_2 held 2, so adding 78 gives 80, stored as the string "80".
		assertEquals(Long.valueOf(80), redis.incrByLong("string_2", 78L));
		assertEquals("80", redis.get("string_2"));
		// string_keys_2 held 4.5, so adding 123.4 gives 127.9.
		assertEquals(Double.valueOf(127.9), redis.incrByDouble("string_keys_2", 123.4D));

		// other objects go through Java serialization and come back equal
		ArrayList<Object> object = new ArrayList<Object>(Arrays.asList("a", 1));
		redis.set("string_object", object);
		assertEquals(object, redis.get("string_object"));
	}

	@Test
	public void hashes() {
		redis.hset("hash_1", "f1", "v1");
		redis.hset("hash_1", "f2", 2);
		assertEquals("v1", redis.hget("hash_1", "f1"));
		assertEquals(new HashSet<Object>(Arrays.asList("f1", "f2")), redis.hkeys("hash_1"));
		// The missing field f3 yields null in its slot; the number 2 reads back as "2".
		assertEquals(Arrays.asList("v1", "2", null), redis.hmget("hash_1", "f1", "f2", "f3"));
		Map<String, Object> all = new HashMap<String, Object>();
		all.put("f1", "v1");
		all.put("f2", "2");
		assertEquals(all, redis.hgetAll("hash_1"));
		assertEquals(1, redis.hdel("hash_1", "f1"));
		assertEquals(0, redis.hdel("hash_1", "f1"));
		assertNull(redis.hget("hash_1", "f1"));
		// A missing hash reads as null rather than as an empty map.
		assertNull(redis.hgetAll("hash_missing"));

		redis.hset_has_expire("hash_expire", "f", "v", 60);
		assertTrue(ttlWithin(redis.ttl("hash_expire"), 60));

		Map<String, Map<String, Object>> keyfieldvalues = new HashMap<String, Map<String, Object>>();
		keyfieldvalues.put("hash_m1", all);
		keyfieldvalues.put("hash_m2", new HashMap<String, Object>(all));
		redis.mhmset(keyfieldvalues);
		assertEquals(all, redis.hgetAll("hash_m1"));
		assertEquals(all, redis.hgetAll("hash_m2"));

		// a key given no expiry keeps its hash, and loses the TTL it had
		redis.expire("hash_m2", 60);
		Map<String, Integer> keyexpires = new HashMap<String, Integer>();
		keyexpires.put("hash_m1", 60);
		redis.mehmset(keyfieldvalues, keyexpires);
		assertTrue(ttlWithin(redis.ttl("hash_m1"), 60));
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
		// Removing a member that is no longer there answers 0.
		assertEquals(Long.valueOf(0), redis.sRem("set_1", "a"));
		assertEquals("2", redis.sPop("set_1"));
		// an emptied set reads as null
		assertNull(redis.sMembers("set_1"));
		// Popping from an empty set also gives null.
		assertNull(redis.sPop("set_1"));

		redis.sAdd_has_expire("set_expire", "a", 60);
		assertTrue(ttlWithin(redis.ttl("set_expire"), 60));
	}

	@Test
	public void lists() {
		redis.lpush("list_l", "a");
		redis.lpush("list_l", 2);
		ArrayList<Object> values = new ArrayList<Object>(Arrays.asList((Object) "b", "c"));
		redis.lpushList("list_l", values);
		// Each value is pushed to the head: a, then 2, b and c, which reverses them to c, b, 2, a.
		assertEquals(Arrays.asList("c", "b", "2", "a"), redis.lget("list_l"));
		// lpush sets no expiry, rpush takes the default one
		assertEquals(Long.valueOf(-1), redis.ttl("list_l"));
		redis.lpush_has_expire("list_l_expire", "x", 60);
		assertTrue(ttlWithin(redis.ttl("list_l_expire"), 60));

		redis.rpush("list_r", "a");
		redis.rpushList("list_r", values);
		assertTrue(ttlWithin(redis.ttl("list_r"), 1800));
		redis.rpush_has_expire("list_r", "d", 60);
		assertTrue(ttlWithin(redis.ttl("list_r"), 60));
		// rpushList appends b and c in order, and d was pushed last.
		assertEquals(Arrays.asList("a", "b", "c", "d"), redis.lget("list_r"));

		assertEquals("c", redis.lpop("list_l"));
		assertEquals("a", redis.rpop("list_l"));
		// After popping c and a, b and 2 remain, so the length is 2.
		assertEquals(Long.valueOf(2), redis.lLength("list_l"));
		// A missing list has length 0 and pops null.
		assertEquals(Long.valueOf(0), redis.lLength("list_missing"));
		assertNull(redis.lpop("list_missing"));

		assertEquals(Long.valueOf(1), redis.lRemove("list_r", "a"));
		redis.lset("list_r", 0, "B");
		assertEquals("B", redis.lindex("list_r", 0));
		// list_r is now B, c, d; index -1 counts from the tail and gives d.
		assertEquals("d", redis.lindex("list_r", -1));
		assertEquals(Arrays.asList("c", "d"), redis.lRange("list_r", 1, 2));
		assertNull(redis.lget("list_missing"));

		redis.rpush("list_ids", 1);
		redis.rpush("list_ids", 2);
		redis.rpush("list_ids", 3);
		redis.set("list_weight_1", 30);
		redis.set("list_weight_2", 10);
		redis.set("list_weight_3", 20);
		// Ids 1, 2 and 3 weigh 30, 10 and 20. With the flag true, the ids come in falling weight
		// order, 1, 3, 2, taking 3 from offset 0.
		assertEquals(Arrays.asList("1", "3", "2"), redis.sort("list_ids", "list_weight_*", true, 0, 3));
		// With the flag false, the order is rising weight, 2, 3, 1, and a count of 1 keeps only 2.
		assertEquals(Arrays.asList("2"), redis.sort("list_ids", "list_weight_*", false, 0, 1));
		// The get patterns "#" and "list_weight_*" return each id followed by its weight, for the
		// first 2 ids: 1, 30, 3, 20.
		assertEquals(Arrays.asList("1", "30", "3", "20"),
				redis.sort("list_ids", "list_weight_*", true, 0, 2, "#", "list_weight_*"));
	}

	@Test
	public void blockingPops() throws Exception {
		assertBlockingPops(redis);
	}

	/**
	 * blpop waits until another connection pushes, then takes that element; brpop takes the tail.
	 */
	static void assertBlockingPops(RedisServiceHandler redis) throws Exception {
		// A separate thread runs blpop so that this thread can push while it waits.
		ExecutorService waiter = Executors.newSingleThreadExecutor();
		try {
			Future<Boolean> popped = waiter.submit(() -> redis.blpop("list_block"));
			Thread.sleep(300);
			// Not done after 300 ms, which shows blpop is blocked on the empty list.
			assertFalse(popped.isDone());
			redis.rpush("list_block", "a");
			assertTrue(popped.get(5, TimeUnit.SECONDS));
			assertEquals(Long.valueOf(0), redis.lLength("list_block"));
		} finally {
			// shutdownNow interrupts the waiter if blpop never returned, so a failure does not
			// leave it blocked.
			waiter.shutdownNow();
		}
		redis.rpushList("list_block", new ArrayList<Object>(Arrays.asList("a", "b", "c")));
		// From a, b, c, the tail pop takes c and the head pop takes a, leaving b.
		assertTrue(redis.brpop("list_block"));
		assertTrue(redis.blpop("list_block"));
		assertEquals(Arrays.asList("b"), redis.lget("list_block"));
	}

	/**
	 * A value that cannot be read back: while it is read, it notes how many connections of its
	 * pool are out.
	 */
	static class Unreadable implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Set by the test before the read loop; readObject has no other way to reach the pool.
		 */
		static RedisPool pool;
		/**
		 * Reset to -1 before each read, so a read that never decodes the value fails the check.
		 */
		static int activeWhileRead;

		private void readObject(ObjectInputStream in) throws IOException {
			// Recorded during deserialization, while the handler still holds its connection.
			activeWhileRead = pool.getJedisPool().getNumActive();
			throw new InvalidObjectException("unreadable");
		}
	}

	private interface Read {
		Object from(RedisPool pool) throws Exception;
	}

	@Test
	public void aReadKeepsItsConnectionUntilTheValueIsReadAndGivesItBackOnce() throws Exception {
		Unreadable unreadable = new Unreadable();
		// Writing an Unreadable succeeds; only reading it back fails.
		redis.set("unreadable_string", unreadable);
		redis.hset("unreadable_hash", "f", unreadable);
		redis.sAdd("unreadable_set", unreadable);
		// Four copies because lpop and rpop each remove one, and lRange and sort still need
		// elements after them.
		redis.rpushList("unreadable_list", new ArrayList<Object>(Arrays.asList(unreadable, unreadable, unreadable, unreadable)));
		// sMembers runs before sPop, which removes the set's only member, and get runs before
		// getSet.
		List<Read> reads = Arrays.asList(pool -> pool.getStringHandler().get("unreadable_string"),
				pool -> pool.getStringHandler().mget("unreadable_string"),
				pool -> pool.getStringHandler().getSet("unreadable_string", unreadable),
				pool -> pool.getHashHandler().hget("unreadable_hash", "f"),
				pool -> pool.getHashHandler().hmget("unreadable_hash", "f"),
				pool -> pool.getHashHandler().hgetAll("unreadable_hash"),
				pool -> pool.getSetHandler().sMembers("unreadable_set"),
				pool -> pool.getSetHandler().sPop("unreadable_set"),
				pool -> pool.getListHandler().lpop("unreadable_list"),
				pool -> pool.getListHandler().rpop("unreadable_list"),
				pool -> pool.getListHandler().lRange("unreadable_list", 0, -1),
				pool -> pool.getListHandler().sort("unreadable_list", "nosort", false, 0, 2));
		// Each read calls a handler of this one pool directly, bypassing the facade's routing.
		Unreadable.pool = RedisManager.getInstance().getReadRedisPool("unreadable_string");
		for (int i = 0; i < reads.size(); i++) {
			Unreadable.activeWhileRead = -1;
			try {
				assertNull(reads.get(i).from(Unreadable.pool));
			} catch (RuntimeException e) {
				// get and getSet throw on a value they cannot read
			}
			// A value of 1 shows the connection was still borrowed while the value was decoded;
			// the index in the message names the failing read.
			assertEquals("read " + i, 1, Unreadable.activeWhileRead);
			// A value of 0 afterwards shows the connection went back to the pool despite the
			// failed decode.
			assertEquals("read " + i, 0, Unreadable.pool.getJedisPool().getNumActive());
		}
	}
}
