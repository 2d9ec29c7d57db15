/*
 * Ties a GetFunctions response to the shared operation state, so later fetches and the close can
 * find the server's handle for the function listing.
 */
package com.nortevik.client.hivecommon.api;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetFunctionsResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;

/**
 * The context of a GetFunctions call; its operation is the name of the call.
 */
public class HiveFunctionContext extends HiveOperationContext
{
    private final TGetFunctionsResp m_response;

    public HiveFunctionContext(HiveJDBCSettings settings, TGetFunctionsResp response)
    {
        super(settings);
        m_response = response;
        m_operation = "GetFunctions";
    }

    @Override
    public TOperationHandle getOperationHandle()
    {
        // Reads the handle from the response stored once by the constructor; a null response would
        // fail here.
        return m_response.getOperationHandle();
    }
}
