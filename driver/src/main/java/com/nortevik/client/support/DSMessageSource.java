package com.nortevik.client.support;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Message source over .properties bundles. A message "KEY=text {0}" is formatted with MessageFormat and
 * prefixed with "[vendor][component] ". A key raised with different numbers of parameters may have a
 * "KEY.n" entry for n parameters, which is used before "KEY". An optional "KEY.sqlstate=XXXXX" entry gives
 * the SQLSTATE of the error raised with that key. A key without a message (or a literal text passed as the
 * key) yields the key itself.
 */
public class DSMessageSource implements IMessageSource {

    private static final String SQLSTATE_SUFFIX = ".sqlstate";

    private final Map<Integer, String[]> m_components = new ConcurrentHashMap<Integer, String[]>();

    private volatile String m_vendorName;

    @Override
    public void registerMessages(String bundleBaseName, int componentId, String componentName) {
        m_components.put(componentId, new String[] {bundleBaseName, componentName});
    }

    @Override
    public void setVendorName(String vendorName) {
        m_vendorName = vendorName;
    }

    @Override
    public String loadMessage(Locale locale, int componentId, String key, String[] params) {
        int count = null == params ? 0 : params.length;
        String pattern = null == key ? null : lookup(locale, componentId, key + "." + count);
        if (null == pattern) {
            pattern = lookup(locale, componentId, key);
        }
        if (null == pattern) {
            return fallbackText(key, params);
        }
        StringBuilder sb = new StringBuilder();
        if (null != m_vendorName) {
            sb.append('[').append(m_vendorName).append(']');
        }
        String componentName = m_components.get(componentId)[1];
        if (null != componentName) {
            sb.append('[').append(componentName).append(']');
        }
        if (sb.length() > 0) {
            sb.append(' ');
        }
        MessageFormat format = new MessageFormat(pattern, null == locale ? Locale.getDefault() : locale);
        return sb.append(format.format(null == params ? new Object[0] : params)).toString();
    }

    @Override
    public String loadSqlState(Locale locale, int componentId, String key) {
        return null == key ? null : lookup(locale, componentId, key + SQLSTATE_SUFFIX);
    }

    /**
     * Text for a key that has no message: the key, followed by each parameter it does not already show.
     */
    static String fallbackText(String key, String[] params) {
        StringBuilder sb = new StringBuilder(null == key ? "" : key);
        for (int i = 0; null != params && i < params.length; i++) {
            String p = params[i];
            if (null != p && !p.isEmpty() && sb.indexOf(p) < 0) {
                sb.append(sb.length() > 0 ? " " : "").append(p);
            }
        }
        return sb.toString();
    }

    private String lookup(Locale locale, int componentId, String key) {
        String[] component = m_components.get(componentId);
        if (null == component || null == key || key.isEmpty()) {
            return null;
        }
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(component[0],
                    null == locale ? Locale.getDefault() : locale, DSMessageSource.class.getClassLoader());
            return bundle.containsKey(key) ? bundle.getString(key) : null;
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
