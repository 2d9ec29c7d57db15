/*
 * Routes every TCLIService call of the generated Thrift client through one synchronized method,
 * invoke. Each override wraps the inherited call in a lambda and passes it with a fixed call name.
 * invoke logs the entry and resets each HttpRetrySettings in the shared HTTP settings. It then
 * loops: it writes the name to m_currentAPICall, runs the lambda, and on TEHttpRetryException
 * sleeps and runs it again. The name and the retry settings live in
 * m_settings.m_thriftHTTPSettings, which is the state this class shares with the HTTP transport.
 */
package com.nortevik.client.hivecommon.api;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.HttpRetrySettings;
import com.nortevik.client.hivecommon.exceptions.TEHttpRetryException;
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
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCLIService;
import com.nortevik.client.jdbc42.internal.apache.thrift.TException;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * The TCLIService client of a session. Every call goes through {@link #invoke}, which records the name
 * of the call for the HTTP transport (the HTTP retry settings are chosen by it) and sends the call again
 * while the transport answers with a TEHttpRetryException. Subclasses override invoke to act around every
 * call (e.g. to set headers before it, or to retry it on TETokenExpirationException). Calls are made one
 * at a time, as the heartbeat thread shares the client.
 */
public class HS2ClientWrapper extends TCLIService.Client
{
    /**
     * Seconds to wait before a retry when the server gives no Retry-After header.
     */
    private static final int DEFAULT_RETRY_WAIT_SECONDS = 1;

    /**
     * A call to the server.
     *
     * @param <R> The type of the response.
     */
    protected interface ThriftCall<R>
    {
        /**
         * Implemented by lambdas that call the inherited method, so the generated client writes
         * the request and reads the response. invoke runs the same lambda, with the same request
         * object, once per attempt.
         */
        R call() throws TException;
    }

    /**
     * Shared with the HTTP transport through m_thriftHTTPSettings: invoke writes the current call
     * name there and resets the retry settings held there.
     */
    protected HiveJDBCSettings m_settings;

    protected ILogger m_logger;

    /**
     * Only stores the logger and settings; the protocol goes to the generated client, and nothing
     * is sent until the first call.
     */
    public HS2ClientWrapper(TProtocol in, ILogger logger, HiveJDBCSettings settings) throws ErrorException
    {
        super(in);
        m_logger = logger;
        m_settings = settings;
    }

    /**
     * Makes one call to the server: records its name in the HTTP settings, then calls it, again after a
     * wait for as long as the HTTP transport throws TEHttpRetryException (the HTTP retry settings decide when
     * to stop).
     *
     * @param apiName The name of the TCLIService call.
     * @param call The call.
     * @return The response.
     * @throws TException If the call fails.
     */
    protected synchronized <R> R invoke(String apiName, ThriftCall<R> call) throws TException
    {
        // Logged once per invoke, not once per attempt, because it sits outside the retry loop.
        LogUtilities.logFunctionEntrance(m_logger, apiName);
        // Resetting outside the loop keeps the start time that each HttpRetrySettings records at
        // the first retry. A call that keeps getting, say, 429 is therefore retried only until
        // that setting's timeout has passed since then, by default 120 seconds for RATE_LIMIT. The
        // next invoke starts a fresh period.
        for (HttpRetrySettings retrySettings : m_settings.m_thriftHTTPSettings.m_httpRetrySettingsList)
        {
            retrySettings.reset();
        }
        while (true)
        {
            // Set again before each attempt, so the transport sees this call's name on every retry
            // as well as on the first try.
            m_settings.m_thriftHTTPSettings.m_currentAPICall = apiName;
            try
            {
                // A normal response, or any TException other than TEHttpRetryException, leaves the
                // loop here; only the retry exception comes back around.
                return call.call();
            }
            catch (TEHttpRetryException e)
            {
                // A negative Retry-After value stands for no header, so the default is used: -1
                // gives 1 second, and 5 gives 5 seconds.
                int waitSeconds = (0 <= e.getRetryAfterSeconds()) ? e.getRetryAfterSeconds() : DEFAULT_RETRY_WAIT_SECONDS;
                LogUtilities.logWarning(apiName + " is retried in " + waitSeconds + " s: " + e.getMessage(), m_logger);
                try
                {
                    // The long literal makes the product a long in milliseconds, so a large
                    // Retry-After value cannot overflow int; a wait of 5 seconds sleeps 5000 ms.
                    Thread.sleep(waitSeconds * 1000L);
                }
                catch (InterruptedException ie)
                {
                    // Restores the interrupt flag before giving up and rethrows the retry
                    // exception itself, so the caller gets the HTTP failure instead of waiting out
                    // further retries.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    @Override
    public TOpenSessionResp OpenSession(TOpenSessionReq req) throws TException
    {
        // Each override hands the inherited method to invoke under the call's own name. That name
        // is what m_currentAPICall holds and what HS2ClientWrapperTester uses to look up emulated
        // errors.
        return invoke("OpenSession", () -> super.OpenSession(req));
    }

    @Override
    public TCloseSessionResp CloseSession(TCloseSessionReq req) throws TException
    {
        // Closing a session goes through the same retry loop, so it can wait through HTTP retries
        // while the retry settings allow them.
        return invoke("CloseSession", () -> super.CloseSession(req));
    }

    @Override
    public TGetInfoResp GetInfo(TGetInfoReq req) throws TException
    {
        return invoke("GetInfo", () -> super.GetInfo(req));
    }

    @Override
    public TExecuteStatementResp ExecuteStatement(TExecuteStatementReq req) throws TException
    {
        // The request object is reused unchanged on each retry, so a retried statement is sent
        // again with the same text and options.
        return invoke("ExecuteStatement", () -> super.ExecuteStatement(req));
    }

    @Override
    public TGetCatalogsResp GetCatalogs(TGetCatalogsReq req) throws TException
    {
        return invoke("GetCatalogs", () -> super.GetCatalogs(req));
    }

    @Override
    public TGetSchemasResp GetSchemas(TGetSchemasReq req) throws TException
    {
        return invoke("GetSchemas", () -> super.GetSchemas(req));
    }

    @Override
    public TGetTablesResp GetTables(TGetTablesReq req) throws TException
    {
        return invoke("GetTables", () -> super.GetTables(req));
    }

    @Override
    public TGetColumnsResp GetColumns(TGetColumnsReq req) throws TException
    {
        return invoke("GetColumns", () -> super.GetColumns(req));
    }

    @Override
    public TGetFunctionsResp GetFunctions(TGetFunctionsReq req) throws TException
    {
        return invoke("GetFunctions", () -> super.GetFunctions(req));
    }

    @Override
    public TGetPrimaryKeysResp GetPrimaryKeys(TGetPrimaryKeysReq req) throws TException
    {
        return invoke("GetPrimaryKeys", () -> super.GetPrimaryKeys(req));
    }

    @Override
    public TGetCrossReferenceResp GetCrossReference(TGetCrossReferenceReq req) throws TException
    {
        return invoke("GetCrossReference", () -> super.GetCrossReference(req));
    }

    @Override
    public TGetOperationStatusResp GetOperationStatus(TGetOperationStatusReq req) throws TException
    {
        // The lock is held for the whole retry loop, so a status poll waiting out a Retry-After
        // delay also blocks every other call on this client, including the heartbeat's.
        return invoke("GetOperationStatus", () -> super.GetOperationStatus(req));
    }

    @Override
    public TCancelOperationResp CancelOperation(TCancelOperationReq req) throws TException
    {
        // A cancel made from another thread waits for the lock until the running call, with all
        // its retries, returns.
        return invoke("CancelOperation", () -> super.CancelOperation(req));
    }

    @Override
    public TCloseOperationResp CloseOperation(TCloseOperationReq req) throws TException
    {
        return invoke("CloseOperation", () -> super.CloseOperation(req));
    }

    @Override
    public TCloseImpalaOperationResp CloseImpalaOperation(TCloseImpalaOperationReq req) throws TException
    {
        return invoke("CloseImpalaOperation", () -> super.CloseImpalaOperation(req));
    }

    @Override
    public TGetResultSetMetadataResp GetResultSetMetadata(TGetResultSetMetadataReq req) throws TException
    {
        return invoke("GetResultSetMetadata", () -> super.GetResultSetMetadata(req));
    }

    @Override
    public TFetchResultsResp FetchResults(TFetchResultsReq req) throws TException
    {
        // Each fetched block goes through here, and a retried fetch sends the same request again.
        return invoke("FetchResults", () -> super.FetchResults(req));
    }

    @Override
    public TGetDelegationTokenResp GetDelegationToken(TGetDelegationTokenReq req) throws TException
    {
        // The delegation calls check the request before anything is written: the generated client checks it only
        // after the message header, so a refused request would leave half a message in the transport.
        req.validate();
        // Validation runs once, before invoke, so a bad request throws without taking the lock,
        // logging, or retrying.
        return invoke("GetDelegationToken", () -> super.GetDelegationToken(req));
    }

    @Override
    public TCancelDelegationTokenResp CancelDelegationToken(TCancelDelegationTokenReq req) throws TException
    {
        req.validate();
        // Same early check as GetDelegationToken, made outside the retry loop.
        return invoke("CancelDelegationToken", () -> super.CancelDelegationToken(req));
    }

    @Override
    public TRenewDelegationTokenResp RenewDelegationToken(TRenewDelegationTokenReq req) throws TException
    {
        req.validate();
        // Checked before invoke like the other delegation calls, so a refused request never
        // reaches the transport.
        return invoke("RenewDelegationToken", () -> super.RenewDelegationToken(req));
    }
}
