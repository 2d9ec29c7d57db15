package com.nortevik.client.jdbc.utils;

/**
 * One entry of a string cache: a key, its value and the expiry time of the value. Entries are equal
 * when their keys are.
 */
public class DSStringCacheEntry {

    public final String key;
    public final String value;
    public final long expiry;

    public DSStringCacheEntry(String key, String value, long expiry) {
        this.key = key;
        this.value = value;
        this.expiry = expiry;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof DSStringCacheEntry) && key.equals(((DSStringCacheEntry) other).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
