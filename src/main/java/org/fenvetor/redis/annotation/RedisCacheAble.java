/*
 * Method annotation kept at runtime, carrying a required key, an optional condition (empty by
 * default) and an expiration (-1 by default).
 */
package org.fenvetor.redis.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RedisCacheAble {
	public String key();
	
	public String condition() default "";
	
	public int expiration() default -1;
}
