package com.nortevik.client.support.exceptions;

import com.nortevik.client.support.IMessageSource;

import java.util.Locale;

/**
 * An error carrying a message key (or a literal text) with parameters and the id of the component whose
 * messages hold its text. Until loadMessage runs, getMessage and getLocalizedMessage return the key.
 * Constructors without a Throwable leave the cause unset so that callers can initCause.
 */
public class ErrorException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int m_componentId;
    private final String m_msgKey;
    private final String[] m_msgParams;
    private final DiagState m_diagState;
    private final ExceptionType m_type;
    private String m_sqlState;
    private String m_loadedMessage;

    public ErrorException(String sqlState, int componentId, String msgKey, String[] msgParams) {
        this(sqlState, null, ExceptionType.DEFAULT, componentId, msgKey, msgParams);
    }

    public ErrorException(DiagState state, int componentId, String msgKey, String[] msgParams) {
        this(null, state, ExceptionType.DEFAULT, componentId, msgKey, msgParams);
    }

    public ErrorException(int componentId, String msgKey, String[] msgParams) {
        this(null, null, ExceptionType.DEFAULT, componentId, msgKey, msgParams);
    }

    public ErrorException(ExceptionType type, int componentId, String msgKey, String[] msgParams) {
        this(null, null, type, componentId, msgKey, msgParams);
    }

    private ErrorException(String sqlState, DiagState state, ExceptionType type, int componentId,
            String msgKey, String[] msgParams) {
        super(msgKey);
        m_sqlState = sqlState;
        m_diagState = state;
        m_type = null == type ? ExceptionType.DEFAULT : type;
        m_componentId = componentId;
        m_msgKey = msgKey;
        m_msgParams = msgParams;
    }

    /**
     * Resolves the message text (and, when none was given, the SQLSTATE) from the message source.
     */
    public void loadMessage(IMessageSource source, Locale locale) {
        if (null == source) {
            return;
        }
        m_loadedMessage = source.loadMessage(locale, m_componentId, m_msgKey, m_msgParams);
        if (null == m_sqlState && null == m_diagState) {
            m_sqlState = source.loadSqlState(locale, m_componentId, m_msgKey);
        }
    }

    @Override
    public String getMessage() {
        return null != m_loadedMessage ? m_loadedMessage : m_msgKey;
    }

    /**
     * @return the message key, or the literal text given in its place.
     */
    public String getMessageKeyOrText() {
        return m_msgKey;
    }

    public String[] getMessageParams() {
        return m_msgParams;
    }

    public DiagState getDiagState() {
        return m_diagState;
    }

    public ExceptionType getExceptionType() {
        return m_type;
    }

    /**
     * @return the SQLSTATE given when raised, else that of the DiagState, else the one the message bundle
     *         gives for the key (once loaded), else the default of the exception type.
     */
    public String getSQLState() {
        if (null != m_sqlState) {
            return m_sqlState;
        }
        return null != m_diagState ? m_diagState.getSqlState() : m_type.getSqlState();
    }
}
