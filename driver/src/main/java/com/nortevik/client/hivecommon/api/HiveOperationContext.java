package com.nortevik.client.hivecommon.api;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.core.HiveJDBCStatement;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TColumnDesc;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkDirectResults;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The state of one operation on the server: its handle, how its results are fetched, the direct results
 * the server sent with it, and whether it was cancelled or timed out.
 */
public abstract class HiveOperationContext
{
    /**
     * The SQL text, or the name of the metadata call.
     */
    public String m_operation;

    public TFetchResultsReq m_fetchResultsReq;

    public boolean m_hasOpenOperation;

    /**
     * True until the server says it has no more rows.
     */
    public boolean m_serverHasMoreRows = true;

    public TSparkDirectResults m_directResults;

    public boolean m_hasDRCloseOpResp;

    public boolean m_hasDRFetchResp;

    public boolean m_hasDRGetRsmdResp;

    public boolean m_hasDROperationStatusResp;

    public boolean m_heartbeatRegistered;

    /**
     * Rows per fetch; 0 takes the fetch size of the statement.
     */
    public int m_fetchSize;

    public HiveJDBCStatement m_statement;

    public long m_driverSideStartRowOffset;

    public boolean m_isServerReturnedResultLinks;

    public List<TColumnDesc> m_rsMdColumns;

    public boolean m_hasArrowResults;

    public boolean m_isLz4Compressed;

    public boolean m_isExecutionComplete;

    /**
     * Set when the driver cancels the operation itself, e.g. on a query timeout.
     */
    public AtomicBoolean m_isManualCanceled = new AtomicBoolean(false);

    public boolean m_hasRowcountResult;

    /**
     * Rows the operation modified, or -1 if the server did not report it.
     */
    public long m_rowCount = -1;

    /**
     * When the statement was sent, in milliseconds.
     */
    public long m_startTime;

    /**
     * The query timeout in milliseconds; 0 for none.
     */
    public long m_timeoutVal;

    public TFetchResultsResp queryLogResultsResp;

    protected HiveOperationContext(HiveJDBCSettings settings)
    {
    }

    /**
     * @return The handle of the operation, or null if the server returned none.
     */
    public abstract TOperationHandle getOperationHandle();

    /**
     * @return True if the driver cancelled the operation or its statement was cancelled.
     */
    public boolean isCanceled()
    {
        return m_isManualCanceled.get() || (null != m_statement && m_statement.isCanceled());
    }

    /**
     * Keeps the results the server sent with the response of the call, so the calls they answer are not
     * sent.
     */
    public void handleDirectResultsResp(ILogger logger, TSparkDirectResults directResults)
    {
        LogUtilities.logFunctionEntrance(logger);
        m_directResults = directResults;
        m_hasDROperationStatusResp = directResults.isSetOperationStatus();
        m_hasDRGetRsmdResp = directResults.isSetResultSetMetadata();
        m_hasDRFetchResp = directResults.isSetResultSet();
        m_hasDRCloseOpResp = directResults.isSetCloseOperation();
    }

    public void setStatement(HiveJDBCStatement statement)
    {
        m_statement = statement;
    }
}
