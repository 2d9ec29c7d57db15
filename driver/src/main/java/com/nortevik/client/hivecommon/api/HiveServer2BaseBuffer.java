package com.nortevik.client.hivecommon.api;

import com.nortevik.client.dsi.dataengine.utilities.DataWrapper;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TRowSet;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds the last fetch response of a result set and its rows, decoded column by column into Java values:
 * Boolean, Byte, Short, Integer, Long, Double, String or byte[], and null for SQL NULL. The servers send
 * strings for every type without a Thrift value of its own (DECIMAL, DATE, TIMESTAMP, CHAR, VARCHAR, the
 * nested types); reading a cell converts its value to the SQL type of the column.
 */
public abstract class HiveServer2BaseBuffer implements IHiveServerBuffer
{
    /**
     * The last fetch response.
     */
    public TFetchResultsResp m_hiveServer2Buffer;

    protected ILogger m_logger;

    protected HiveJDBCSettings m_settings;

    /**
     * The decoded values of the current block, by column, then by row.
     */
    protected List<List<Object>> m_columns = Collections.emptyList();

    /**
     * The number of rows in the current block.
     */
    protected int m_numRows;

    protected HiveServer2BaseBuffer(ILogger logger, HiveJDBCSettings settings)
    {
        m_logger = logger;
        m_settings = settings;
    }

    public TFetchResultsResp getHiveServer2Buffer()
    {
        return m_hiveServer2Buffer;
    }

    /**
     * Decodes the rows of the rowset of the last fetch response; no rowset gives an empty block.
     */
    @Override
    public void initializeBuffer() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Both are reset before decoding, so a failed decode leaves an empty block rather than the
        // rows of the last one.
        m_columns = Collections.emptyList();
        m_numRows = 0;
        if (null != m_hiveServer2Buffer && m_hiveServer2Buffer.isSetResults())
        {
            m_columns = decodeColumns(m_hiveServer2Buffer.getResults());
            // The count comes from the first column; a rowset with no columns gives 0 rows.
            m_numRows = m_columns.isEmpty() ? 0 : m_columns.get(0).size();
        }
    }

    /**
     * Decodes a rowset into lists of values, one per column, all of the same length.
     */
    protected abstract List<List<Object>> decodeColumns(TRowSet rowSet) throws ErrorException;

    @Override
    public int getNumRowsInBuffer()
    {
        return m_numRows;
    }

    public int getNumColumns()
    {
        return m_columns.size();
    }

    /**
     * @param columnIndex Zero-based column index.
     * @return The values of the column as strings, null for NULL; an empty list when the block is empty.
     * @throws ErrorException If the column does not exist.
     */
    public List<String> getStringColumn(int columnIndex) throws ErrorException
    {
        List<Object> column = getColumn(columnIndex);
        List<String> values = new ArrayList<String>(column.size());
        for (Object value : column)
        {
            values.add((null == value) ? null : toText(value));
        }
        return values;
    }

    /**
     * @param columnIndex Zero-based column index.
     * @return The values of the column as integers, null for NULL; an empty list when the block is empty.
     * @throws ErrorException If the column does not exist or holds a value that is not an integer.
     */
    public List<Integer> getIntColumn(int columnIndex) throws ErrorException
    {
        List<Object> column = getColumn(columnIndex);
        List<Integer> values = new ArrayList<Integer>(column.size());
        try
        {
            for (Object value : column)
            {
                // Going through BigDecimal with intValueExact rejects values rather than cutting
                // them down: "3.0" gives 3, but "3.5" and 3000000000 throw, and that becomes a
                // data error.
                values.add((null == value) ? null : Integer.valueOf(new BigDecimal(toNumber(value).toString()).intValueExact()));
            }
        }
        catch (RuntimeException e)
        {
            // Column numbers in messages are one-based.
            throw dataError("column " + (columnIndex + 1) + ": " + e.getMessage(), e);
        }
        return values;
    }

    @Override
    public boolean getData(int columnToGet, long offset, long maxSize, DataWrapper data, int currentRowInBuffer,
        short columnType, String redactedQuery, HiveJDBCSettings settings) throws ErrorException
    {
        List<Object> column = getColumn(columnToGet);
        // In an empty block every column is an empty list, so every row index fails here.
        if (currentRowInBuffer < 0 || currentRowInBuffer >= column.size())
        {
            throw dataError("row " + currentRowInBuffer + " is not in the fetched block of query \""
                + redactedQuery + "\"", null);
        }
        try
        {
            return convert(column.get(currentRowInBuffer), columnType, offset, maxSize, data);
        }
        catch (RuntimeException e)
        {
            throw dataError("column " + (columnToGet + 1) + " of query \"" + redactedQuery + "\": " + e.getMessage(), e);
        }
    }

    /**
     * Puts a value into the data wrapper as the given SQL type.
     *
     * @return True if character or binary data remains beyond the part returned.
     */
    private static boolean convert(Object value, int sqlType, long offset, long maxSize, DataWrapper data)
    {
        // A NULL column type gives null whatever the value holds.
        if (null == value || Types.NULL == sqlType)
        {
            data.setNull(sqlType);
            return false;
        }
        switch (sqlType)
        {
            case Types.BOOLEAN:
            case Types.BIT:
                data.setBoolean(toBoolean(value));
                return false;
            case Types.TINYINT:
                // The integer types keep Java's narrowing: "1.9" gives 1 and 300 gives the byte
                // 44. Only getIntColumn rejects such values.
                data.setTinyInt(toNumber(value).byteValue());
                return false;
            case Types.SMALLINT:
                data.setSmallInt(toNumber(value).shortValue());
                return false;
            case Types.INTEGER:
                data.setInteger(toNumber(value).intValue());
                return false;
            case Types.BIGINT:
                data.setBigInt(toNumber(value).longValue());
                return false;
            case Types.REAL:
                data.setReal(toNumber(value).floatValue());
                return false;
            case Types.FLOAT:
                data.setFloat(toNumber(value).doubleValue());
                return false;
            case Types.DOUBLE:
                data.setDouble(toNumber(value).doubleValue());
                return false;
            case Types.DECIMAL:
                // A Double goes through its shortest decimal text, so 0.1 gives 0.1 and not the
                // binary expansion. Any other Number goes through longValue.
                data.setDecimal(toDecimal(value));
                return false;
            case Types.NUMERIC:
                data.setNumeric(toDecimal(value));
                return false;
            case Types.DATE:
                data.setDate(toDate(toText(value).trim()));
                return false;
            case Types.TIME:
                data.setTime(Time.valueOf(toText(value).trim()));
                return false;
            case Types.TIMESTAMP:
                data.setTimestamp(toTimestamp(toText(value).trim()));
                return false;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            {
                byte[] bytes = (value instanceof byte[]) ? (byte[]) value
                    : toText(value).getBytes(StandardCharsets.UTF_8);
                // Offsets are clamped to the data. For 10 bytes, offset 4 and maxSize 3 give bytes
                // 4 to 6 and return true. An offset of 12 gives no bytes and returns false. A
                // string is counted in its UTF-8 bytes.
                int from = (int) Math.min(Math.max(offset, 0), bytes.length);
                // A maxSize of 0 or less returns everything from the offset on.
                int to = (0 < maxSize) ? (int) Math.min((long) from + maxSize, bytes.length) : bytes.length;
                data.setBinary(Arrays.copyOfRange(bytes, from, to));
                return to < bytes.length;
            }
            default:
            {
                String text = toText(value);
                int from = (int) Math.min(Math.max(offset, 0), text.length());
                // For text, offset and maxSize count Java chars.
                int to = (0 < maxSize) ? (int) Math.min((long) from + maxSize, text.length()) : text.length();
                String part = text.substring(from, to);
                // Every type not handled above is returned as VARCHAR, except CHAR and
                // LONGVARCHAR.
                if (Types.CHAR == sqlType)
                {
                    data.setChar(part);
                }
                else if (Types.LONGVARCHAR == sqlType)
                {
                    data.setLongVarChar(part);
                }
                else
                {
                    data.setVarChar(part);
                }
                return to < text.length();
            }
        }
    }

    private static String toText(Object value)
    {
        if (value instanceof byte[])
        {
            // Binary values are read as UTF-8 text.
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return value.toString();
    }

    private static Number toNumber(Object value)
    {
        if (value instanceof Number)
        {
            return (Number) value;
        }
        if (value instanceof Boolean)
        {
            // true counts as 1 and false as 0 in numeric columns.
            return ((Boolean) value) ? 1 : 0;
        }
        // Text that is not a number throws NumberFormatException. getData and getIntColumn turn it
        // into a data error.
        return new BigDecimal(toText(value).trim());
    }

    private static BigDecimal toDecimal(Object value)
    {
        if (value instanceof Double)
        {
            return BigDecimal.valueOf((Double) value);
        }
        if (value instanceof Number)
        {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        return new BigDecimal(toText(value).trim());
    }

    private static Boolean toBoolean(Object value)
    {
        if (value instanceof Boolean)
        {
            return (Boolean) value;
        }
        if (value instanceof Number)
        {
            // Any nonzero number is true, for example 2 or -0.5.
            return 0 != ((Number) value).doubleValue();
        }
        String text = toText(value).trim();
        // Only "true" and "false" in any case, or "1" and "0", are accepted.
        if ("true".equalsIgnoreCase(text) || "1".equals(text))
        {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(text) || "0".equals(text))
        {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException("\"" + text + "\" is not a boolean");
    }

    /**
     * Reads "yyyy-mm-dd", ignoring a time part after it.
     */
    private static Date toDate(String text)
    {
        int space = text.indexOf(' ');
        // The text is trimmed by the caller, so a space is only found after the date.
        return Date.valueOf((0 < space) ? text.substring(0, space) : text);
    }

    /**
     * Reads "yyyy-mm-dd hh:mm:ss[.fffffffff]" (or with a 'T' before the time); a date alone is midnight.
     */
    private static Timestamp toTimestamp(String text)
    {
        String value = text.replace('T', ' ');
        // Text with no colon is taken as a date alone.
        if (-1 == value.indexOf(':'))
        {
            value = value + " 00:00:00";
        }
        return Timestamp.valueOf(value);
    }

    private List<Object> getColumn(int columnIndex) throws ErrorException
    {
        if (0 <= columnIndex && columnIndex < m_columns.size())
        {
            return m_columns.get(columnIndex);
        }
        // In an empty block any index is accepted, negative ones too, so reading an empty result
        // never fails on its columns.
        if (0 == m_numRows)
        {
            return Collections.emptyList();
        }
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.INVALID_COLUMN_INDEX.name(), String.valueOf(columnIndex + 1));
    }

    /**
     * Builds the error for data that cannot be read.
     */
    protected static ErrorException dataError(String detail, Throwable cause)
    {
        ErrorException error = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.HIVE_RESULTSET_DATA_RETRIEVING_ERR.name(), detail);
        // Without a cause the error has only the detail text.
        if (null != cause)
        {
            error.initCause(cause);
        }
        return error;
    }
}
