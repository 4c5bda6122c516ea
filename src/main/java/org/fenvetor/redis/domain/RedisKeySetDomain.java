/*
 * Holds the parsed configuration as a lazily created singleton. The key patterns and the execution
 * parameters sit in static fields shared across all instances, while the cluster flag and the
 * redirect limit are stored per instance.
 */
package org.fenvetor.redis.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RedisKeySetDomain {

    private static RedisKeySetDomain redis_KeySetDomain = null;

    /**
     * Static and final, so every instance shares one list; addKeyPattern appends without checking
     * for duplicates.
     */
    private final static List<RedisKeyPatternDomain> keyPatternList = new ArrayList<RedisKeyPatternDomain>();

    private Boolean useCluster;

    private Integer maxRedirects;

    /**
     * Null until the first addServerExecuteParam creates it.
     */
    private static Map<String, String> serverExecuteParam;

    public static void addServerExecuteParam(String name, String value) {
        if (serverExecuteParam == null) {
            serverExecuteParam = new HashMap<String, String>();
        }
        // A repeated name overwrites the earlier value.
        serverExecuteParam.put(name, value);
    }

    /**
     * Values come back as the strings stored, e.g. "1800" for default_expire_seconds.
     */
    public static Object getServerExecuteParam(String key) {
        return serverExecuteParam.get(key);
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private RedisKeySetDomain() {

    }

    public static RedisKeySetDomain getInstance() {
        if (redis_KeySetDomain == null) {
            redis_KeySetDomain = new RedisKeySetDomain();
        }
        return redis_KeySetDomain;
    }

    public void addKeyPattern(RedisKeyPatternDomain redis_KeyPattern_defDomain) {
        keyPatternList.add(redis_KeyPattern_defDomain);
    }

    public List<RedisKeyPatternDomain> getKeyPatternList() {
        return keyPatternList;
    }

    /**
     * Null until setUseCluster is called.
     */
    public Boolean getUseCluster() {
        return useCluster;
    }

    public void setUseCluster(Boolean useCluster) {
        this.useCluster = useCluster;
    }

    public Integer getMaxRedirects() {
        return maxRedirects;
    }

    public void setMaxRedirects(Integer maxRedirects) {
        this.maxRedirects = maxRedirects;
    }
}
