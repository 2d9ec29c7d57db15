/*
 * Operation state for an executed SQL statement, whose execute response is attached after the
 * context is built.
 */
package com.nortevik.client.hivecommon.api;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TExecuteStatementResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;

/**
 * The context of a statement execution.
 */
public class HiveExecutionContext extends HiveOperationContext
{
    /**
     * Not set by this class; stays null until a caller assigns the server's response.
     */
    public TExecuteStatementResp m_executeResponse;

    public HiveExecutionContext(HiveJDBCSettings settings)
    {
        super(settings);
    }

    @Override
    public TOperationHandle getOperationHandle()
    {
        // Returns null before the response is attached, so callers must be ready for a missing
        // handle.
        return (null == m_executeResponse) ? null : m_executeResponse.getOperationHandle();
    }
}
