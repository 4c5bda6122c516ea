/*
 * Stores the int 111 under key testBigDecimal through RedisServiceHandler.getInstance(), then
 * reads it back and prints it.
 */
package org.fenvetor.redis.test;

import org.fenvetor.redis.servicemanager.RedisServiceHandler;

public class Test5 {
	public static void main(String[] args) {
		RedisServiceHandler redisServiceHandler = RedisServiceHandler.getInstance();
		
		redisServiceHandler.set("testBigDecimal", 111);
		System.out.println(redisServiceHandler.get("testBigDecimal"));
	}
}
