package com.nortevik.client.jdbc.core;

import com.nortevik.client.dsi.core.utilities.Variant;
import com.nortevik.client.support.DSMessageSource;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.IMessageSource;
import com.nortevik.client.support.exceptions.ErrorException;
import com.nortevik.client.support.exceptions.ExceptionBuilder;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the DSI driver: keeps the driver properties, the message source, and the messages of the
 * common JDBC component (105).
 */
public abstract class DSDriver {

    /** Component id of the common JDBC messages. */
    public static final int COMMON_COMPONENT_ID = 105;

    private static final String COMMON_MESSAGES = "com.nortevik.client.jdbc.core.messages";

    /** Builds the errors of the common JDBC component. */
    public static ExceptionBuilder s_CommonMessages = new ExceptionBuilder(COMMON_COMPONENT_ID);

    /** The message source of the driver; subclasses register their own components with it. */
    protected DSMessageSource m_msgSrc = new DSMessageSource();

    private final Map<Integer, Variant> m_properties = new ConcurrentHashMap<Integer, Variant>();

    /**
     * @param componentName the name of the driver component, shown with its messages
     * @throws ErrorException if the driver cannot be set up
     */
    protected DSDriver(String componentName) throws ErrorException {
        m_msgSrc.registerMessages(COMMON_MESSAGES, COMMON_COMPONENT_ID, componentName);
    }

    /**
     * @return the driver log
     */
    public abstract ILogger getDriverLog();

    public IMessageSource getMessageSource() {
        return m_msgSrc;
    }

    /**
     * @return the locale the driver's messages are given in
     */
    public Locale getLocale() {
        return Locale.getDefault();
    }

    /**
     * @return the value of the driver property, or null if it is not set
     */
    public Variant getProperty(int key) {
        return m_properties.get(Integer.valueOf(key));
    }

    protected void setProperty(int key, Variant value) {
        m_properties.put(Integer.valueOf(key), value);
    }
}
