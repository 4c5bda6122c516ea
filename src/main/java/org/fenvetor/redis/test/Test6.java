/*
 * Runs a console smoke test of RedisServiceHandler against its Redis store, covering key, string,
 * hash, set and list commands in that order. main obtains one handler and passes it to five
 * section methods. Each section writes keys under its own prefix and prints every result beside a
 * "must be" expectation for a person to compare, so no check here stops the run on a wrong value.
 * Test values mix String, Integer, Long, Double and Boolean to show how each type reads back. Most
 * sections sweep their prefix with deleteMatchKey, so the expected counts and lengths assume no
 * stale keys with those prefixes.
 */
package org.fenvetor.redis.test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.fenvetor.redis.servicemanager.RedisServiceHandler;

public class Test6 {

	/**
	 * Sections share the one handler and run one after another; a wrong result only shows as a
	 * console mismatch, and the run goes on to the next section.
	 */
	public static void main(String[] args) {
		RedisServiceHandler redisServiceHandler = RedisServiceHandler.getInstance();
		
		testKeys(redisServiceHandler);
		testString(redisServiceHandler);
		testHash(redisServiceHandler);
		testSet(redisServiceHandler);
		testList(redisServiceHandler);
		
		
	}

	/**
	 * Exercises generic key commands on five keys, one per value type. Later steps depend on
	 * earlier ones: the persist check needs the expiry set just before, and the del and
	 * deleteMatchKey counts assume the five keys from the set step are present.
	 */
	private static void testKeys(RedisServiceHandler redisServiceHandler) {
		System.out.println("===【【【开始key】】】");
		System.out.println("===set测试数据");
		redisServiceHandler.set("test-key-set-1", "test-key-set-1");
		redisServiceHandler.set("test-key-set-2", 2);
		redisServiceHandler.set("test-key-set-3", 3L);
		redisServiceHandler.set("test-key-set-4", 4.1D);
		redisServiceHandler.set("test-key-set-5", false);
		System.out.println(redisServiceHandler.get("test-key-set-1") + " must be test-key-set-1");
		System.out.println(redisServiceHandler.get("test-key-set-2") + " must be 2");
		System.out.println(redisServiceHandler.get("test-key-set-3") + " must be 3");
		System.out.println(redisServiceHandler.get("test-key-set-4") + " must be 4.1");
		System.out.println(redisServiceHandler.get("test-key-set-5") + " must be false");

		System.out.println("===验证keys");
		// The pattern matches all five keys written above; a larger count would mean keys with
		// this prefix were left from an earlier run.
		System.out.println(redisServiceHandler.keys("test-key-set-*") +  " must be 5个元素");
		
		System.out.println("===验证exists");
		System.out.println(redisServiceHandler.exists("test-key-set-1") +  " must be true" );
		System.out.println(redisServiceHandler.exists("test-key-set-6") +  " must be false" );
		
		System.out.println("===验证expire,ttl");
		// Only keys 1 and 3 get a 60-second expiry, so ttl on them can only print a number no
		// greater than 60, counting down from the moment expire ran.
		redisServiceHandler.expire("test-key-set-1", 60);
		redisServiceHandler.expire("test-key-set-3", 60);
		System.out.println(redisServiceHandler.ttl("test-key-set-1") +  " must be <=60" );
		System.out.println(redisServiceHandler.ttl("test-key-set-3") +  " must be <=60" );
		
		System.out.println("===验证persist");
		// Removing key 1's expiry makes Redis report a TTL of -1, its value for a key that exists
		// but has no expiry.
		System.out.println(redisServiceHandler.persist("test-key-set-1") );
		System.out.println(redisServiceHandler.ttl("test-key-set-1") +  " must be -1" );
		
		System.out.println("===验证del");
		// del returns the number of keys removed: 1 for the existing key, 0 for test-key-set-6,
		// which was never written.
		System.out.println(redisServiceHandler.del("test-key-set-1") +  " must be 1" );
		System.out.println(redisServiceHandler.del("test-key-set-6") +  " must be 0" );
		
		System.out.println("===验证deleteMatchKey");
		// Key 1 is gone after del, so only keys 2 through 5 match the pattern, giving the expected
		// 4.
		System.out.println(redisServiceHandler.deleteMatchKey("test-key-set-*") +  " must be 4" );
		
		System.out.println(redisServiceHandler.exists("test-key-set-1") +  " must be false" );
		System.out.println(redisServiceHandler.exists("test-key-set-2") +  " must be false" );
		// Deletes again keys that deleteMatchKey should already have removed, so any key it missed
		// is still cleared before the next section.
		System.out.println(redisServiceHandler.del("test-key-set-2") );
		System.out.println(redisServiceHandler.del("test-key-set-3") );
		System.out.println(redisServiceHandler.del("test-key-set-4") );
		System.out.println(redisServiceHandler.del("test-key-set-5") );
		
		System.out.println("===【【【结束key】】】");
	}

	
	/**
	 * Exercises string commands under the test_string prefix. The sweep first matters because
	 * setnx below must find its key absent for the first call to succeed, and the incr checks
	 * assume the values written just below.
	 */
	private static void testString(RedisServiceHandler redisServiceHandler) {
		System.out.println("===【【【开始string】】】");
		
		System.out.println(redisServiceHandler.deleteMatchKey("test_string*"));
		
		redisServiceHandler.set("test_string_set_1", "test_string_set_1");
		redisServiceHandler.set("test_string_set_2", 2);
		redisServiceHandler.set("test_string_set_3", 3L);
		redisServiceHandler.set("test_string_set_4", 4.1D);
		redisServiceHandler.set("test_string_set_5", true);

		System.out.println("===验证set，get");
		System.out.println(redisServiceHandler.get("test_string_set_1") + " must be test_string_set_1");
		System.out.println(redisServiceHandler.get("test_string_set_2") + " must be 2");
		System.out.println(redisServiceHandler.get("test_string_set_2") + " must be 2");
		System.out.println(redisServiceHandler.get("test_string_set_2") + " must be 2");
		System.out.println(redisServiceHandler.get("test_string_set_2") + " must be 2");
		System.out.println(redisServiceHandler.get("test_string_set_2") + " must be 2");
		System.out.println(redisServiceHandler.get("test_string_set_3") + " must be 3");
		System.out.println(redisServiceHandler.get("test_string_set_4") + " must be 4.1");
		System.out.println(redisServiceHandler.get("test_string_set_5") + " must be true");

		System.out.println("===验证mget");
		// mget reads the five keys in one call; the values are expected in argument order, key 1
		// first.
		System.out.println(redisServiceHandler.mget("test_string_set_1","test_string_set_2","test_string_set_3","test_string_set_4","test_string_set_5") );

		System.out.println("===验证set_has_expire");
		// Writes the value and a 60-second expiry together; the ttl line after it should print a
		// number no greater than 60.
		redisServiceHandler.set_has_expire("test_string_set_has_expire_1", "test_string_set_has_expire_1", 60);
		System.out.println(redisServiceHandler.get("test_string_set_has_expire_1") );
		System.out.println(redisServiceHandler.ttl("test_string_set_has_expire_1") );

		Map<String, Object> map = new HashMap<>();
		map.put("test_string_setKeys_1", "test_string_setKeys_1");
		map.put("test_string_setKeys_2", 2);
		map.put("test_string_setKeys_3", 3L);
		map.put("test_string_setKeys_4", 4.1D);
		// Stores each map entry as its own key; HashMap has no fixed iteration order, so the gets
		// below read each key by name rather than relying on order.
		redisServiceHandler.setKeys(map);
		System.out.println("===获取test_string_setKeys的值");
		System.out.println(redisServiceHandler.get("test_string_setKeys_1") );
		System.out.println(redisServiceHandler.get("test_string_setKeys_2") );
		System.out.println(redisServiceHandler.get("test_string_setKeys_3") );
		System.out.println(redisServiceHandler.get("test_string_setKeys_4") );

		map = new HashMap<>();
		map.put("test_string_setKeysWithExpireTime_1", "test_string_setKeysWithExpireTime_1");
		map.put("test_string_setKeysWithExpireTime_2", 2);
		map.put("test_string_setKeysWithExpireTime_3", 3L);
		map.put("test_string_setKeysWithExpireTime_4", 4.1D);
		// Like setKeys above, but each key also receives a 60-second expiry, which the four ttl
		// lines then show.
		redisServiceHandler.setKeys(map, 60);
		System.out.println("===获取test_string_setKeysWithExpireTime的值");
		System.out.println(redisServiceHandler.get("test_string_setKeysWithExpireTime_1") );
		System.out.println(redisServiceHandler.get("test_string_setKeysWithExpireTime_2") );
		System.out.println(redisServiceHandler.get("test_string_setKeysWithExpireTime_3") );
		System.out.println(redisServiceHandler.get("test_string_setKeysWithExpireTime_4") );
		System.out.println("===获取test_string_setKeysWithExpireTime的ttl");
		System.out.println(redisServiceHandler.ttl("test_string_setKeysWithExpireTime_1") );
		System.out.println(redisServiceHandler.ttl("test_string_setKeysWithExpireTime_2") );
		System.out.println(redisServiceHandler.ttl("test_string_setKeysWithExpireTime_3") );
		System.out.println(redisServiceHandler.ttl("test_string_setKeysWithExpireTime_4") );

		System.out.println("===验证setnx");
		// The first setnx stores the value because the opening sweep removed the key; the second
		// finds it present and leaves it, so both get lines print first set value.
		System.out.println(redisServiceHandler.setnx("test_string_setnx", "first set value"));
		System.out.println(redisServiceHandler.get("test_string_setnx"));
		System.out.println(redisServiceHandler.setnx("test_string_setnx", "should not display this value"));
		System.out.println(redisServiceHandler.get("test_string_setnx"));

		System.out.println("===验证append");
		System.out.println(redisServiceHandler.get("test_string_set_1") + " must be test_string_set_1");
		// append adds to the end of the stored string: test_string_set_1 plus -append becomes
		// test_string_set_1-append.
		redisServiceHandler.append("test_string_set_1", "-append");
		System.out.println(redisServiceHandler.get("test_string_set_1") + " must be test_string_set_1-append");

		System.out.println("===验证getset");
		redisServiceHandler.set("test_string_getset_1", "test_string_getset_1");
		// getSet returns the previous value, test_string_getset_1, while storing a new one with a
		// random suffix, so the next get prints something different on every run.
		System.out.println(redisServiceHandler.getSet("test_string_getset_1", "test_string_getset_1" + Math.random()) );
		System.out.println(redisServiceHandler.get("test_string_getset_1") );

		System.out.println("===验证query");
		// Every key written so far in this section, including the expiring and setKeys entries,
		// starts with test_string_, so all of them match.
		System.out.println(redisServiceHandler.query("test_string_*") );
		
		System.out.println("===验证incrByLong");
		System.out.println(redisServiceHandler.get("test_string_set_2") + " must be 2");
		// Adds 78 to the stored 2, so the call returns 80 and the following get reads 80.
		System.out.println(redisServiceHandler.incrByLong("test_string_set_2",78L) );
		System.out.println(redisServiceHandler.get("test_string_set_2") + " must be 80");
		
		System.out.println("===验证incrByDouble");
		System.out.println(redisServiceHandler.get("test_string_set_4") + " must be 4.1");
		// Adds 123.8 to the stored 4.1: 4.1 + 123.8 = 127.9, which the next get is expected to
		// show.
		System.out.println(redisServiceHandler.incrByDouble("test_string_set_4",123.8D)  );
		System.out.println(redisServiceHandler.get("test_string_set_4") + " must be 127.9");


		// test_string* covers every key this section wrote, including those with an expiry, so
		// none of them outlast the section.
		System.out.println(redisServiceHandler.deleteMatchKey("test_string*"));
		
		System.out.println("===【【【结束string】】】");
	}
	
	/**
	 * Exercises hash commands under test_hash_; the opening sweep removes leftovers so hkeys lists
	 * exactly the two fields set below.
	 */
	private static void testHash(RedisServiceHandler redisServiceHandler) {
		System.out.println("===【【【开始hash】】】");
		
		System.out.println(redisServiceHandler.deleteMatchKey("test_hash_*"));
		
		redisServiceHandler.hset("test_hash_hset", "fields1", "hsetvalue1");
		redisServiceHandler.hset("test_hash_hset", "fields2", "hsetvalue2");

		System.out.println("===验证hget");
		System.out.println(redisServiceHandler.hget("test_hash_hset","fields1") +  " must be hsetvalue1" );
		System.out.println(redisServiceHandler.hget("test_hash_hset","fields2") +  " must be hsetvalue2" );

		System.out.println("===验证hkeys");
		System.out.println(redisServiceHandler.hkeys("test_hash_hset") +  " must be [fields1, fields2]" );

		System.out.println("===验证hmget");
		// hmget returns values in the order the field names are given, here hsetvalue1 then
		// hsetvalue2.
		System.out.println(redisServiceHandler.hmget("test_hash_hset", "fields1", "fields2") +  " must be 2 values array" );

		System.out.println("===验证hgetAll");
		System.out.println(redisServiceHandler.hgetAll("test_hash_hset") +  " must be 2 values json" );

		System.out.println("===验证hdel");
		System.out.println(redisServiceHandler.hget("test_hash_hset","fields1") +  " must be hsetvalue1" );
		// hdel returns the number of fields removed; afterwards hget on that field finds nothing,
		// hence the expected null.
		System.out.println(redisServiceHandler.hdel("test_hash_hset","fields1") +  " must be 1" );
		System.out.println(redisServiceHandler.hget("test_hash_hset","fields1") +  " must be null" );

		System.out.println("===验证hset_has_expire");
		// The expiry belongs to the whole hash key, not the single field, which is why ttl is read
		// on the key name.
		redisServiceHandler.hset_has_expire("test_hash_hset_has_expire","field","test_hash_hset_has_expire",60);
		System.out.println(redisServiceHandler.hget("test_hash_hset_has_expire","field") +  " must be test_hash_hset_has_expire" );
		System.out.println(redisServiceHandler.ttl("test_hash_hset_has_expire") +  " must be <=60" );

		System.out.println("===验证mhmset");
		// The outer map goes from hash key to an inner map of field to value; here one key with
		// two fields, which the two hget lines read back.
		Map<String, Map<String, Object>> keyfieldvalues = new HashMap<>();
		Map<String, Object> fieldvalues = new HashMap<>();
		fieldvalues.put("field1", "value1");
		fieldvalues.put("field2", 2);
		keyfieldvalues.put("test_hash_mhmset", fieldvalues);
		redisServiceHandler.mhmset(keyfieldvalues);
		
		System.out.println(redisServiceHandler.hget("test_hash_mhmset","field1") +  " must be value1" );
		System.out.println(redisServiceHandler.hget("test_hash_mhmset","field2") +  " must be 2" );

		System.out.println("===验证mehmset");
		keyfieldvalues = new HashMap<>();
		// Reuses the same field map under a second key; keyexpires pairs each hash key with its
		// expiry in seconds, here 60 for test_hash_mehmset.
		keyfieldvalues.put("test_hash_mehmset", fieldvalues);
		Map<String, Integer> keyexpires = new HashMap<>();
		keyexpires.put("test_hash_mehmset", 60);
		redisServiceHandler.mehmset(keyfieldvalues, keyexpires);
		
		System.out.println(redisServiceHandler.hget("test_hash_mehmset","field1") +  " must be value1" );
		System.out.println(redisServiceHandler.hget("test_hash_mehmset","field2") +  " must be 2" );
		System.out.println(redisServiceHandler.ttl("test_hash_mehmset") +  " must be <=60" );
		

		// Removes all four hashes this section wrote, since they share the test_hash_ prefix.
		System.out.println(redisServiceHandler.deleteMatchKey("test_hash_*"));
		
		System.out.println("===【【【结束hash】】】");
	}


	/**
	 * Exercises set commands on two keys under test_set_. No sweep runs here, so the member counts
	 * assume neither key exists when the section starts.
	 */
	private static void testSet(RedisServiceHandler redisServiceHandler) {
		System.out.println("===【【【开始Set】】】");

		System.out.println("===验证sAdd");
		// Five distinct members of five types are added, so sMembers should report five; adding an
		// equal member again would not grow a set.
		redisServiceHandler.sAdd("test_set_sAdd", "test_set_sAdd");
		redisServiceHandler.sAdd("test_set_sAdd", 2);
		redisServiceHandler.sAdd("test_set_sAdd", 3L);
		redisServiceHandler.sAdd("test_set_sAdd", 4.1D);
		redisServiceHandler.sAdd("test_set_sAdd", false);

		System.out.println("===验证sMembers");
		System.out.println(redisServiceHandler.sMembers("test_set_sAdd") +  " must be 5 values" );

		System.out.println("===验证sPop");
		// sPop removes and returns a random member, so each call prints an unpredictable value;
		// two pops leave three of the five.
		System.out.println(redisServiceHandler.sPop("test_set_sAdd") +  " must be random value" );
		System.out.println(redisServiceHandler.sPop("test_set_sAdd") +  " must be random value" );
		
		System.out.println(redisServiceHandler.sMembers("test_set_sAdd") +  " must be 3 values" );

		System.out.println(redisServiceHandler.sPop("test_set_sAdd") +  " must be random value" );
		System.out.println(redisServiceHandler.sPop("test_set_sAdd") +  " must be random value" );
		System.out.println(redisServiceHandler.sPop("test_set_sAdd") +  " must be random value" );

		// After five pops the set has no members, and Redis drops a set key once it is empty,
		// which the expectation prints as null.
		System.out.println(redisServiceHandler.sMembers("test_set_sAdd") +  " must be null" );
		
		System.out.println("===验证sAdd_has_expire");
		// Every call passes the same 60-second expiry, so whichever call sets it last, ttl on the
		// key stays at most 60.
		redisServiceHandler.sAdd_has_expire("test_set_sAdd_has_expire", "test_set_sAdd_has_expire", 60);
		redisServiceHandler.sAdd_has_expire("test_set_sAdd_has_expire", 2, 60);
		redisServiceHandler.sAdd_has_expire("test_set_sAdd_has_expire", 3L, 60);
		redisServiceHandler.sAdd_has_expire("test_set_sAdd_has_expire", 4.1D, 60);
		redisServiceHandler.sAdd_has_expire("test_set_sAdd_has_expire", false, 60);

		System.out.println(redisServiceHandler.sMembers("test_set_sAdd_has_expire") +  " must be 5 values" );
		System.out.println(redisServiceHandler.ttl("test_set_sAdd_has_expire") +  " must be <=60" );

		System.out.println("===验证sRem");
		// sRem returns how many members it removed: 1 for the value 2 added above.
		System.out.println(redisServiceHandler.sRem("test_set_sAdd_has_expire", 2) +  " must be 1" );

		System.out.println(redisServiceHandler.sMembers("test_set_sAdd_has_expire") +  " must be 4 values" );
		System.out.println(redisServiceHandler.sPop("test_set_sAdd_has_expire") +  " must be random value" );
		System.out.println(redisServiceHandler.sMembers("test_set_sAdd_has_expire") +  " must be 3 values" );

		System.out.println(redisServiceHandler.sPop("test_set_sAdd_has_expire") +  " must be random value" );
		System.out.println(redisServiceHandler.sPop("test_set_sAdd_has_expire") +  " must be random value" );
		// Of five members, sRem removed one and three pops removed three more, leaving one.
		System.out.println(redisServiceHandler.sMembers("test_set_sAdd_has_expire") +  " must be 1 value" );
		System.out.println(redisServiceHandler.ttl("test_set_sAdd_has_expire") +  " must be <=60" );

		System.out.println("===【【【结束Set】】】");
	}


	/**
	 * Exercises list commands under test_list_. The prefix is swept only at the end, so the length
	 * checks assume an earlier run finished and left no list keys. The pop, remove, set and index
	 * steps all work on lists built earlier in this method.
	 */
	private static void testList(RedisServiceHandler redisServiceHandler) {
		System.out.println("===【【【开始List】】】");
		System.out.println("===验证lpush");
		// lpush inserts at the head, so after the five pushes the list reads false, 4.1, 3, 2,
		// test_list_lpush from head to tail.
		redisServiceHandler.lpush("test_list_lpush", "test_list_lpush");
		System.out.println(redisServiceHandler.lLength("test_list_lpush") + " must be 1" );
		redisServiceHandler.lpush("test_list_lpush", 2);
		System.out.println(redisServiceHandler.lLength("test_list_lpush") + " must be 2" );
		redisServiceHandler.lpush("test_list_lpush", 3L);
		System.out.println(redisServiceHandler.lLength("test_list_lpush") + " must be 3" );
		redisServiceHandler.lpush("test_list_lpush", 4.1D);
		System.out.println(redisServiceHandler.lLength("test_list_lpush") + " must be 4" );
		redisServiceHandler.lpush("test_list_lpush", false);
		System.out.println(redisServiceHandler.lLength("test_list_lpush") + " must be 5" );
		System.out.println(redisServiceHandler.lget("test_list_lpush"));

		System.out.println("===验证lpushList");
		ArrayList<Object> values = new ArrayList<>();
		values.add("test_list_lpushList");
		values.add(2);
		values.add(3L);
		values.add(4.1D);
		values.add(false);
		// Pushes the whole list under one key; only the length is checked, so the resulting order
		// is not verified here.
		redisServiceHandler.lpushList("test_list_lpushList", values);
		System.out.println(redisServiceHandler.lLength("test_list_lpushList") + " must be 5" );

		System.out.println("===验证lpush_has_expire");
		redisServiceHandler.lpush_has_expire("test_list_lpush_has_expire", "test_list_lpush_has_expire", 60);
		System.out.println(redisServiceHandler.lLength("test_list_lpush_has_expire") + " must be 1" );
		redisServiceHandler.lpush_has_expire("test_list_lpush_has_expire", 2, 60);
		System.out.println(redisServiceHandler.lLength("test_list_lpush_has_expire") + " must be 2" );
		redisServiceHandler.lpush_has_expire("test_list_lpush_has_expire", 3L, 60);
		System.out.println(redisServiceHandler.lLength("test_list_lpush_has_expire") + " must be 3" );
		redisServiceHandler.lpush_has_expire("test_list_lpush_has_expire", 4.1D, 60);
		System.out.println(redisServiceHandler.lLength("test_list_lpush_has_expire") + " must be 4" );
		redisServiceHandler.lpush_has_expire("test_list_lpush_has_expire", false, 60);
		System.out.println(redisServiceHandler.lLength("test_list_lpush_has_expire") + " must be 5" );
		System.out.println(redisServiceHandler.ttl("test_list_lpush_has_expire") +  " must be <=60" );

		System.out.println("===验证rpush");
		// rpush appends at the tail, keeping call order: test_list_rpush, 2, 3, 4.1, false.
		redisServiceHandler.rpush("test_list_rpush", "test_list_rpush");
		System.out.println(redisServiceHandler.lLength("test_list_rpush") + " must be 1" );
		redisServiceHandler.rpush("test_list_rpush", 2);
		System.out.println(redisServiceHandler.lLength("test_list_rpush") + " must be 2" );
		redisServiceHandler.rpush("test_list_rpush", 3L);
		System.out.println(redisServiceHandler.lLength("test_list_rpush") + " must be 3" );
		redisServiceHandler.rpush("test_list_rpush", 4.1D);
		System.out.println(redisServiceHandler.lLength("test_list_rpush") + " must be 4" );
		redisServiceHandler.rpush("test_list_rpush", false);
		System.out.println(redisServiceHandler.lLength("test_list_rpush") + " must be 5" );
		System.out.println(redisServiceHandler.lget("test_list_rpush"));

		System.out.println("===验证rpushList");
		values = new ArrayList<>();
		values.add("test_list_rpushList");
		values.add(2);
		values.add(3L);
		values.add(4.1D);
		values.add(false);
		redisServiceHandler.rpushList("test_list_rpushList", values);
		System.out.println(redisServiceHandler.lLength("test_list_rpushList") + " must be 5" );
		System.out.println(redisServiceHandler.lget("test_list_rpushList"));

		System.out.println("===验证rpush_has_expire");
		redisServiceHandler.rpush_has_expire("test_list_rpush_has_expire", "test_list_rpush_has_expire", 60);
		System.out.println(redisServiceHandler.lLength("test_list_rpush_has_expire") + " must be 1" );
		redisServiceHandler.rpush_has_expire("test_list_rpush_has_expire", 2, 60);
		System.out.println(redisServiceHandler.lLength("test_list_rpush_has_expire") + " must be 2" );
		redisServiceHandler.rpush_has_expire("test_list_rpush_has_expire", 3L, 60);
		System.out.println(redisServiceHandler.lLength("test_list_rpush_has_expire") + " must be 3" );
		redisServiceHandler.rpush_has_expire("test_list_rpush_has_expire", 4.1D, 60);
		System.out.println(redisServiceHandler.lLength("test_list_rpush_has_expire") + " must be 4" );
		redisServiceHandler.rpush_has_expire("test_list_rpush_has_expire", false, 60);
		System.out.println(redisServiceHandler.lLength("test_list_rpush_has_expire") + " must be 5" );
		System.out.println(redisServiceHandler.ttl("test_list_rpush_has_expire") +  " must be <=60" );

		System.out.println("===验证lpop");
		// Popping from the head returns the last three lpush values first: false, then 4.1, then
		// 3.
		System.out.println(redisServiceHandler.lpop("test_list_lpush") + " must be false" );
		System.out.println(redisServiceHandler.lpop("test_list_lpush") + " must be 4.1" );
		System.out.println(redisServiceHandler.lpop("test_list_lpush") + " must be 3" );

		System.out.println("===验证rpop");
		// Two elements remain; popping from the tail returns the first-pushed test_list_lpush,
		// then 2, and a third pop on the now empty list gives null.
		System.out.println(redisServiceHandler.rpop("test_list_lpush") + " must be test_list_lpush" );
		System.out.println(redisServiceHandler.rpop("test_list_lpush") + " must be 2" );
		System.out.println(redisServiceHandler.rpop("test_list_lpush") + " must be null" );

		System.out.println("===验证lLength");
		System.out.println(redisServiceHandler.lLength("test_list_rpush") +  " must be 5" );
		System.out.println(redisServiceHandler.lget("test_list_rpush"));

		System.out.println("===验证lRemove");
		// Removing the matching element returns 1 and leaves 2, 3, 4.1, false.
		System.out.println(redisServiceHandler.lRemove("test_list_rpush", "test_list_rpush") +  " must be 1" );
		System.out.println(redisServiceHandler.lLength("test_list_rpush") +  " must be 4" );
		System.out.println(redisServiceHandler.lget("test_list_rpush"));

		System.out.println("===验证lset");
		// Index 0 is the head, so 2 is replaced and the list becomes test_list_rpush_lset, 3, 4.1,
		// false with its length unchanged.
		redisServiceHandler.lset("test_list_rpush", 0, "test_list_rpush_lset");
		System.out.println(redisServiceHandler.lLength("test_list_rpush") +  " must be 4" );
		System.out.println(redisServiceHandler.lget("test_list_rpush"));

		System.out.println("===验证lindex");
		System.out.println(redisServiceHandler.lindex("test_list_rpush", 0) +  " must be test_list_rpush_lset" );
		// A negative index counts from the tail, so -1 is the last element, false.
		System.out.println(redisServiceHandler.lindex("test_list_rpush", -1) +  " must be false" );

		System.out.println("===验证lRange");
		// Both bounds are inclusive, so 1 to 1 selects only the second element, 3.
		System.out.println(redisServiceHandler.lRange("test_list_rpush", 1, 1) +  " must be [3]" );
		
		
		System.out.println("===验证lget");
		System.out.println(redisServiceHandler.lget("test_list_rpush") +  " must be 4个元素" );
		
		System.out.println("===验证blpop");
		System.out.println(redisServiceHandler.blpop("test_list_rpush") +  " must be true" );
		
		System.out.println("===验证brpop");
		System.out.println(redisServiceHandler.brpop("test_list_rpush") +  " must be true" );
		// blpop took the head and brpop the tail, so two of the four elements remain.
		System.out.println(redisServiceHandler.lget("test_list_rpush") +  " must be 2个元素" );
		
		System.out.println("===验证sort");
		// Each uid pushed to test_list_uid has string keys for its name and level; the sort calls
		// below find them by putting the uid in place of the * in each pattern.
		redisServiceHandler.lpush("test_list_uid", 1);
		redisServiceHandler.set("test_list_user_name_1", "admin");
		redisServiceHandler.set("test_list_user_level_1", 9999);
		
		redisServiceHandler.lpush("test_list_uid", 2);
		redisServiceHandler.set("test_list_user_name_2", "jack");
		redisServiceHandler.set("test_list_user_level_2", 10);
		
		redisServiceHandler.lpush("test_list_uid", 3);
		redisServiceHandler.set("test_list_user_name_3", "peter");
		redisServiceHandler.set("test_list_user_level_3", 25);
		
		// test_list_uid holds 3, 2, 1 after the three lpush calls. The "#" pattern returns each id
		// itself, followed by the matching name and level keys. The empty BY pattern has no "*",
		// so Redis keeps the list's order.
		System.out.println(redisServiceHandler.sort("test_list_uid", "", false,0,-1, "#","test_list_user_name_*","test_list_user_level_*")  +  " must be [3, peter, 25, 2, jack, 10, 1, admin, 9999]");
		// Sorts the uids by test_list_user_level_<uid>: levels are 9999 for 1, 10 for 2 and 25 for
		// 3, and with true the highest level comes first, giving 1, 3, 2; offset 0 and count 3
		// keep all three.
		System.out.println(redisServiceHandler.sort("test_list_uid", "test_list_user_level_*", true,0,3) +  " must be [1, 3, 2]" );
		
		
		// test_list_* also matches the uid list and the name and level strings, so this one sweep
		// removes every key the list section created.
		System.out.println(redisServiceHandler.deleteMatchKey("test_list_*"));
		
		System.out.println("===【【【结束List】】】");
	}
}
