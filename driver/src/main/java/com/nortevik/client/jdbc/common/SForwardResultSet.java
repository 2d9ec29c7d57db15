/*
 * Gives forward-only, read-only JDBC row access over one of two sources, chosen by the
 * constructor: blocks of rows fetched through a session client for an executed query, or an
 * in-memory list of rows. next() advances the cursor and enforces the row limit, and the private
 * getValue reads the current row from whichever source is active. Each typed getter passes that
 * raw value through a conversion from SPreparedStatement and records whether it was null for
 * wasNull(). Reaching the end of the rows or calling close() releases the server operation. Every
 * other ResultSet method throws SQLFeatureNotSupportedException.
 */
package com.nortevik.client.jdbc.common;

import com.nortevik.client.dsi.dataengine.utilities.ColumnMetadata;
import com.nortevik.client.dsi.dataengine.utilities.DataWrapper;
import com.nortevik.client.hivecommon.api.CurrentBufferContext;
import com.nortevik.client.hivecommon.api.HS2Client;
import com.nortevik.client.hivecommon.api.HiveExecutionContext;
import com.nortevik.client.hivecommon.api.HiveServer2BaseBuffer;
import com.nortevik.client.hivecommon.api.RowsetBuffer;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc.exceptions.CommonJDBCMessageKey;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A forward-only, read-only result set. The rows of a query are fetched from the server in blocks and read
 * through the client; the rows of a metadata call are given as a list.
 */
public class SForwardResultSet implements ResultSet {

    /**
     * Statement that produced the rows; null for the list form, so getStatement() then returns
     * null.
     */
    private final SStatement m_statement;

    /**
     * Column descriptions in result order, indexed from 0 while callers use 1-based column
     * numbers; findColumn matches labels against them and getMetaData wraps them.
     */
    private final List<ColumnMetadata> m_columns;

    /**
     * Session client that fetches blocks and decodes values; null for the list form, which is how
     * closeOperation and close tell the two forms apart.
     */
    private final HS2Client m_client;

    /**
     * The finished execution that the client fetches from, reads from and closes.
     */
    private final HiveExecutionContext m_context;

    /**
     * Holds the block of fetched rows; its row count and more-rows flag drive nextServerRow.
     */
    private final RowsetBuffer<HiveServer2BaseBuffer> m_buffer;

    /**
     * Shared with client.getData: carries the buffer, the position of the current row within it
     * and the type code of each column, so the client knows which row and type to decode.
     */
    private final CurrentBufferContext m_bufferContext;

    /**
     * Reused for every value read from the server; getData fills it and getObject takes the value
     * out, so a value must be read out before the next getData call.
     */
    private final DataWrapper m_data = new DataWrapper();

    /**
     * Iterator over the given rows; it is non-null only for the list form, and next() and getValue
     * test it to pick the source.
     */
    private final Iterator<Object[]> m_rows;

    /**
     * Row limit; 0 or below means no limit, because next() only applies it when it is positive.
     */
    private final int m_maxRows;

    /**
     * Current row of the list form; it is set by next() and unused for the server form.
     */
    private Object[] m_row;

    /**
     * Count of rows returned so far by next(); 0 means no row has been read yet, which getValue
     * treats as no current row.
     */
    private long m_rowNumber;

    /**
     * Once true it stays true, so later next() calls return false without touching the source
     * again.
     */
    private boolean m_isAfterLast;

    /**
     * Result of the most recent successful getValue row read, reported by wasNull().
     */
    private boolean m_wasNull;

    /**
     * Set only by close(); checkOpen rejects reads and moves once it is true.
     */
    private boolean m_isClosed;

    /**
     * Creates a result set over the rows of an executed query.
     *
     * @param statement The statement that ran the query.
     * @param client The client of the session.
     * @param context The finished execution.
     * @param columns The columns of the result.
     * @param maxRows The most rows to return; 0 for all.
     * @throws ErrorException If the buffer cannot be made.
     */
    SForwardResultSet(SStatement statement, HS2Client client, HiveExecutionContext context,
        List<ColumnMetadata> columns, int maxRows) throws ErrorException {
        // The server form needs all of statement, client and context: fetches, value reads and the
        // final close use the client and context together.
        m_statement = statement;
        m_client = client;
        m_context = context;
        m_columns = columns;
        m_maxRows = maxRows;
        // A null iterator marks this as the server form for next() and getValue.
        m_rows = null;
        // The buffer is made from the execution context before any next() call; failure here
        // surfaces as ErrorException from the constructor.
        m_buffer = client.makeRowsetBuffer(context);
        m_bufferContext = new CurrentBufferContext();
        m_bufferContext.m_currentBuffer = m_buffer;
        // One type code per column, in column order; for three columns the array has three
        // entries, taken from each column's type metadata so getData can decode by position.
        m_bufferContext.m_columnTypes = new short[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            m_bufferContext.m_columnTypes[i] = columns.get(i).getTypeMetadata().getType();
        }
    }

    /**
     * Creates a result set over rows given as a list, e.g. the rows of a metadata call.
     *
     * @param columns The columns of the result.
     * @param rows The rows; each holds one value per column.
     */
    SForwardResultSet(List<ColumnMetadata> columns, List<Object[]> rows) {
        // The server fields stay null, so closeOperation does nothing and close() logs with a null
        // logger for this form.
        m_statement = null;
        m_client = null;
        m_context = null;
        m_buffer = null;
        m_bufferContext = null;
        m_columns = columns;
        // No row limit applies to the list form; every given row is returned.
        m_maxRows = 0;
        // The iterator is taken once, so rows added to the list after this call may break or
        // extend iteration according to the list's own iterator rules.
        m_rows = rows.iterator();
    }

    @Override
    public boolean next() throws SQLException {
        // A closed result set throws instead of returning false.
        checkOpen();
        if (m_isAfterLast) {
            return false;
        }
        try {
            boolean hasRow;
            // The limit is checked before the source, so no extra row is fetched. For example,
            // with a limit of 2 the third call finds m_rowNumber at 2, and 2 >= 2 ends the rows.
            if (0 < m_maxRows && m_rowNumber >= m_maxRows) {
                hasRow = false;
            } else if (null != m_rows) {
                hasRow = m_rows.hasNext();
                // m_row becomes null at the end; getValue never reads it then, because
                // m_isAfterLast is set.
                m_row = hasRow ? m_rows.next() : null;
            } else {
                hasRow = nextServerRow();
            }
            if (!hasRow) {
                // Reaching the end, by the limit or by the source running out, marks the cursor
                // after last and releases the server operation at once; m_isAfterLast keeps this
                // step from running again.
                m_isAfterLast = true;
                closeOperation();
                return false;
            }
            // The count only increases on success, so it equals the number of rows returned and is
            // what the limit check compares.
            m_rowNumber++;
            return true;
        } catch (ErrorException e) {
            // Client failures are turned into SQLException through SConnection so callers see only
            // the JDBC exception type.
            throw SConnection.toSQLException(e);
        }
    }

    /*
     * Moves to the next row of the buffer, fetching the next block from the server when the buffer is read.
     */
    private boolean nextServerRow() throws ErrorException {
        // Advances within the current block while a next row exists. With 100 rows in the block,
        // position 98 moves to 99; at position 99, 100 < 100 is false, so the next block is
        // fetched.
        if (m_bufferContext.m_currentRowInBuffer + 1 < m_buffer.getNumRows()) {
            m_bufferContext.m_currentRowInBuffer++;
            return true;
        }
        // The fetch refills the same buffer object, replacing the previous block, so values of
        // earlier rows can no longer be read.
        m_client.fetchRows(m_context, m_buffer);
        // The position resets to the first row of the new block before its more-rows flag decides
        // whether a row is available.
        m_bufferContext.m_currentRowInBuffer = 0;
        return m_buffer.m_bufferHasMoreRows;
    }

    private void closeOperation() {
        if (null != m_client) {
            // Only the server form has an operation to close; for the list form nothing is done.
            m_client.closeOperation(m_context);
        }
    }

    @Override
    public void close() throws SQLException {
        // The list form has no client and so passes a null logger.
        LogUtilities.logFunctionEntrance(null == m_client ? null : m_client.getLogger());
        // Repeated calls do nothing after the first, so the operation is closed at most once from
        // here.
        if (!m_isClosed) {
            m_isClosed = true;
            closeOperation();
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Answers without checkOpen, so it can be called at any time, including after close.
        return m_isClosed;
    }

    private void checkOpen() throws SQLException {
        if (m_isClosed) {
            // The message names the kind of object that was closed.
            throw SConnection.error(CommonJDBCMessageKey.OBJECT_CLOSED, "ResultSet");
        }
    }

    /*
     * Reads the value of a column of the current row.
     */
    private Object getValue(int column) throws SQLException {
        // Reads are rejected after close() even if a row was current.
        checkOpen();
        // Called with the 1-based column before the row checks; its return value is discarded.
        SResultSetMetaData.getColumn(m_columns, column);
        // No current row exists before the first next() (count 0) or after the last row, so reads
        // in those states throw.
        if (0 == m_rowNumber || m_isAfterLast) {
            throw SConnection.error(CommonJDBCMessageKey.NO_CURRENT_ROW);
        }
        Object value;
        if (null != m_rows) {
            // Columns are 1-based here and 0-based in the row array: column 1 reads m_row[0].
            value = m_row[column - 1];
        } else {
            try {
                // The client decodes the 0-based column of the row that m_bufferContext points at
                // into the reused m_data; the two zeros are passed through unchanged.
                m_client.getData(column - 1, 0, 0, m_data, m_context, m_bufferContext);
            } catch (ErrorException e) {
                throw SConnection.toSQLException(e);
            }
            value = m_data.getObject();
        }
        // Set before any conversion, so wasNull() reflects the raw value even when a conversion
        // later fails.
        m_wasNull = null == value;
        return value;
    }

    /*
     * Reads a column converted with one of the conversions of SPreparedStatement; null stays null.
     */
    private <T> T getValue(int column, String target, Function<Object, T> conversion) throws SQLException {
        Object value = getValue(column);
        try {
            // A null value is returned as null without calling the conversion, so conversions
            // never see null.
            return null == value ? null : conversion.apply(value);
        } catch (IllegalArgumentException e) {
            // The message carries the value as text, the 1-based column number and the target type
            // name.
            throw SConnection.error(CommonJDBCMessageKey.DATA_CONVERSION_ERR, String.valueOf(value),
                String.valueOf(column), target);
        }
    }

    private Number getNumber(int column, String target) throws SQLException {
        Number n = getValue(column, target, SPreparedStatement::toNumber);
        // SQL NULL becomes 0, which the primitive numeric getters then narrow; wasNull() tells
        // this apart from a stored 0.
        return null == n ? 0 : n;
    }

    @Override
    public boolean wasNull() throws SQLException {
        // Refers to the last column read, whichever getter was used, and keeps its old value if a
        // read threw before the row was read.
        return m_wasNull;
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        Object value = getValue(columnIndex);
        // Binary values are decoded as UTF-8 text rather than using the array's toString.
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        if (value instanceof BigDecimal) {
            // Plain notation avoids exponents, so a value of 1E+3 is returned as "1000".
            return ((BigDecimal) value).toPlainString();
        }
        return null == value ? null : value.toString();
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        // A null value gives false, since only a converted TRUE matches.
        return Boolean.TRUE.equals(getValue(columnIndex, "BOOLEAN", SPreparedStatement::toBoolean));
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        // Narrowing keeps the low-order bits without a range check, so an integer value of 300
        // becomes 44 (300 - 256).
        return getNumber(columnIndex, "TINYINT").byteValue();
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        return getNumber(columnIndex, "SMALLINT").shortValue();
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        // Out-of-range values are narrowed the same way rather than rejected.
        return getNumber(columnIndex, "INTEGER").intValue();
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        return getNumber(columnIndex, "BIGINT").longValue();
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        // Narrowing to float may round values with more precision than float holds.
        return getNumber(columnIndex, "REAL").floatValue();
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        return getNumber(columnIndex, "DOUBLE").doubleValue();
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        // Unlike the primitive getters, SQL NULL stays null here.
        return getValue(columnIndex, "DECIMAL", SPreparedStatement::toDecimal);
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        Object value = getValue(columnIndex);
        // A binary value is returned as the same array, not a copy, and null stays null.
        if (null == value || value instanceof byte[]) {
            return (byte[]) value;
        }
        // Other values become the UTF-8 bytes of their text, so the integer 42 gives the two bytes
        // of "42".
        return value.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException {
        // Null stays null; conversion failures become DATA_CONVERSION_ERR naming DATE.
        return getValue(columnIndex, "DATE", SPreparedStatement::toDate);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        return getValue(columnIndex, "TIMESTAMP", SPreparedStatement::toTimestamp);
    }

    /**
     * Returns the raw value from the list or the client with no conversion.
     */
    @Override
    public Object getObject(int columnIndex) throws SQLException {
        return getValue(columnIndex);
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        // The column label must not be null, as equalsIgnoreCase is called on it.
        checkOpen();
        for (int i = 0; i < m_columns.size(); i++) {
            // Matching ignores case and the first match wins, so with two columns labelled "id"
            // and "ID", both lookups give column 1.
            if (columnLabel.equalsIgnoreCase(m_columns.get(i).getLabel())) {
                // Converts the 0-based loop index to the 1-based JDBC column number.
                return i + 1;
            }
        }
        // The not-found error is built from the driver's message set with the label as its
        // argument, then converted to SQLException.
        throw SConnection.toSQLException(HiveJDBCCommonDriver.s_HiveMessages
            .createGeneralException(HiveJDBCMessageKey.METADATA_COLUMN_NOT_FOUND.name(), columnLabel));
    }

    @Override
    public String getString(String columnLabel) throws SQLException {
        // Each label getter searches the columns again on every call; the index getters avoid that
        // repeated search.
        return getString(findColumn(columnLabel));
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException {
        return getBoolean(findColumn(columnLabel));
    }

    @Override
    public byte getByte(String columnLabel) throws SQLException {
        return getByte(findColumn(columnLabel));
    }

    @Override
    public short getShort(String columnLabel) throws SQLException {
        return getShort(findColumn(columnLabel));
    }

    @Override
    public int getInt(String columnLabel) throws SQLException {
        return getInt(findColumn(columnLabel));
    }

    @Override
    public long getLong(String columnLabel) throws SQLException {
        return getLong(findColumn(columnLabel));
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException {
        return getFloat(findColumn(columnLabel));
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException {
        return getDouble(findColumn(columnLabel));
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return getBigDecimal(findColumn(columnLabel));
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException {
        return getBytes(findColumn(columnLabel));
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException {
        return getDate(findColumn(columnLabel));
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return getTimestamp(findColumn(columnLabel));
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        return getObject(findColumn(columnLabel));
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        // A new metadata object is made on each call over the same column list.
        return new SResultSetMetaData(m_columns);
    }

    @Override
    public Statement getStatement() throws SQLException {
        // Returns without checkOpen, so it also works after close; it is null for the list form.
        return m_statement;
    }

    /**
     * Scrolling, updating, streams, calendar variants, time values and row-position queries are
     * not offered; each of these methods throws SQLFeatureNotSupportedException without checking
     * state.
     */
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public InputStream getAsciiStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public InputStream getBinaryStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public InputStream getAsciiStream(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public InputStream getUnicodeStream(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public InputStream getBinaryStream(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public String getCursorName() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Reader getCharacterStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Reader getCharacterStream(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean isFirst() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean isLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void beforeFirst() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void afterLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean first() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean last() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean absolute(int row) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean relative(int rows) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean previous() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setFetchDirection(int direction) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Fetch size cannot be changed here; the client decides how many rows each block holds.
     */
    public void setFetchSize(int rows) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getFetchSize() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean rowUpdated() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean rowInserted() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean rowDeleted() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * All update methods throw, so the result set stays read-only.
     */
    public void updateNull(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateByte(int columnIndex, byte x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateShort(int columnIndex, short x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateInt(int columnIndex, int x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateLong(int columnIndex, long x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateFloat(int columnIndex, float x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateDouble(int columnIndex, double x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateString(int columnIndex, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateDate(int columnIndex, Date x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateTime(int columnIndex, Time x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateObject(int columnIndex, Object x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNull(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateByte(String columnLabel, byte x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateShort(String columnLabel, short x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateInt(String columnLabel, int x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateLong(String columnLabel, long x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateFloat(String columnLabel, float x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateDouble(String columnLabel, double x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateString(String columnLabel, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateDate(String columnLabel, Date x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateTime(String columnLabel, Time x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateObject(String columnLabel, Object x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void insertRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void deleteRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void refreshRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void cancelRowUpdates() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void moveToInsertRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void moveToCurrentRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Type-map and class-typed reads are not available; getObject(int) and getObject(String)
     * return the raw values instead.
     */
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Ref getRef(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Blob getBlob(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Clob getClob(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Array getArray(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Ref getRef(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Blob getBlob(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Clob getClob(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Array getArray(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Date getDate(int columnIndex, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Date getDate(String columnLabel, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Time getTime(int columnIndex, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Time getTime(String columnLabel, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public URL getURL(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public URL getURL(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateRef(int columnIndex, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateRef(String columnLabel, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBlob(int columnIndex, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBlob(String columnLabel, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateClob(int columnIndex, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateClob(String columnLabel, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateArray(int columnIndex, Array x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateArray(String columnLabel, Array x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public RowId getRowId(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public RowId getRowId(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateRowId(int columnIndex, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateRowId(String columnLabel, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNString(int columnIndex, String nString) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNString(String columnLabel, String nString) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNClob(int columnIndex, NClob nClob) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNClob(String columnLabel, NClob nClob) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public NClob getNClob(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public NClob getNClob(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public SQLXML getSQLXML(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public SQLXML getSQLXML(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public String getNString(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public String getNString(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Reader getNCharacterStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Reader getNCharacterStream(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateClob(int columnIndex, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateClob(String columnLabel, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNClob(int columnIndex, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNClob(String columnLabel, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Time values cannot be read, although getDate and getTimestamp are available.
     */
    public Time getTime(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Time getTime(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The row count in m_rowNumber is not exposed through getRow.
     */
    public int getRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean isBeforeFirst() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean isAfterLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getType() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getConcurrency() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getFetchDirection() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getHoldability() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * No warnings are collected, so getWarnings throws instead of returning null.
     */
    public SQLWarning getWarnings() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void clearWarnings() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Unwrapping is not offered, and isWrapperFor throws too, so callers cannot test for wrapped
     * interfaces.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
