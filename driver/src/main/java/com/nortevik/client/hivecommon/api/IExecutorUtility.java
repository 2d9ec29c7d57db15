package com.nortevik.client.hivecommon.api;

import com.nortevik.client.hivecommon.core.HiveJDBCStatement;

/**
 * What the client needs from the executor of a statement.
 */
public interface IExecutorUtility
{
    /**
     * @return The query timeout in milliseconds; 0 for none.
     */
    int getQueryTimeout();

    HiveJDBCStatement getStatement();

    /**
     * Receives the context of the execution once the statement has been sent.
     */
    void setExeContext(HiveExecutionContext context);
}
