/*
 * Ties a GetPrimaryKeys response to the shared operation state, so later fetches and the close can
 * find the server's handle for the primary key listing.
 */
package com.nortevik.client.hivecommon.api;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetPrimaryKeysResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;

/**
 * The context of a GetPrimaryKeys call; its operation is the name of the call.
 */
public class HivePrimaryKeyContext extends HiveOperationContext
{
    private final TGetPrimaryKeysResp m_response;

    public HivePrimaryKeyContext(HiveJDBCSettings settings, TGetPrimaryKeysResp response)
    {
        super(settings);
        m_response = response;
        m_operation = "GetPrimaryKeys";
    }

    @Override
    public TOperationHandle getOperationHandle()
    {
        // Reads the handle from the response stored once by the constructor; a null response would
        // fail here.
        return m_response.getOperationHandle();
    }
}
