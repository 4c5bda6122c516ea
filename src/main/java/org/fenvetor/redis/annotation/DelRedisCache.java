/*
 * Method annotation kept at runtime, so reflection can read its one required key string.
 */
package org.fenvetor.redis.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DelRedisCache {
	public String key();
}
