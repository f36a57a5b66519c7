package com.cp.base.db;

/**
 * Plain entity for the Key table: a value stored under a key, with the time it was last written.
 */
public class Key {
    private String key;
    private String value;
    private long last;

    public Key() {
    }

    public Key(String key, String value) {
        this(key, value, System.currentTimeMillis());
    }

    public Key(String key, String value, long last) {
        this.key = key;
        this.value = value;
        this.last = last;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getLast() {
        return last;
    }

    public void setLast(long last) {
        this.last = last;
    }
}
