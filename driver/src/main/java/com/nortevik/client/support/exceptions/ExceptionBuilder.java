/*
 * Creates ErrorExceptions stamped with one fixed component id. Every createGeneralException
 * overload funnels into the four-argument form, filling in null parameters, no cause and
 * ExceptionType.DEFAULT. createCustomException instead fixes the SQLSTATE.
 */
package com.nortevik.client.support.exceptions;

/**
 * Creates ErrorExceptions for one component's message keys. The message is not loaded yet; overloads
 * without a Throwable leave the cause unset.
 */
public class ExceptionBuilder {

    /**
     * Stored in each exception, so that loadMessage later resolves the key against this
     * component's bundle.
     */
    private final int m_componentId;

    public ExceptionBuilder(int componentId) {
        m_componentId = componentId;
    }

    public ErrorException createGeneralException(String key) {
        return createGeneralException(key, (String[]) null, null, ExceptionType.DEFAULT);
    }

    /**
     * The single parameter is wrapped in a one-element array. DSMessageSource therefore tries the
     * "KEY.1" entry before "KEY".
     */
    public ErrorException createGeneralException(String key, String param) {
        return createGeneralException(key, new String[] {param}, null, ExceptionType.DEFAULT);
    }

    public ErrorException createGeneralException(String key, String param, Throwable cause) {
        return createGeneralException(key, new String[] {param}, cause, ExceptionType.DEFAULT);
    }

    public ErrorException createGeneralException(String key, String[] params) {
        return createGeneralException(key, params, null, ExceptionType.DEFAULT);
    }

    public ErrorException createGeneralException(String key, String[] params, Throwable cause) {
        return createGeneralException(key, params, cause, ExceptionType.DEFAULT);
    }

    public ErrorException createGeneralException(String key, String[] params, ExceptionType type) {
        return createGeneralException(key, params, null, type);
    }

    public ErrorException createGeneralException(String key, String[] params, Throwable cause,
            ExceptionType type) {
        ErrorException e = new ErrorException(type, m_componentId, key, params);
        // initCause can run only once, so the cause is left unset when none is given. Callers can
        // then set it later.
        if (null != cause) {
            e.initCause(cause);
        }
        return e;
    }

    /**
     * Creates an error reported with the given SQLSTATE, e.g. the one the server sent.
     */
    public ErrorException createCustomException(String sqlState, String key, String[] params) {
        // A SQLSTATE given here wins in getSQLState over the bundle's .sqlstate entry and the
        // DEFAULT type's HY000.
        return new ErrorException(sqlState, m_componentId, key, params);
    }
}
