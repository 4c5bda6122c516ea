package org.fenvetor.redis.domain;

/**
 * A key and its value, with the index of the servers block that serves the key.
 */
public class RedisKeyServerIndexDomain {

    private int index;

    private String key;

    private Object value;

    public RedisKeyServerIndexDomain(int index, String key, Object value) {
        this.index = index;
        this.key = key;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
