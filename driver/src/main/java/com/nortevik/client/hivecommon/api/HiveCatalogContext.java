/*
 * Ties a GetCatalogs response to the shared operation state, so later fetches and the close can
 * find the server's handle for the catalog listing.
 */
package com.nortevik.client.hivecommon.api;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCatalogsResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;

/**
 * The context of a GetCatalogs call; its operation is the name of the call.
 */
public class HiveCatalogContext extends HiveOperationContext
{
    private final TGetCatalogsResp m_response;

    public HiveCatalogContext(HiveJDBCSettings settings, TGetCatalogsResp response)
    {
        super(settings);
        m_response = response;
        m_operation = "GetCatalogs";
    }

    @Override
    public TOperationHandle getOperationHandle()
    {
        // Reads the handle from the response stored once by the constructor; a null response would
        // fail here.
        return m_response.getOperationHandle();
    }
}
