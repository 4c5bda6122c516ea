/*
 * Holds one server as the config loader builds it: params arrive through addServerAttr and are
 * read back through getServerAttrMap.
 */
package org.fenvetor.redis.domain;

import java.util.HashMap;
import java.util.Map;

/**
 * One configured Redis server: its name, address and the params given under it.
 */
public class RedisServerDomain {

    private String name;

    private String host;

    private Integer port;

    /**
     * getServerAttrMap hands out this map itself, so changes a caller makes to it change this
     * server's params.
     */
    private Map<String, String> serverAttrMap = new HashMap<String, String>();

    /**
     * A param name given twice keeps the later value.
     */
    public void addServerAttr(String name, String value) {
        serverAttrMap.put(name, value);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Map<String, String> getServerAttrMap() {
        return serverAttrMap;
    }
}
