/*
 * Ties a GetTables response to the shared operation state, so later fetches and the close can find
 * the server's handle for the table listing.
 */
package com.nortevik.client.hivecommon.api;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTablesResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;

/**
 * The context of a GetTables call; its operation is the name of the call.
 */
public class HiveTableContext extends HiveOperationContext
{
    private final TGetTablesResp m_response;

    public HiveTableContext(HiveJDBCSettings settings, TGetTablesResp response)
    {
        super(settings);
        m_response = response;
        m_operation = "GetTables";
    }

    @Override
    public TOperationHandle getOperationHandle()
    {
        // Reads the handle from the response stored once by the constructor; a null response would
        // fail here.
        return m_response.getOperationHandle();
    }
}
