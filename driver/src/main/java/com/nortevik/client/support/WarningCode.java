package com.nortevik.client.support;

/**
 * Kinds of warnings, each with the SQLSTATE it is reported with.
 */
public enum WarningCode {
    GENERAL_WARNING("01000");

    private final String m_sqlState;

    WarningCode(String sqlState) {
        m_sqlState = sqlState;
    }

    public String getSqlState() {
        return m_sqlState;
    }
}
