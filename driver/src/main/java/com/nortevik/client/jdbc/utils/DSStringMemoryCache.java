/*
 * Keeps string values in a map in memory, keyed by the given key, lowercased with Locale.ROOT when
 * the cache is not case sensitive, so "Host" and "HOST" then share one entry. Every public method
 * synchronizes on the cache, and entries keep their key as given.
 */
package com.nortevik.client.jdbc.utils;

import com.nortevik.client.support.ILogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A string cache held in memory.
 */
public class DSStringMemoryCache extends DSStringCache {

    /**
     * A LinkedHashMap, so getValues lists entries in the order their map keys were first stored;
     * replacing a value keeps its place.
     */
    private final Map<String, DSStringCacheEntry> m_entries = new LinkedHashMap<String, DSStringCacheEntry>();

    public DSStringMemoryCache(ILogger logger, boolean isCaseSensitive, boolean canContainNulls) {
        super(logger, isCaseSensitive, canContainNulls);
    }

    @Override
    public synchronized String getValue(String key) {
        DSStringCacheEntry entry = (null == key) ? null : m_entries.get(mapKey(key));
        return (null == entry) ? null : entry.value;
    }

    @Override
    public synchronized long getExpiry(String key) {
        DSStringCacheEntry entry = (null == key) ? null : m_entries.get(mapKey(key));
        return (null == entry) ? 0 : entry.expiry;
    }

    @Override
    public synchronized boolean setValue(String key, String value, long expiry) {
        // A null value is stored only when nulls are allowed, and getValue then returns null for
        // it just as for a missing key.
        if (null == key || (null == value && !m_canContainNulls)) {
            return false;
        }
        m_entries.put(mapKey(key), new DSStringCacheEntry(key, value, expiry));
        return true;
    }

    /**
     * Adds the entries whose keys are not cached yet; cached values are kept.
     */
    public synchronized void addValuesWithoutReplacement(Collection<DSStringCacheEntry> entries) {
        for (DSStringCacheEntry entry : entries) {
            // Entries with a null key or a refused null value are skipped without notice.
            if (null != entry.key && (null != entry.value || m_canContainNulls)
                    && !m_entries.containsKey(mapKey(entry.key))) {
                m_entries.put(mapKey(entry.key), entry);
            }
        }
    }

    /**
     * @return a copy of all cached entries
     */
    public synchronized Collection<DSStringCacheEntry> getValues() {
        return new ArrayList<DSStringCacheEntry>(m_entries.values());
    }

    private String mapKey(String key) {
        return m_isCaseSensitive ? key : key.toLowerCase(Locale.ROOT);
    }
}
