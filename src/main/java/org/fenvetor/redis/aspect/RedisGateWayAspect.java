package org.fenvetor.redis.aspect;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.fenvetor.redis.servicemanager.RedisManager;

@Aspect
public class RedisGateWayAspect {
    private static Log logger = LogFactory.getLog(RedisGateWayAspect.class);

    @Around(value = "@annotation(org.fenvetor.redis.annotation.RedisGateWay)")
    public Object addCache(ProceedingJoinPoint jp) throws Throwable {
        // The join point proceeds only while the gateway flag is on; with the flag off, null is
        // returned and the method is not proceeded.
        if(RedisManager.redisGateWay) {
            return jp.proceed();
        }
        return null;
    }
}
