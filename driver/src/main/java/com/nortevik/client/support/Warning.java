package com.nortevik.client.support;

import java.util.Locale;

/**
 * A warning: a code, the component whose messages hold its text, and a message key (or a literal text)
 * with its parameters. The text is resolved through a message source when it is reported.
 */
public class Warning {

    private final WarningCode m_code;
    private final int m_componentId;
    private final String m_msgKey;
    private final String[] m_msgParams;

    public Warning(WarningCode code, int componentId, String msgKey) {
        this(code, componentId, msgKey, null);
    }

    public Warning(WarningCode code, int componentId, String msgKey, String[] msgParams) {
        m_code = code;
        m_componentId = componentId;
        m_msgKey = msgKey;
        m_msgParams = msgParams;
    }

    public WarningCode getWarningCode() {
        return m_code;
    }

    /**
     * @return the warning text from the given message source, or the key itself when there is no message.
     */
    public String getMessage(IMessageSource source, Locale locale) {
        if (null == source) {
            return DSMessageSource.fallbackText(m_msgKey, m_msgParams);
        }
        return source.loadMessage(locale, m_componentId, m_msgKey, m_msgParams);
    }
}
