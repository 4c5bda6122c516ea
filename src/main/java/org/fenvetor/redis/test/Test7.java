/*
 * Calls setnx twice on key AAA, then setnxWithExpire once on AAA and twice on AAA2, and prints
 * each returned value so repeated writes to one key can be compared.
 */
package org.fenvetor.redis.test;

import org.fenvetor.redis.servicemanager.RedisServiceHandler;

public class Test7 {
	public static void main(String[] args) {
		RedisServiceHandler redisServiceHandler = RedisServiceHandler.getInstance();
		
		System.out.println(redisServiceHandler.setnx("AAA", 10000000000l));
		System.out.println(redisServiceHandler.setnx("AAA", 999l));
		
		System.out.println(redisServiceHandler.setnxWithExpire("AAA", 10000000000l,500l));
		System.out.println(redisServiceHandler.setnxWithExpire("AAA2", 9990l,600l));
		System.out.println(redisServiceHandler.setnxWithExpire("AAA2", 10000000000l,700l));
	}
}
