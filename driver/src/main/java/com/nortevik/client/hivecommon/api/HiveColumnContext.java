/*
 * Ties a GetColumns response to the shared operation state, so later fetches and the close can
 * find the server's handle for the column listing.
 */
package com.nortevik.client.hivecommon.api;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetColumnsResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;

/**
 * The context of a GetColumns call; its operation is the name of the call.
 */
public class HiveColumnContext extends HiveOperationContext
{
    private final TGetColumnsResp m_response;

    public HiveColumnContext(HiveJDBCSettings settings, TGetColumnsResp response)
    {
        super(settings);
        m_response = response;
        m_operation = "GetColumns";
    }

    @Override
    public TOperationHandle getOperationHandle()
    {
        // Reads the handle from the response stored once by the constructor; a null response would
        // fail here.
        return m_response.getOperationHandle();
    }
}
