package com.nortevik.client.hivecommon.api;

import com.nortevik.client.dsi.dataengine.utilities.ColumnMetadata;
import com.nortevik.client.dsi.dataengine.utilities.DataWrapper;
import com.nortevik.client.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortevik.client.hivecommon.DatabaseMetadataInfo;
import com.nortevik.client.hivecommon.core.HiveJDBCStatement;
import com.nortevik.client.hivecommon.dataengine.HiveJDBCPlaceholderTable;
import com.nortevik.client.hivecommon.dataengine.metadata.HiveCommonColumnMetadata;
import com.nortevik.client.hivecommon.dataengine.metadata.HiveCommonFunctionsMetadataSourceRow;
import com.nortevik.client.hivecommon.dataengine.metadata.HiveCommonSchemasMetadataSourceRow;
import com.nortevik.client.hivecommon.dataengine.metadata.HiveCommonTablesMetadataSourceRow;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A client's session with a Hive server. The calls that take a result buffer are declared with the buffer
 * type in HiveClientBase.
 */
public interface IHiveClient
{
    /**
     * Declares no checked exception, so an implementation cannot report an ErrorException from
     * this call.
     */
    void cancelOperation(HiveOperationContext context);

    /**
     * Declares no checked exception, like cancelOperation.
     */
    void closeOperation(HiveOperationContext context);

    void closeSession() throws ErrorException;

    void disconnect() throws ErrorException;

    HiveExecutionContext executeStatement(String operation, IExecutorUtility executor, HiveJDBCStatement statement)
        throws ErrorException;

    void executeUpdate(String statement, IExecutorUtility executor) throws ErrorException;

    int getBinaryColumnSize();

    ArrayList<String> getCatalogs(HiveJDBCStatement statement) throws ErrorException;

    ArrayList<HiveCommonColumnMetadata> getColumns(
        String catalogName, String schemaName, String tableOrView, HiveJDBCStatement statement)
        throws ErrorException;

    /**
     * Unlike the overload by names, this one declares Exception, so callers must handle any
     * checked exception.
     */
    ArrayList<HiveCommonColumnMetadata> getColumns(
        Map<MetadataSourceColumnTag, String> injectedFilters, ArrayList<String> patterns,
        HiveJDBCStatement statement) throws Exception;

    String getCurrentCatalog();

    String getCurrentSchema();

    /**
     * Reads one cell of the current row of a result set.
     *
     * @param columnToGet Zero-based column index.
     * @param offset For character and binary data, the number of characters or bytes to skip.
     * @param maxSize For character and binary data, the most characters or bytes to return; 0 or less for all.
     * @param data Receives the value, or null.
     * @param context The execution that produced the rows.
     * @param bufferContext The buffer and row being read.
     * @return True if character or binary data remains beyond what was returned.
     * @throws ErrorException If the value cannot be converted to the column's type.
     */
    boolean getData(int columnToGet, long offset, long maxSize, DataWrapper data, HiveExecutionContext context,
        CurrentBufferContext bufferContext) throws ErrorException;

    DatabaseMetadataInfo getDatabaseMetadataInfo();

    ArrayList<HiveCommonFunctionsMetadataSourceRow> getFunctions(
        Map<MetadataSourceColumnTag, String> injectedFilters, ArrayList<String> patterns,
        HiveJDBCStatement statement) throws ErrorException;

    ILogger getLogger();

    List<String> getQueryLog(HiveOperationContext context, boolean fetchNext, int maxRowCount)
        throws ErrorException;

    ArrayList<ColumnMetadata> getResultSetMetadata(HiveOperationContext context) throws ErrorException;

    ArrayList<HiveCommonSchemasMetadataSourceRow> getSchemas(
        Map<MetadataSourceColumnTag, String> injectedFilters, ArrayList<String> patterns,
        HiveJDBCStatement statement) throws ErrorException;

    /**
     * Returns a short, unlike getBinaryColumnSize, so a size above 32767 cannot be returned.
     */
    short getStringColumnSize();

    HiveJDBCPlaceholderTable getTable(
        String catalogName, String schemaName, String tableName, HiveJDBCStatement statement)
        throws ErrorException;

    /**
     * Unlike the filter overload, this one takes no statement.
     */
    ArrayList<HiveCommonTablesMetadataSourceRow> getTables(String catalogName, String schemaName)
        throws ErrorException;

    ArrayList<HiveCommonTablesMetadataSourceRow> getTables(
        Map<MetadataSourceColumnTag, String> injectedFilters, ArrayList<String> patterns,
        HiveJDBCStatement statement) throws ErrorException;

    IWarningListener getWarningListener();

    boolean hasMoreLogs(HiveOperationContext context);

    boolean isArrowEnabled();

    boolean isMultiCatalogEnabled();

    boolean isSessionValid();

    boolean isSwitchRestrict();

    /**
     * Declares ErrorException, unlike closeOperation and cancelOperation.
     */
    void removeOperationHandleFromHeartbeatThread(HiveOperationContext context) throws ErrorException;

    void setCurrentCatalog(String catalog) throws ErrorException;

    void setCurrentSchema(String schema) throws ErrorException;

    /**
     * Sets the socket timeout of the connection to the server.
     *
     * @param timeoutMillis Timeout in milliseconds; 0 for none.
     */
    void setSocketTimeout(int timeoutMillis);

    void setWarningListener(IWarningListener listener);
}
