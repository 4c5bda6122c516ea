/*
 * Declares a public class with no fields or methods.
 */
package org.fenvetor.redis.redishandler;

public class ConnectionHandler {
}
