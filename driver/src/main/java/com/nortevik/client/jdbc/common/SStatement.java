/*
 * Runs SQL on the server for one JDBC statement and keeps at most one result of the latest run,
 * either a forward result set or an update count. runQuery is the shared path: it checks that the
 * statement is open, closes the previous result and server operation, and clears warnings. While
 * the query runs, it routes the client's warnings to this statement, then either builds an
 * SForwardResultSet from the returned columns or records the row count. execute, executeQuery and
 * executeUpdate differ only in how they present that outcome. Timeout and max rows are stored here
 * and used on the next run, while fetch size lives on the wrapped HiveJDBCStatement.
 */
package com.nortevik.client.jdbc.common;

import com.nortevik.client.dsi.core.utilities.Variant;
import com.nortevik.client.dsi.dataengine.impl.DSIMetadataOnlyResultSet;
import com.nortevik.client.dsi.dataengine.utilities.ColumnMetadata;
import com.nortevik.client.dsi.dataengine.utilities.ExecutionResult;
import com.nortevik.client.dsi.dataengine.utilities.ExecutionResults;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.HS2Client;
import com.nortevik.client.hivecommon.api.HiveExecutionContext;
import com.nortevik.client.hivecommon.core.CoreUtils;
import com.nortevik.client.hivecommon.core.HiveJDBCStatement;
import com.nortevik.client.hivecommon.dataengine.HiveJDBCNativeQueryExecutor;
import com.nortevik.client.jdbc.exceptions.CommonJDBCMessageKey;
import com.nortevik.client.jdbc.utils.WarningsUtils;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkParameter;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.Warning;
import com.nortevik.client.support.exceptions.ErrorException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A statement that runs its queries on the server through the client of the connection. The warnings raised
 * while a query runs are kept on the statement.
 */
public class SStatement implements Statement, IWarningListener {

    protected final SConnection m_connection;

    protected final HiveJDBCStatement m_statement;

    /**
     * The open result set of the latest run, or null when that run returned only a count or the
     * result has been closed.
     */
    private SForwardResultSet m_resultSet;

    /**
     * -1 means there is no update count, which is the case after a result set was returned or
     * after closeResult.
     */
    private long m_updateCount = -1;

    /**
     * In seconds; runQuery multiplies it by 1000 for the executor, so 30 becomes 30000.
     */
    private int m_queryTimeout;

    /**
     * Checked non-negative by setMaxRows and handed to each new SForwardResultSet when it is
     * built, so a change affects only later runs.
     */
    private int m_maxRows;

    private boolean m_isClosed;

    /**
     * Warning chain of the current run: runQuery resets it to null before each execution,
     * postWarning appends to it and clearWarnings empties it.
     */
    private SQLWarning m_warnings;

    SStatement(SConnection connection, HiveJDBCStatement statement) {
        m_connection = connection;
        m_statement = statement;
    }

    /**
     * Keeps the warning on the statement, or with SuppressWarningsAsDebugLog only logs it at debug level.
     */
    @Override
    public void postWarning(Warning warning) {
        // The lambda appends a kept warning to this statement's chain; whether a warning is kept
        // or only logged is decided by WarningsUtils from the connection log and the suppress
        // setting.
        WarningsUtils.postWarning(warning, kept -> m_warnings = SConnection.addWarning(m_warnings, kept),
            m_statement.getConnection().getConnectionLog(),
            m_statement.getConnection().getSettings().m_suppressWarningsAsDebugLog);
    }

    protected void checkOpen() throws SQLException {
        if (m_isClosed) {
            throw SConnection.error(CommonJDBCMessageKey.OBJECT_CLOSED, "Statement");
        }
    }

    /**
     * Closing and nulling together keep getResultSet from handing out a closed set, and resetting
     * the count makes getUpdateCount report -1 afterwards.
     */
    private void closeResult() throws SQLException {
        if (null != m_resultSet) {
            m_resultSet.close();
            m_resultSet = null;
        }
        m_updateCount = -1;
    }

    /*
     * Applies the connection's settings to the columns of a result: BinaryColumnLength to BINARY columns, and the
     * case of the names and labels (LowerCaseResultSetColumnName, UpperCaseResultSetColName).
     */
    private void applyColumnSettings(HS2Client client, List<ColumnMetadata> columns) throws ErrorException {
        HiveJDBCSettings settings = m_statement.getConnection().getSettings();
        // When the platform does not preserve alias case, the columns are wrapped in a
        // metadata-only result because the lowercasing helper is handed an ExecutionResults rather
        // than the bare list.
        if (!settings.m_platformVersionUtils.preservesAliasCase(settings)) {
            ExecutionResults results = new ExecutionResults();
            results.addResult(new ExecutionResult(new DSIMetadataOnlyResultSet(columns)));
            CoreUtils.modifyColumnNameToLowerCase(results);
        }
        for (ColumnMetadata column : columns) {
            // Uppercasing runs after the lowercase step, so with both in effect the names end up
            // upper case; Locale.ROOT keeps the result independent of the default locale.
            if (settings.m_upperCaseResultSetColName) {
                column.setName(column.getName().toUpperCase(Locale.ROOT));
                column.setLabel(column.getLabel().toUpperCase(Locale.ROOT));
            }
            // Only BINARY columns get their length replaced by the client's binary column size;
            // other types keep their length.
            if (Types.BINARY == column.getTypeMetadata().getType()) {
                column.setColumnLength(client.getBinaryColumnSize());
            }
        }
    }

    /*
     * Closes the operation of the last execution on the server, and its query log with it.
     */
    private void closeOperation() {
        // With no execution context yet there is no server operation to close.
        HiveExecutionContext context = m_statement.getExeContext();
        if (null != context) {
            m_statement.getClient().closeOperation(context);
        }
    }

    /**
     * Runs a query on the server and keeps its result set or its update count.
     *
     * @param sql The query text.
     * @param parameters The parameters sent with the query, or null.
     * @return True if the query returned a result set.
     */
    protected boolean runQuery(String sql, List<TSparkParameter> parameters) throws SQLException {
        // The previous result set and server operation are closed before the new run starts, and
        // warnings from the previous run are dropped, so nothing from the old query remains on the
        // statement.
        checkOpen();
        closeResult();
        closeOperation();
        m_warnings = null;
        HS2Client client = m_statement.getClient();
        // The client's own listener is saved and put back in finally, so warnings raised during
        // this run land on this statement and later ones go back to the previous listener, even
        // when execution fails.
        IWarningListener connectionListener = client.getWarningListener();
        client.setWarningListener(this);
        try {
            HiveJDBCNativeQueryExecutor executor =
                new HiveJDBCNativeQueryExecutor(m_statement, sql, parameters, m_queryTimeout * 1000);
            HiveExecutionContext context = m_statement.execute(executor);
            executor.trackCatalogAndSchema();
            // A row-count query skips the metadata fetch, and a query that returns zero columns is
            // treated the same way, ending up with an update count.
            if (!executor.isRowCountQuery()) {
                ArrayList<ColumnMetadata> columns = client.getResultSetMetadata(context);
                if (!columns.isEmpty()) {
                    applyColumnSettings(client, columns);
                    m_resultSet = new SForwardResultSet(this, client, context, columns, m_maxRows);
                    return true;
                }
            }
            // Negative row counts are raised to 0, so a context count of -1 is recorded as 0
            // rather than as "no count".
            m_updateCount = Math.max(context.m_rowCount, 0);
            return false;
        } catch (ErrorException e) {
            // ErrorException from the client layer is converted so callers see only SQLException.
            throw SConnection.toSQLException(e);
        } finally {
            client.setWarningListener(connectionListener);
        }
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        LogUtilities.logFunctionEntrance(m_statement.getConnection().getConnectionLog());
        return runQuery(sql, null);
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        LogUtilities.logFunctionEntrance(m_statement.getConnection().getConnectionLog());
        // The query runs first; one that produced only a count then throws NO_RESULT_SET, with its
        // update count already recorded.
        return requireResultSet(runQuery(sql, null));
    }

    /*
     * The result set of an execution that must return one.
     */
    protected ResultSet requireResultSet(boolean hasResultSet) throws SQLException {
        if (!hasResultSet) {
            throw SConnection.error(CommonJDBCMessageKey.NO_RESULT_SET);
        }
        return m_resultSet;
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        LogUtilities.logFunctionEntrance(m_statement.getConnection().getConnectionLog());
        // The boolean from runQuery is ignored; getUpdateCountOrZero decides from the stored
        // result and count.
        runQuery(sql, null);
        return getUpdateCountOrZero();
    }

    /*
     * The update count of the last execution; a result set it returned is closed and counts no rows.
     */
    protected int getUpdateCountOrZero() throws SQLException {
        // A query that returned rows through executeUpdate has its result set closed and reports
        // 0; otherwise the long count is cast to int.
        if (null != m_resultSet) {
            closeResult();
            return 0;
        }
        return (int) m_updateCount;
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        checkOpen();
        return m_resultSet;
    }

    @Override
    public int getUpdateCount() throws SQLException {
        checkOpen();
        // Returns -1 when the last run returned a result set or after getMoreResults.
        return (int) m_updateCount;
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        checkOpen();
        // Only one result is ever kept, so moving on closes it and reports false; getUpdateCount
        // then returns -1.
        closeResult();
        return false;
    }

    @Override
    public void cancel() throws SQLException {
        LogUtilities.logFunctionEntrance(m_statement.getConnection().getConnectionLog());
        checkOpen();
        // Cancellation is handed to the wrapped statement; the result and warnings held here are
        // left as they are.
        m_statement.cancel();
    }

    @Override
    public void close() throws SQLException {
        LogUtilities.logFunctionEntrance(m_statement.getConnection().getConnectionLog());
        // Repeated calls do nothing. The flag is set only after the result and operation are
        // closed, so if closeResult throws, the statement stays open.
        if (!m_isClosed) {
            closeResult();
            closeOperation();
            m_isClosed = true;
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        // This method skips checkOpen, so it still answers after close.
        return m_isClosed;
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        checkOpen();
        return m_queryTimeout;
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        checkOpen();
        // checkNotNegative rejects negative values; the stored value takes effect at the next
        // execution.
        m_queryTimeout = SConnection.checkNotNegative(seconds, "queryTimeout");
    }

    @Override
    public int getMaxRows() throws SQLException {
        checkOpen();
        return m_maxRows;
    }

    @Override
    public void setMaxRows(int max) throws SQLException {
        checkOpen();
        m_maxRows = SConnection.checkNotNegative(max, "maxRows");
    }

    @Override
    public int getFetchSize() throws SQLException {
        checkOpen();
        try {
            // Fetch size is kept as a property of the wrapped statement rather than as a field
            // here, so both getter and setter go through it.
            return m_statement.getProperty(HiveJDBCStatement.FETCH_SIZE_PROPERTY).getInt();
        } catch (ErrorException e) {
            throw SConnection.toSQLException(e);
        }
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        checkOpen();
        // The checked value is stored as an integer Variant under the fetch-size property.
        m_statement.setProperty(HiveJDBCStatement.FETCH_SIZE_PROPERTY,
            new Variant(Variant.TYPE_INTEGER, Integer.valueOf(SConnection.checkNotNegative(rows, "fetchSize"))));
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        return m_warnings;
    }

    @Override
    public void clearWarnings() throws SQLException {
        checkOpen();
        m_warnings = null;
    }

    @Override
    public Connection getConnection() throws SQLException {
        checkOpen();
        return m_connection;
    }

    /**
     * Reads the query log of the last operation of this statement from the server.
     *
     * @param fetchNext True to read on after the lines read before, false to read from the first line.
     * @param maxRows The most lines to read.
     * @return The log lines; none before the first execution.
     */
    public List<String> getQueryLog(boolean fetchNext, int maxRows) throws SQLException {
        LogUtilities.logFunctionEntrance(m_statement.getConnection().getConnectionLog());
        checkOpen();
        try {
            // Reads through the context of the last execution, passing the fetchNext flag and line
            // limit to the client unchanged.
            return m_statement.getClient().getQueryLog(m_statement.getExeContext(), fetchNext, maxRows);
        } catch (ErrorException e) {
            throw SConnection.toSQLException(e);
        }
    }

    /**
     * @return False once the last read of the query log found no more lines.
     */
    public boolean hasMoreLogs() throws SQLException {
        checkOpen();
        // Asks the client about the same execution context that getQueryLog reads.
        return m_statement.getClient().hasMoreLogs(m_statement.getExeContext());
    }

    /**
     * @return The ids of the last operations of this statement on the server, oldest first, at most QueryIDLimit.
     */
    public List<String> getQueryIds() throws SQLException {
        checkOpen();
        // Returns a new list, so callers can change it without touching the statement's ids, and
        // returns an empty list when none were recorded.
        return null == m_statement.m_queryIds ? new ArrayList<String>() : new ArrayList<String>(m_statement.m_queryIds);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this object itself can be unwrapped; any other interface throws
        // SQLFeatureNotSupportedException.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    /**
     * Batches, generated keys, cursor names and the remaining options throw without checking
     * whether the statement is open.
     */
    public int getMaxFieldSize() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setMaxFieldSize(int max) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setEscapeProcessing(boolean enable) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setCursorName(String name) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setFetchDirection(int direction) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getFetchDirection() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void addBatch(String sql) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void clearBatch() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int[] executeBatch() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean getMoreResults(int current) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getGeneratedKeys() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int executeUpdate(String sql, String[] columnNames) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean execute(String sql, int[] columnIndexes) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean execute(String sql, String[] columnNames) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getResultSetHoldability() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setPoolable(boolean poolable) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean isPoolable() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void closeOnCompletion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean isCloseOnCompletion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getResultSetType() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getResultSetConcurrency() throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
