package com.nortevik.client.hivecommon.api;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelDelegationTokenReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelDelegationTokenResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelOperationReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelOperationResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseImpalaOperationReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseImpalaOperationResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseOperationReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseOperationResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseSessionReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseSessionResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TExecuteStatementReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TExecuteStatementResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCatalogsReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCatalogsResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetColumnsReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetColumnsResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCrossReferenceReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCrossReferenceResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetDelegationTokenReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetDelegationTokenResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetFunctionsReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetFunctionsResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetOperationStatusReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetOperationStatusResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetPrimaryKeysReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetPrimaryKeysResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetResultSetMetadataReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetResultSetMetadataResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetSchemasReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetSchemasResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTablesReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTablesResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TOpenSessionReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TOpenSessionResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TRenewDelegationTokenReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TRenewDelegationTokenResp;
import com.nortevik.client.jdbc42.internal.apache.thrift.TException;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * Wraps the client of a session for HTTP error emulation (EnableErrorEmulation): each call is passed to the
 * wrapped client with the emulated HTTP error of that call, if any, set in the HTTP settings, so the HTTP
 * transport answers with it instead of sending the request.
 */
public class HS2ClientWrapperTester extends HS2ClientWrapper
{
    private final TEHTTPSettings m_httpSettings;

    private final HS2ClientWrapper m_wrapped;

    public HS2ClientWrapperTester(TProtocol in, ILogger logger, TEHTTPSettings httpSettings,
        HS2ClientWrapper wrapped, HiveJDBCSettings settings) throws ErrorException
    {
        super(in, logger, settings);
        m_httpSettings = httpSettings;
        m_wrapped = wrapped;
    }

    /**
     * Sets the emulated HTTP error of the call, keyed by its name, for the time of the call.
     */
    @Override
    protected <R> R invoke(String apiName, ThriftCall<R> call) throws TException
    {
        m_httpSettings.m_currentHttpErrorEmulationSettings = m_httpSettings.m_httpErrorEmulationSettingsMap.get(apiName);
        try
        {
            return call.call();
        }
        finally
        {
            m_httpSettings.m_currentHttpErrorEmulationSettings = null;
        }
    }

    @Override
    public TOpenSessionResp OpenSession(TOpenSessionReq req) throws TException
    {
        return invoke("OpenSession", () -> m_wrapped.OpenSession(req));
    }

    @Override
    public TCloseSessionResp CloseSession(TCloseSessionReq req) throws TException
    {
        return invoke("CloseSession", () -> m_wrapped.CloseSession(req));
    }

    @Override
    public TGetInfoResp GetInfo(TGetInfoReq req) throws TException
    {
        return invoke("GetInfo", () -> m_wrapped.GetInfo(req));
    }

    @Override
    public TExecuteStatementResp ExecuteStatement(TExecuteStatementReq req) throws TException
    {
        return invoke("ExecuteStatement", () -> m_wrapped.ExecuteStatement(req));
    }

    @Override
    public TGetCatalogsResp GetCatalogs(TGetCatalogsReq req) throws TException
    {
        return invoke("GetCatalogs", () -> m_wrapped.GetCatalogs(req));
    }

    @Override
    public TGetSchemasResp GetSchemas(TGetSchemasReq req) throws TException
    {
        return invoke("GetSchemas", () -> m_wrapped.GetSchemas(req));
    }

    @Override
    public TGetTablesResp GetTables(TGetTablesReq req) throws TException
    {
        return invoke("GetTables", () -> m_wrapped.GetTables(req));
    }

    @Override
    public TGetColumnsResp GetColumns(TGetColumnsReq req) throws TException
    {
        return invoke("GetColumns", () -> m_wrapped.GetColumns(req));
    }

    @Override
    public TGetFunctionsResp GetFunctions(TGetFunctionsReq req) throws TException
    {
        return invoke("GetFunctions", () -> m_wrapped.GetFunctions(req));
    }

    @Override
    public TGetPrimaryKeysResp GetPrimaryKeys(TGetPrimaryKeysReq req) throws TException
    {
        return invoke("GetPrimaryKeys", () -> m_wrapped.GetPrimaryKeys(req));
    }

    @Override
    public TGetCrossReferenceResp GetCrossReference(TGetCrossReferenceReq req) throws TException
    {
        return invoke("GetCrossReference", () -> m_wrapped.GetCrossReference(req));
    }

    @Override
    public TGetOperationStatusResp GetOperationStatus(TGetOperationStatusReq req) throws TException
    {
        return invoke("GetOperationStatus", () -> m_wrapped.GetOperationStatus(req));
    }

    @Override
    public TCancelOperationResp CancelOperation(TCancelOperationReq req) throws TException
    {
        return invoke("CancelOperation", () -> m_wrapped.CancelOperation(req));
    }

    @Override
    public TCloseOperationResp CloseOperation(TCloseOperationReq req) throws TException
    {
        return invoke("CloseOperation", () -> m_wrapped.CloseOperation(req));
    }

    @Override
    public TCloseImpalaOperationResp CloseImpalaOperation(TCloseImpalaOperationReq req) throws TException
    {
        return invoke("CloseImpalaOperation", () -> m_wrapped.CloseImpalaOperation(req));
    }

    @Override
    public TGetResultSetMetadataResp GetResultSetMetadata(TGetResultSetMetadataReq req) throws TException
    {
        return invoke("GetResultSetMetadata", () -> m_wrapped.GetResultSetMetadata(req));
    }

    @Override
    public TFetchResultsResp FetchResults(TFetchResultsReq req) throws TException
    {
        return invoke("FetchResults", () -> m_wrapped.FetchResults(req));
    }

    @Override
    public TGetDelegationTokenResp GetDelegationToken(TGetDelegationTokenReq req) throws TException
    {
        return invoke("GetDelegationToken", () -> m_wrapped.GetDelegationToken(req));
    }

    @Override
    public TCancelDelegationTokenResp CancelDelegationToken(TCancelDelegationTokenReq req) throws TException
    {
        return invoke("CancelDelegationToken", () -> m_wrapped.CancelDelegationToken(req));
    }

    @Override
    public TRenewDelegationTokenResp RenewDelegationToken(TRenewDelegationTokenReq req) throws TException
    {
        return invoke("RenewDelegationToken", () -> m_wrapped.RenewDelegationToken(req));
    }
}
