package com.nortevik.client.sqlengine;

import com.nortevik.client.support.IMessageSource;

/**
 * Process-wide defaults for SQL-engine processing.
 */
public final class SQLEngineGenericContext {

    private SQLEngineGenericContext() {
    }

    /**
     * Sets the message source of SQL-engine errors and warnings. The driver has no SQL engine of its own
     * (queries run on the server), so nothing is kept.
     */
    public static void setDefaultMsgSource(IMessageSource source) {
    }
}
