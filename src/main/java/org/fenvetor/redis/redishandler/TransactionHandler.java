/*
 * Declares the class with no fields, methods or constructors of its own.
 */
package org.fenvetor.redis.redishandler;

public class TransactionHandler {
}
