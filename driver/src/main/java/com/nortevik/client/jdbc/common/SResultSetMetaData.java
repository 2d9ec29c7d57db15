/*
 * Answers JDBC column-metadata questions for a result set from a list of ColumnMetadata objects.
 * Each supported per-column method goes through the static getColumn, which turns the 1-based JDBC
 * index into a list position and rejects out-of-range indexes with a SQLException. Type questions
 * then read the column's TypeMetadata. Catalog, schema and table names come back as empty strings
 * when unset. The remaining flag queries and the wrapper methods throw
 * SQLFeatureNotSupportedException.
 */
package com.nortevik.client.jdbc.common;

import com.nortevik.client.dsi.dataengine.utilities.ColumnMetadata;
import com.nortevik.client.dsi.dataengine.utilities.Nullable;
import com.nortevik.client.dsi.dataengine.utilities.TypeMetadata;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

/**
 * The column metadata of a result set, as the client describes the columns.
 */
public class SResultSetMetaData implements ResultSetMetaData {

    /**
     * The columns in result-set order, where index 0 holds JDBC column 1; the constructor stores
     * the given list reference, so later changes to that list show up here.
     */
    private final List<ColumnMetadata> m_columns;

    SResultSetMetaData(List<ColumnMetadata> columns) {
        m_columns = columns;
    }

    /**
     * @return The column at a 1-based index of the columns of a result set.
     */
    static ColumnMetadata getColumn(List<ColumnMetadata> columns, int column) throws SQLException {
        // Rejects 0, negatives and anything past the size: with three columns, 0 and 4 throw
        // INVALID_COLUMN_INDEX with the index as text, while 1 to 3 pass. An empty list rejects
        // every index.
        if (column < 1 || column > columns.size()) {
            throw SConnection.toSQLException(HiveJDBCCommonDriver.s_HiveMessages
                .createGeneralException(HiveJDBCMessageKey.INVALID_COLUMN_INDEX.name(), String.valueOf(column)));
        }
        // Shifts the 1-based JDBC index to the 0-based list position, so column 3 reads element 2.
        return columns.get(column - 1);
    }

    private ColumnMetadata getColumn(int column) throws SQLException {
        return getColumn(m_columns, column);
    }

    /**
     * All type questions read the column's TypeMetadata through getColumn, so they share the same
     * index check.
     */
    private TypeMetadata getType(int column) throws SQLException {
        return getColumn(column).getTypeMetadata();
    }

    /**
     * Used by the catalog, schema and table getters so that a null name is reported as an empty
     * string.
     */
    private static String orEmpty(String value) {
        return null == value ? "" : value;
    }

    @Override
    public int getColumnCount() throws SQLException {
        return m_columns.size();
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        return getColumn(column).getName();
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        return getColumn(column).getLabel();
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        return getType(column).getType();
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
        return getType(column).getTypeName();
    }

    @Override
    public String getColumnClassName(int column) throws SQLException {
        // Maps the java.sql.Types code to the Java class name of a value. Any code not listed,
        // such as VARCHAR, falls to String; BINARY gives the byte array class name "[B" and NULL
        // gives Object.
        switch (getType(column).getType()) {
            case Types.BOOLEAN:
                return Boolean.class.getName();
            case Types.TINYINT:
                return Byte.class.getName();
            case Types.SMALLINT:
                return Short.class.getName();
            case Types.INTEGER:
                return Integer.class.getName();
            case Types.BIGINT:
                return Long.class.getName();
            case Types.REAL:
                return Float.class.getName();
            case Types.DOUBLE:
                return Double.class.getName();
            case Types.DECIMAL:
                return BigDecimal.class.getName();
            case Types.DATE:
                return Date.class.getName();
            case Types.TIMESTAMP:
                return Timestamp.class.getName();
            case Types.BINARY:
                return byte[].class.getName();
            case Types.NULL:
                return Object.class.getName();
            default:
                return String.class.getName();
        }
    }

    @Override
    public int getPrecision(int column) throws SQLException {
        // Precision and display size both read the column length, so they return the same number
        // for every column.
        return getColumn(column).getColumnLength();
    }

    @Override
    public int getScale(int column) throws SQLException {
        return getType(column).getScale();
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
        return getColumn(column).getColumnLength();
    }

    @Override
    public int isNullable(int column) throws SQLException {
        Nullable nullable = getColumn(column).getNullable();
        // A column with no Nullable value reports columnNullableUnknown instead of failing.
        return null == nullable ? columnNullableUnknown : nullable.getIntValue();
    }

    @Override
    public boolean isSigned(int column) throws SQLException {
        return getType(column).isSigned();
    }

    @Override
    public String getCatalogName(int column) throws SQLException {
        return orEmpty(getColumn(column).getCatalogName());
    }

    @Override
    public String getSchemaName(int column) throws SQLException {
        return orEmpty(getColumn(column).getSchemaName());
    }

    @Override
    public String getTableName(int column) throws SQLException {
        return orEmpty(getColumn(column).getTableName());
    }

    /**
     * These flag queries throw for every column index, valid or not, without checking it.
     */
    public boolean isSearchable(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean isCurrency(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean isDefinitelyWritable(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean isCaseSensitive(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean isAutoIncrement(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean isReadOnly(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean isWritable(int column) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public <T> T unwrap(Class<T> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
