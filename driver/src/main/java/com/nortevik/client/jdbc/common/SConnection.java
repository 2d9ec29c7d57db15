/*
 * Adapts an established DSI connection to java.sql.Connection. Statements, metadata, catalog and
 * schema, client info and warnings are passed to the wrapped connection or its Hive client. An
 * ErrorException from them becomes an SQLException through toSQLException, which SDatabaseMetaData
 * also uses. A closed flag, set once by close, is checked by checkOpen at the start of many
 * methods, so those fail with OBJECT_CLOSED afterwards. Auto-commit stays on. Commit, rollback and
 * turning auto-commit off throw SQLFeatureNotSupportedException unless the connection ignores
 * transactions, and the one-line optional features at the end always throw it.
 */
package com.nortevik.client.jdbc.common;

import com.nortevik.client.dsi.core.impl.DSIDriverSingleton;
import com.nortevik.client.dsi.core.utilities.ClientInfoData;
import com.nortevik.client.hivecommon.api.IHiveClient;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonConnection;
import com.nortevik.client.hivecommon.core.HiveJDBCStatement;
import com.nortevik.client.jdbc.core.DSDriver;
import com.nortevik.client.jdbc.exceptions.CommonJDBCMessageKey;
import com.nortevik.client.support.IMessageSource;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.Warning;
import com.nortevik.client.support.exceptions.ClientInfoException;
import com.nortevik.client.support.exceptions.ErrorException;
import com.nortevik.client.support.exceptions.ExceptionType;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.ClientInfoStatus;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLTimeoutException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A JDBC connection over a DSI connection to the server.
 */
public class SConnection implements Connection {

    /**
     * The DSI connection every call goes through; SDatabaseMetaData reaches it through
     * getDSIConnection, so both share one session and one client.
     */
    private final HiveJDBCCommonConnection m_connection;

    /**
     * Starts false and is set to true only by close; nothing resets it, so a closed SConnection
     * cannot be reopened.
     */
    private boolean m_isClosed;

    /**
     * @param connection An established DSI connection.
     */
    public SConnection(HiveJDBCCommonConnection connection) {
        m_connection = connection;
    }

    /**
     * Converts an error of the driver to the SQLException reported to the application: the message text and
     * SQLSTATE of the error, as SQLTimeoutException for time-outs.
     */
    public static SQLException toSQLException(Exception e) {
        // Any other exception keeps its own message, gets the default SQLSTATE of
        // ExceptionType.DEFAULT, and is kept as the cause.
        if (!(e instanceof ErrorException)) {
            return new SQLException(e.getMessage(), ExceptionType.DEFAULT.getSqlState(), e);
        }
        ErrorException error = (ErrorException) e;
        // The message text is loaded from the driver's message source in the driver's locale
        // before getMessage is read; without a driver instance the message is left as it stands.
        DSDriver driver = DSIDriverSingleton.getInstance();
        if (null != driver) {
            error.loadMessage(driver.getMessageSource(), driver.getLocale());
        }
        // Time-outs get the SQLTimeoutException subclass so callers can catch them apart from
        // other failures; both branches keep the ErrorException as cause.
        if (ExceptionType.TIME_OUT == error.getExceptionType()) {
            return new SQLTimeoutException(error.getMessage(), error.getSQLState(), error);
        }
        return new SQLException(error.getMessage(), error.getSQLState(), error);
    }

    /**
     * @return The SQLException for a message of the common JDBC component.
     */
    static SQLException error(CommonJDBCMessageKey key, String... params) {
        // The params fill the message of the key in order; for example checkNotNegative passes the
        // value and then the argument name.
        return toSQLException(DSDriver.s_CommonMessages.createGeneralException(key.name(), params));
    }

    /**
     * @return The value, checked not to be negative.
     */
    static int checkNotNegative(int value, String name) throws SQLException {
        // Zero passes; for example -1 for "timeout" throws INVALID_ARGUMENT with the params "-1"
        // and "timeout".
        if (value < 0) {
            throw error(CommonJDBCMessageKey.INVALID_ARGUMENT, String.valueOf(value), name);
        }
        return value;
    }

    /**
     * @return The chain of warnings, or null, with the warning of the driver added at its end.
     */
    static SQLWarning addWarning(SQLWarning first, Warning warning) {
        // Without a driver instance the warning text is built with no message source and the JVM's
        // default locale.
        DSDriver driver = DSIDriverSingleton.getInstance();
        IMessageSource source = (null == driver) ? null : driver.getMessageSource();
        Locale locale = (null == driver) ? Locale.getDefault() : driver.getLocale();
        // The SQLSTATE comes from the warning's code; no vendor code is set.
        SQLWarning added = new SQLWarning(warning.getMessage(source, locale), warning.getWarningCode().getSqlState());
        if (null == first) {
            return added;
        }
        // SQLWarning.setNextWarning appends at the end of the chain, so calling this once per
        // warning keeps the warnings in their original order while the head stays the same.
        first.setNextWarning(added);
        return first;
    }

    private void checkOpen() throws SQLException {
        // Goes through isClosed, which reads only the local flag, so this check makes no server
        // call.
        if (isClosed()) {
            throw error(CommonJDBCMessageKey.OBJECT_CLOSED, "Connection");
        }
    }

    /**
     * Package access for SDatabaseMetaData, which takes its client, properties and log from this
     * connection.
     */
    HiveJDBCCommonConnection getDSIConnection() {
        return m_connection;
    }

    private IHiveClient getClient() {
        return m_connection.getHiveClient();
    }

    /**
     * Shared by createStatement and prepareStatement; the open check runs first, so a closed
     * connection never asks the DSI layer for a statement.
     */
    private HiveJDBCStatement createDSIStatement() throws SQLException {
        checkOpen();
        try {
            return (HiveJDBCStatement) m_connection.createStatement();
        } catch (ErrorException e) {
            throw toSQLException(e);
        }
    }

    @Override
    public Statement createStatement() throws SQLException {
        LogUtilities.logFunctionEntrance(m_connection.getConnectionLog());
        // The function entrance is logged before the open check, so a call on a closed connection
        // is still logged.
        return new SStatement(this, createDSIStatement());
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        LogUtilities.logFunctionEntrance(m_connection.getConnectionLog());
        // The SQL is handed to SPreparedStatement as it is; nothing about it is checked here.
        return new SPreparedStatement(this, createDSIStatement(), sql);
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        checkOpen();
        // Each call builds a new metadata object holding this connection, so its answers always
        // reflect the current session.
        return new SDatabaseMetaData(this);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        checkOpen();
        // The escape translation is done entirely by the DSI connection.
        return m_connection.toNativeSQL(sql);
    }

    @Override
    public String getCatalog() throws SQLException {
        checkOpen();
        return getClient().getCurrentCatalog();
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        checkOpen();
        try {
            // The client's ErrorException is converted so the caller only sees SQLException.
            getClient().setCurrentCatalog(catalog);
        } catch (ErrorException e) {
            throw toSQLException(e);
        }
    }

    @Override
    public String getSchema() throws SQLException {
        checkOpen();
        return getClient().getCurrentSchema();
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        checkOpen();
        try {
            getClient().setCurrentSchema(schema);
        } catch (ErrorException e) {
            throw toSQLException(e);
        }
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        try {
            // Unlike most methods this one does not call checkOpen; a ClientInfoException is
            // converted for its message and SQLSTATE, then wrapped in SQLClientInfoException that
            // reports this one property name as REASON_UNKNOWN_PROPERTY.
            m_connection.setClientInfoProperty(name, value);
        } catch (ClientInfoException e) {
            SQLException cause = toSQLException(e);
            throw new SQLClientInfoException(cause.getMessage(), cause.getSQLState(),
                Collections.singletonMap(name, ClientInfoStatus.REASON_UNKNOWN_PROPERTY), e);
        }
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        // Properties are set one at a time; the first failure stops the loop, and the properties
        // set before it stay set.
        for (String name : properties.stringPropertyNames()) {
            setClientInfo(name, properties.getProperty(name));
        }
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        checkOpen();
        // A name that the connection does not know gives null.
        ClientInfoData data = m_connection.getClientInfoProperties().get(name);
        return (null == data) ? null : data.getValue();
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        checkOpen();
        Properties properties = new Properties();
        for (ClientInfoData data : m_connection.getClientInfoProperties().values()) {
            // Properties is a Hashtable and rejects null values, so entries whose value is null
            // are left out of the result.
            if (null != data.getValue()) {
                properties.setProperty(data.getName(), data.getValue());
            }
        }
        return properties;
    }

    /**
     * @return True if the connection is open and the server answers on its session within the timeout (0: no
     *         timeout).
     */
    @Override
    public boolean isValid(int timeout) throws SQLException {
        LogUtilities.logFunctionEntrance(m_connection.getConnectionLog(), timeout);
        // The argument is checked first, so a negative timeout throws even on a closed connection.
        checkNotNegative(timeout, "timeout");
        if (isClosed()) {
            // A closed connection reports false instead of throwing.
            return false;
        }
        // The timeout is given in seconds and the socket timeout in milliseconds; for example 5
        // becomes 5000.
        getClient().setSocketTimeout(timeout * 1000);
        try {
            return getClient().isSessionValid();
        } finally {
            // Runs even when isSessionValid throws, putting back the socket timeout configured for
            // the connection so later calls do not keep the validity check's limit.
            getClient().setSocketTimeout(m_connection.getSettings().m_timeout);
        }
    }

    /**
     * @return True once closed; whether the session still works is for isValid to ask.
     */
    @Override
    public boolean isClosed() throws SQLException {
        return m_isClosed;
    }

    @Override
    public void close() throws SQLException {
        LogUtilities.logFunctionEntrance(m_connection.getConnectionLog());
        if (m_isClosed) {
            // A second close returns without touching the DSI connection again.
            return;
        }
        // The flag is set before disconnecting, so the connection counts as closed even when
        // disconnect fails.
        m_isClosed = true;
        try {
            m_connection.disconnect();
        } catch (ErrorException e) {
            throw toSQLException(e);
        } finally {
            // The DSI connection is closed even when disconnect throws, and the converted error
            // still reaches the caller.
            m_connection.close();
        }
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        SQLWarning first = null;
        // Each call builds a new chain from the connection's warnings; with no warnings the result
        // is null.
        for (Warning warning : m_connection.getWarnings()) {
            first = addWarning(first, warning);
        }
        return first;
    }

    @Override
    public void clearWarnings() throws SQLException {
        checkOpen();
        m_connection.clearWarnings();
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        checkOpen();
        // Every statement commits on its own, so the answer is always true while open.
        return true;
    }

    /**
     * Every statement commits on its own; turning auto-commit off is ignored only with IgnoreTransactions.
     */
    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        checkOpen();
        // Setting true is always accepted and changes nothing.
        if (!autoCommit && !m_connection.isIgnoreTransactions()) {
            throw new SQLFeatureNotSupportedException();
        }
    }

    @Override
    public void commit() throws SQLException {
        LogUtilities.logFunctionEntrance(m_connection.getConnectionLog());
        checkOpen();
        // With IgnoreTransactions this is a no-op; otherwise there is no transaction to commit.
        if (!m_connection.isIgnoreTransactions()) {
            throw new SQLFeatureNotSupportedException();
        }
    }

    @Override
    public void rollback() throws SQLException {
        LogUtilities.logFunctionEntrance(m_connection.getConnectionLog());
        checkOpen();
        if (!m_connection.isIgnoreTransactions()) {
            throw new SQLFeatureNotSupportedException();
        }
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        checkOpen();
        return TRANSACTION_NONE;
    }

    /**
     * Accepts only the isolation the server has: none.
     */
    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        checkOpen();
        if (TRANSACTION_NONE != level) {
            throw new SQLFeatureNotSupportedException();
        }
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        checkOpen();
        // The answer comes from the read-only property of the connection, read through a new
        // metadata object.
        return new SDatabaseMetaData(this).isReadOnly();
    }

    /**
     * Accepts only the mode the data source has.
     */
    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        // Calls isReadOnly, which performs the open check; passing the mode the data source
        // already has is a no-op.
        if (readOnly != isReadOnly()) {
            throw new SQLFeatureNotSupportedException();
        }
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // The DSI connection is checked first, so an interface that both it and this object
        // implement, such as Object, returns the DSI connection.
        if (iface.isInstance(m_connection)) {
            return iface.cast(m_connection);
        }
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(m_connection) || iface.isInstance(this);
    }

    /**
     * These throw whether or not the connection is open, without checkOpen or logging.
     */
    public CallableStatement prepareCall(String sql) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setHoldability(int holdability) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getHoldability() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Savepoint setSavepoint() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Savepoint setSavepoint(String name) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void rollback(Savepoint savepoint) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Clob createClob() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Blob createBlob() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public NClob createNClob() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public SQLXML createSQLXML() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void abort(Executor executor) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getNetworkTimeout() throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
