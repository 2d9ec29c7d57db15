package com.nortevik.client.sqlengine;

import com.nortevik.client.support.IMessageSource;

/**
 * Process-wide defaults for SQL-engine processing.
 */
public final class SQLEngineGenericContext {

    private static volatile IMessageSource s_defaultMsgSource;

    private SQLEngineGenericContext() {
    }

    /**
     * Sets the message source used for SQL-engine errors and warnings.
     */
    public static void setDefaultMsgSource(IMessageSource source) {
        s_defaultMsgSource = source;
    }
}
