/*
 * Declares an empty public class with no fields or methods.
 */
package org.fenvetor.redis.servicehandler;

public class RedisServerHandler {
}
