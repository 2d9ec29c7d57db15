/*
 * Ties a GetSchemas response to the shared operation state, so later fetches and the close can
 * find the server's handle for the schema listing.
 */
package com.nortevik.client.hivecommon.api;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetSchemasResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;

/**
 * The context of a GetSchemas call; its operation is the name of the call.
 */
public class HiveSchemaContext extends HiveOperationContext
{
    private final TGetSchemasResp m_response;

    public HiveSchemaContext(HiveJDBCSettings settings, TGetSchemasResp response)
    {
        super(settings);
        m_response = response;
        m_operation = "GetSchemas";
    }

    @Override
    public TOperationHandle getOperationHandle()
    {
        // Reads the handle from the response stored once by the constructor; a null response would
        // fail here.
        return m_response.getOperationHandle();
    }
}
