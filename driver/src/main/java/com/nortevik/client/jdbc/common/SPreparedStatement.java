/*
 * Implements a JDBC prepared statement on top of a HiveJDBCStatement. Each setter converts its
 * value to a typed DataWrapper and stores it in the slot for that parameter. The execute methods
 * and getMetaData gather the bound slots into an ExecutionContext. They then run the SQL with a
 * separate parameter list when the settings allow native parameterized queries, or else with the
 * values written into the text by CoreUtils. addBatch snapshots the current bindings, so values
 * must be set before each addBatch call, and getMetaData only runs the query once every slot is
 * bound.
 */
package com.nortevik.client.jdbc.common;

import com.nortevik.client.dsi.dataengine.utilities.DataWrapper;
import com.nortevik.client.dsi.dataengine.utilities.ExecutionContext;
import com.nortevik.client.dsi.dataengine.utilities.ParameterInputValue;
import com.nortevik.client.dsi.dataengine.utilities.ParameterMetadata;
import com.nortevik.client.dsi.dataengine.utilities.TypeMetadata;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.core.CoreUtils;
import com.nortevik.client.hivecommon.core.HiveJDBCStatement;
import com.nortevik.client.hivecommon.dataengine.HiveJDBCNativeQueryExecutor;
import com.nortevik.client.jdbc.exceptions.CommonJDBCMessageKey;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * A prepared statement. The parameters are sent with the query where the server takes them natively, and are
 * otherwise written into the query text.
 */
public class SPreparedStatement extends SStatement implements PreparedStatement {

    /**
     * The SQL as given, never rewritten here; it is sent as-is in native mode and used as the
     * template when CoreUtils builds query text.
     */
    private final String m_sql;

    /**
     * One slot per entry of CoreUtils.getIndexList for the SQL, with parameter i stored at i - 1;
     * a null slot means that parameter is unbound.
     */
    private final ParameterInputValue[] m_inputs;

    /**
     * Snapshots taken by addBatch, emptied by clearBatch and at the end of every executeBatch
     * call, whether it succeeds or fails.
     */
    private final List<ExecutionContext> m_batch = new ArrayList<ExecutionContext>();

    SPreparedStatement(SConnection connection, HiveJDBCStatement statement, String sql) throws SQLException {
        super(connection, statement);
        m_sql = sql;
        try {
            // The slot count is fixed here for the statement's life, and setObject rejects indexes
            // outside it; an ErrorException from parsing the SQL surfaces as an SQLException from
            // the constructor.
            m_inputs = new ParameterInputValue[CoreUtils.getIndexList(sql).size()];
        } catch (ErrorException e) {
            throw SConnection.toSQLException(e);
        }
    }

    private HiveJDBCSettings getSettings() {
        // Read through the wrapped statement's connection on each call rather than kept in a
        // field.
        return m_statement.getConnection().getSettings();
    }

    /*
     * True if the client sends the parameters with the query, as HS2Client does under the same settings.
     */
    private boolean sendsParametersNatively() {
        HiveJDBCSettings settings = getSettings();
        // All three settings checks must pass; callers also require at least one parameter slot
        // before choosing native mode.
        return settings.m_useNativeQuery && settings.m_enableNativeParameterizedQuery
            && settings.m_platformVersionUtils.supportsNativeModeParameterizedQuery(settings);
    }

    private ExecutionContext getExecutionContext() {
        // Unbound slots are skipped and the rest keep index order, so slots [a, null, c] give a
        // context of [a, c]; getMetaData relies on this shorter size to detect unbound parameters.
        List<ParameterInputValue> inputs = new ArrayList<ParameterInputValue>();
        for (ParameterInputValue input : m_inputs) {
            if (null != input) {
                inputs.add(input);
            }
        }
        return new ExecutionContext(inputs);
    }

    /*
     * Runs the query with the bound parameters, wrapped in a LIMIT 0 query when only its columns are wanted.
     */
    private boolean runPrepared(boolean limitZero) throws SQLException {
        try {
            ExecutionContext context = getExecutionContext();
            // With no slots at all this is false even when the settings allow native mode, so a
            // parameterless query always takes the text-building path.
            boolean isNative = 0 < m_inputs.length && sendsParametersNatively();
            // Outside native mode, the single context is written into the SQL text by CoreUtils,
            // and no parameter list is sent.
            String query = isNative ? m_sql
                : CoreUtils.buildQueryWithParameters(m_sql, Collections.singletonList(context).iterator());
            if (limitZero) {
                // For example "SELECT a FROM t WHERE x = ?" becomes "SELECT * FROM (SELECT a FROM
                // t WHERE x = ?) AS `metadata_query` LIMIT 0", keeping the marker when the
                // parameters go natively.
                query = "SELECT * FROM (" + query + ") AS `metadata_query` LIMIT 0";
            }
            // The parameter list is built only in native mode, pairing the context's values with
            // the markers of m_sql.
            return runQuery(query, isNative ? CoreUtils.getParameterList(m_sql, context) : null);
        } catch (ErrorException e) {
            throw SConnection.toSQLException(e);
        }
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        LogUtilities.logFunctionEntrance(m_statement.getConnection().getConnectionLog());
        // runPrepared's flag goes to requireResultSet, which decides whether a query that produced
        // no result set is accepted.
        return requireResultSet(runPrepared(false));
    }

    @Override
    public int executeUpdate() throws SQLException {
        LogUtilities.logFunctionEntrance(m_statement.getConnection().getConnectionLog());
        runPrepared(false);
        // The flag from runPrepared is ignored; the count comes from getUpdateCountOrZero whether
        // or not the statement produced rows.
        return getUpdateCountOrZero();
    }

    @Override
    public boolean execute() throws SQLException {
        LogUtilities.logFunctionEntrance(m_statement.getConnection().getConnectionLog());
        return runPrepared(false);
    }

    /**
     * Describes the result of the query: the open result set's columns, else those of the query run with the
     * bound parameters (wrapped in LIMIT 0 when PreparedMetaLimitZero is set). Null for a statement that
     * returns a row count, or while parameters are unbound.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        LogUtilities.logFunctionEntrance(m_statement.getConnection().getConnectionLog());
        ResultSet resultSet = getResultSet();
        if (null != resultSet && !resultSet.isClosed()) {
            return resultSet.getMetaData();
        }
        // The checks short-circuit in this order, so the query is run only for a statement the
        // executor does not classify as a row-count query and only when every slot is bound.
        if (new HiveJDBCNativeQueryExecutor(m_statement, m_sql, null, 0).isRowCountQuery()
            || getExecutionContext().getInputs().size() < m_inputs.length
            || !runPrepared(getSettings().m_preparedStmtGetMetadataLimitZero)) {
            return null;
        }
        // The metadata is read before getMoreResults, since the result set is left behind by that
        // call.
        ResultSetMetaData metadata = getResultSet().getMetaData();
        // Moves past the result set that was opened only to describe the columns, so a later
        // getResultSet does not return it.
        getMoreResults();
        return metadata;
    }

    @Override
    public void addBatch() throws SQLException {
        checkOpen();
        // The context holds the ParameterInputValue objects bound now, and setObject replaces a
        // slot with a new object rather than changing it, so later rebinding does not alter this
        // entry.
        m_batch.add(getExecutionContext());
    }

    @Override
    public void clearBatch() throws SQLException {
        checkOpen();
        m_batch.clear();
    }

    /**
     * Runs the parameter sets of the batch in order and clears it. Each set goes natively with its parameters
     * where the server takes them, else written into the query; with m_optimizedInsert set the sets go as one
     * insert of all the rows, whose counts per set are not known.
     *
     * @return One update count per parameter set.
     * @throws BatchUpdateException Holding the counts of the sets run before the one that failed.
     */
    @Override
    public int[] executeBatch() throws SQLException {
        LogUtilities.logFunctionEntrance(m_statement.getConnection().getConnectionLog());
        checkOpen();
        int[] counts = new int[m_batch.size()];
        // Counts the sets that finished; it both indexes the next batch entry and sizes the counts
        // reported on failure.
        int done = 0;
        try {
            boolean isNative = 0 < m_inputs.length && sendsParametersNatively();
            // The combined insert needs text mode and at least one set; an empty batch skips it
            // and falls through to the per-set path.
            if (getSettings().m_optimizedInsert && !isNative && !m_batch.isEmpty()) {
                runQuery(CoreUtils.buildInsertQueryWithParameters(m_sql, m_batch.iterator()), null);
                // One combined statement yields no count per set, so each set reports
                // SUCCESS_NO_INFO.
                Arrays.fill(counts, SUCCESS_NO_INFO);
                return counts;
            }
            // With native parameters, or with no parameters at all, every set runs the same
            // unchanged SQL, one copy per batch entry.
            List<String> queries = isNative || 0 == m_inputs.length ? Collections.nCopies(counts.length, m_sql)
                : CoreUtils.buildUpdateQueryWithParameters(m_sql, m_batch.iterator());
            for (String query : queries) {
                // done matches each query to its batch entry, so native mode sends the parameters
                // of the set being run.
                runQuery(query, isNative ? CoreUtils.getParameterList(m_sql, m_batch.get(done)) : null);
                // done advances only after the query and count succeed, so with three sets where
                // the second fails, done is 1 and the exception holds one count.
                counts[done++] = getUpdateCountOrZero();
            }
            return counts;
        } catch (SQLException | ErrorException e) {
            // A wrapper error is converted first so that its message, state and code can be copied
            // into the BatchUpdateException.
            SQLException error = e instanceof SQLException ? (SQLException) e : SConnection.toSQLException(e);
            throw new BatchUpdateException(error.getMessage(), error.getSQLState(), error.getErrorCode(),
                Arrays.copyOf(counts, done), error);
        } finally {
            // The batch is dropped even after a failure, so a retry must add its parameter sets
            // again.
            m_batch.clear();
        }
    }

    @Override
    public void clearParameters() throws SQLException {
        checkOpen();
        // After this, getMetaData returns null and the execute methods send no values until the
        // slots are bound again.
        Arrays.fill(m_inputs, null);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        // A null skips conversion in the four-argument setObject and is stored as a null of
        // sqlType.
        setObject(parameterIndex, null, sqlType, 0);
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        setObject(parameterIndex, x, Types.BOOLEAN, 0);
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException {
        setObject(parameterIndex, x, Types.TINYINT, 0);
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException {
        setObject(parameterIndex, x, Types.SMALLINT, 0);
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        setObject(parameterIndex, x, Types.INTEGER, 0);
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        setObject(parameterIndex, x, Types.BIGINT, 0);
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
        setObject(parameterIndex, x, Types.FLOAT, 0);
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        setObject(parameterIndex, x, Types.DOUBLE, 0);
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        // When CoreUtils.setBigDecimalObject reports that it did not bind the value, the parameter
        // is bound as a DECIMAL null instead.
        if (!CoreUtils.setBigDecimalObject(this, parameterIndex, x, getSettings())) {
            setNull(parameterIndex, Types.DECIMAL);
        }
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        setObject(parameterIndex, x, Types.VARCHAR, 0);
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException {
        setObject(parameterIndex, x, Types.DATE, 0);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        setObject(parameterIndex, x, Types.TIMESTAMP, 0);
    }

    /**
     * Binds a value by its Java class; a BigDecimal follows the scale rule of CoreUtils.setBigDecimalObject.
     */
    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        // The helper gets the first chance at the value; only when it reports no binding is the
        // type chosen from the Java class below.
        if (CoreUtils.setBigDecimalObject(this, parameterIndex, x, getSettings())) {
            return;
        }
        int type;
        // A null gets no type from its class, so it is bound as a VARCHAR null.
        if (null == x || x instanceof String) {
            type = Types.VARCHAR;
        } else if (x instanceof Integer) {
            type = Types.INTEGER;
        } else if (x instanceof Long) {
            type = Types.BIGINT;
        } else if (x instanceof Short) {
            type = Types.SMALLINT;
        } else if (x instanceof Byte) {
            type = Types.TINYINT;
        } else if (x instanceof Boolean) {
            type = Types.BOOLEAN;
        } else if (x instanceof Double) {
            type = Types.DOUBLE;
        } else if (x instanceof Float) {
            type = Types.FLOAT;
        } else if (x instanceof Timestamp) {
            type = Types.TIMESTAMP;
        } else if (x instanceof Date) {
            type = Types.DATE;
        } else {
            // Classes not listed, including a java.util.Date that is not a java.sql.Date, are
            // refused rather than converted from their text.
            throw new SQLFeatureNotSupportedException();
        }
        setObject(parameterIndex, x, type, 0);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        if (!CoreUtils.setBigDecimalObject(this, parameterIndex, x, targetSqlType, getSettings())) {
            // The fallback passes scale 0, so a DECIMAL of "2.5" is bound as 3 under the HALF_UP
            // rounding of the four-argument overload.
            setObject(parameterIndex, x, targetSqlType, 0);
        }
    }

    /**
     * Binds a value converted to the given SQL type; for DECIMAL and NUMERIC the scale is set to scaleOrLength.
     */
    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        checkOpen();
        // Indexes are 1-based: with two markers, index 0 or 3 fails, and the error carries the
        // index and the slot count.
        if (parameterIndex < 1 || parameterIndex > m_inputs.length) {
            throw SConnection.error(CommonJDBCMessageKey.INVALID_PARAMETER_INDEX, String.valueOf(parameterIndex),
                String.valueOf(m_inputs.length));
        }
        DataWrapper data = new DataWrapper();
        try {
            if (null == x) {
                // For null, no conversion is run and the type is recorded as given.
                data.setNull(targetSqlType);
            } else {
                switch (targetSqlType) {
                    case Types.CHAR:
                        data.setChar(x.toString());
                        break;
                    case Types.VARCHAR:
                        data.setVarChar(x.toString());
                        break;
                    case Types.LONGVARCHAR:
                        data.setLongVarChar(x.toString());
                        break;
                    case Types.BOOLEAN:
                        data.setBoolean(toBoolean(x));
                        break;
                    case Types.TINYINT:
                        // Narrowing keeps only the low bits, so an Integer of 300 is bound as the
                        // byte 44.
                        data.setTinyInt(toNumber(x).byteValue());
                        break;
                    case Types.SMALLINT:
                        data.setSmallInt(toNumber(x).shortValue());
                        break;
                    case Types.INTEGER:
                        data.setInteger(toNumber(x).intValue());
                        break;
                    case Types.BIGINT:
                        data.setBigInt(toNumber(x).longValue());
                        break;
                    case Types.FLOAT:
                        // FLOAT is parsed from the value's text and stored as a double, so a Float
                        // 1.5f goes through the text "1.5".
                        data.setFloat(Double.valueOf(x.toString().trim()));
                        break;
                    case Types.DOUBLE:
                        data.setDouble(Double.valueOf(x.toString().trim()));
                        break;
                    case Types.DECIMAL:
                        // For example 1.235 with scaleOrLength 2 becomes 1.24, and with scale 0 it
                        // becomes 1.
                        data.setDecimal(toDecimal(x).setScale(scaleOrLength, RoundingMode.HALF_UP));
                        break;
                    case Types.NUMERIC:
                        data.setNumeric(toDecimal(x).setScale(scaleOrLength, RoundingMode.HALF_UP));
                        break;
                    case Types.DATE:
                        data.setDate(toDate(x));
                        break;
                    case Types.TIMESTAMP:
                        data.setTimestamp(toTimestamp(x));
                        break;
                    default:
                        throw new SQLFeatureNotSupportedException();
                }
            }
            // The slot is overwritten only after a successful conversion, so a failed call leaves
            // the earlier binding in place.
            m_inputs[parameterIndex - 1] = new ParameterInputValue(
                new ParameterMetadata(parameterIndex, TypeMetadata.createTypeMetadata(targetSqlType)), data);
        } catch (IllegalArgumentException e) {
            throw SConnection.error(CommonJDBCMessageKey.DATA_CONVERSION_ERR, x.toString(),
                String.valueOf(parameterIndex), String.valueOf(targetSqlType));
        } catch (ErrorException e) {
            throw SConnection.toSQLException(e);
        }
    }

    /*
     * The conversions of a non-null value, shared by the parameters and the getters of SForwardResultSet. Each
     * throws IllegalArgumentException for a value that does not convert.
     */
    static Number toNumber(Object x) {
        // Any Number comes back unchanged, so an Integer stays an Integer for the narrowing calls
        // in setObject.
        if (x instanceof Number) {
            return (Number) x;
        }
        if (x instanceof Boolean) {
            // Boolean maps to the Integer 1 or 0, so true bound as BIGINT gives 1.
            return ((Boolean) x) ? 1 : 0;
        }
        // Other values are parsed from trimmed text: " 42 " gives 42, while "abc" throws
        // NumberFormatException.
        return new BigDecimal(x.toString().trim());
    }

    static BigDecimal toDecimal(Object x) {
        Number n = toNumber(x);
        // Going through the text of the number keeps its printed digits: a Double 0.1 becomes
        // exactly 0.1, not its binary expansion.
        return n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
    }

    static Boolean toBoolean(Object x) {
        String text = x.toString().trim();
        // Only the words true and false are accepted here, in any case, since Boolean.valueOf
        // ignores case.
        if (x instanceof Boolean || "true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            return Boolean.valueOf(text);
        }
        // Any other text must be numeric: "0" gives false, "2.5" gives true, and "yes" throws
        // NumberFormatException.
        return 0 != toNumber(x).doubleValue();
    }

    static Date toDate(Object x) {
        if (x instanceof Date) {
            return (Date) x;
        }
        // Any other java.util.Date, including a Timestamp, keeps its millisecond value; text must
        // be in the yyyy-[m]m-[d]d form of Date.valueOf.
        return x instanceof java.util.Date ? new Date(((java.util.Date) x).getTime())
            : Date.valueOf(x.toString().trim());
    }

    static Timestamp toTimestamp(Object x) {
        if (x instanceof Timestamp) {
            return (Timestamp) x;
        }
        // A java.util.Date, including a java.sql.Date, keeps only milliseconds; text must carry
        // both a date and a time in the form Timestamp.valueOf reads, so date-only text fails.
        return x instanceof java.util.Date ? new Timestamp(((java.util.Date) x).getTime())
            : Timestamp.valueOf(x.toString().trim());
    }

    /**
     * From here to the end of the class every method throws SQLFeatureNotSupportedException, so
     * only values that the four-argument setObject switch converts can be bound.
     */
    public void setBytes(int parameterIndex, byte[] x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setTime(int parameterIndex, Time x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setRef(int parameterIndex, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBlob(int parameterIndex, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setClob(int parameterIndex, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setArray(int parameterIndex, Array x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The Calendar forms are refused even though setDate and setTimestamp without a calendar are
     * supported.
     */
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setURL(int parameterIndex, URL x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * No parameter metadata is available; the slot count shows only through the index error from
     * setObject.
     */
    public ParameterMetaData getParameterMetaData() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setRowId(int parameterIndex, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNString(int parameterIndex, String value) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNClob(int parameterIndex, NClob value) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setClob(int parameterIndex, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNClob(int parameterIndex, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
