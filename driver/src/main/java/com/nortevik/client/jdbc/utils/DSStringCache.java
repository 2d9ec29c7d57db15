package com.nortevik.client.jdbc.utils;

import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * A cache of string values by string key, each value with an expiry time.
 */
public abstract class DSStringCache {

    protected ILogger m_logger;
    protected boolean m_isCaseSensitive;
    protected boolean m_canContainNulls;

    /**
     * @param logger the logger to write to
     * @param isCaseSensitive whether keys that differ only in case are different keys
     * @param canContainNulls whether a null value may be stored
     */
    protected DSStringCache(ILogger logger, boolean isCaseSensitive, boolean canContainNulls) {
        m_logger = logger;
        m_isCaseSensitive = isCaseSensitive;
        m_canContainNulls = canContainNulls;
    }

    /**
     * @return the value cached for the key, or null when there is none
     */
    public abstract String getValue(String key) throws ErrorException;

    /**
     * @return the expiry time cached for the key, or 0 when there is none
     */
    public abstract long getExpiry(String key) throws ErrorException;

    /**
     * Caches the value and expiry time for the key, replacing any earlier value.
     *
     * @return true if the value was stored, false if the cache refuses it
     */
    public abstract boolean setValue(String key, String value, long expiry) throws ErrorException;
}
