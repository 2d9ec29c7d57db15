package com.nortevik.client.hivecommon.api;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCrossReferenceResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;

/**
 * The context of a GetCrossReference call (foreign keys); its operation is the name of the call.
 */
public class HiveForeignKeyContext extends HiveOperationContext
{
    private final TGetCrossReferenceResp m_response;

    public HiveForeignKeyContext(HiveJDBCSettings settings, TGetCrossReferenceResp response)
    {
        super(settings);
        m_response = response;
        m_operation = "GetCrossReference";
    }

    @Override
    public TOperationHandle getOperationHandle()
    {
        return m_response.getOperationHandle();
    }
}
