package com.nortevik.client.support.exceptions;

/**
 * Diagnostic states an error can be raised with, each standing for a SQLSTATE.
 */
public enum DiagState {
    DIAG_COMM_LINK_FAILURE("08S01"),
    DIAG_CONN_TIMEOUT_EXPIRED("HYT01");

    private final String m_sqlState;

    DiagState(String sqlState) {
        m_sqlState = sqlState;
    }

    public String getSqlState() {
        return m_sqlState;
    }
}
