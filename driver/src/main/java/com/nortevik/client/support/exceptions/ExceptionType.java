package com.nortevik.client.support.exceptions;

/**
 * The kind of error an ErrorException reports, with the SQLSTATE used when nothing more specific is known.
 * The JDBC layer reports TIME_OUT errors as SQLTimeoutException.
 */
public enum ExceptionType {
    DEFAULT("HY000"),
    TIME_OUT("HYT00");

    private final String m_sqlState;

    ExceptionType(String sqlState) {
        m_sqlState = sqlState;
    }

    public String getSqlState() {
        return m_sqlState;
    }
}
