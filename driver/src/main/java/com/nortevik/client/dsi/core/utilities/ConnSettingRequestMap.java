package com.nortevik.client.dsi.core.utilities;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The connection settings requested by the user, by key (case-insensitive). Values of hidden keys, and of
 * keys ending in "PWD", are shown as "****" when the map is printed or logged.
 */
public class ConnSettingRequestMap {

    private static final String MASK = "****";

    private final Map<String, Variant> m_settings = new TreeMap<String, Variant>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> m_hiddenKeys = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

    public void setProperty(String key, Variant value) {
        m_settings.put(key, value);
    }

    /**
     * @return the value of the key, or null when it is not set.
     */
    public Variant getProperty(String key) {
        return m_settings.get(key);
    }

    public Iterator<String> getKeysIterator() {
        return Collections.unmodifiableSet(m_settings.keySet()).iterator();
    }

    /**
     * Marks keys whose values must not appear in logs or printed output.
     */
    public void setHiddenKey(String... keys) {
        Collections.addAll(m_hiddenKeys, keys);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Variant> e : m_settings.entrySet()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            String key = e.getKey();
            boolean hidden = m_hiddenKeys.contains(key) || key.toUpperCase().endsWith("PWD");
            sb.append(key).append('=').append(hidden ? MASK : (null == e.getValue() ? null : e.getValue().getString()));
        }
        return sb.append('}').toString();
    }
}
