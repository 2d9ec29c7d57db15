// Part of SparkEndpointStandIn (stands in for a Spark SQL endpoint): a result table held by the stand-in and
// its Thrift form (table schema, row-based or column-based row sets), with H2's SQL types mapped to the Hive
// types a Spark SQL endpoint reports.
package com.nortevik.stubs;

import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.*;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StandInResult
{
    /** A result column: its name, Hive type, Hive type name ("decimal(10,2)") and qualifiers. */
    record Col(String name, TTypeId type, String typeName, int precision, int scale) {}

    /** A field of an H2 ROW type name: "name" TYPE, the type with its (qualifiers). */
    private static final Pattern ROW_FIELD = Pattern.compile("\"((?:[^\"]|\"\")+)\" ([^,(]+(?:\\([^)]*\\))?)");

    final List<Col> m_cols = new ArrayList<>();
    final List<Object[]> m_rows = new ArrayList<>();

    /** Adds a column of a type that has no qualifiers. */
    StandInResult col(String name, TTypeId type)
    {
        m_cols.add(simple(name, type));
        return this;
    }

    StandInResult row(Object... values)
    {
        m_rows.add(values);
        return this;
    }

    /** Reads a whole H2 result set. */
    static StandInResult of(ResultSet rs) throws SQLException
    {
        StandInResult r = new StandInResult();
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        for (int i = 1; i <= n; i++)
        {
            r.m_cols.add(hiveColumn(md.getColumnLabel(i), md.getColumnType(i), md.getColumnTypeName(i),
                md.getPrecision(i), md.getScale(i), !md.getTableName(i).isEmpty()));
        }
        while (rs.next())
        {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++)
            {
                Object value = rs.getObject(i + 1);
                row[i] = value instanceof ResultSet struct ? json(struct, md.getColumnTypeName(i + 1)) : plain(value);
            }
            r.m_rows.add(row);
        }
        return r;
    }

    private static Object plain(Object o) throws SQLException
    {
        if (o instanceof java.sql.Array a)
        {
            Object[] items = (Object[]) a.getArray();
            for (int i = 0; i < items.length; i++)
            {
                items[i] = plain(items[i]);
            }
            return items;
        }
        if (o instanceof Blob b)
        {
            return b.getBytes(1, (int) b.length());
        }
        if (o instanceof Clob c)
        {
            return c.getSubString(1, (int) c.length());
        }
        return o;
    }

    /** A struct value (an H2 ROW) as Spark gives it: {"a":1,"b":"x"}. */
    private static String json(ResultSet struct, String h2TypeName) throws SQLException
    {
        StringJoiner fields = new StringJoiner(",", "{", "}");
        struct.next();
        Matcher m = ROW_FIELD.matcher(h2TypeName);
        for (int i = 1; m.find(); i++)
        {
            fields.add("\"" + m.group(1) + "\":" + element(plain(struct.getObject(i))));
        }
        return fields.toString();
    }

    /**
     * Maps an H2 column type to the Hive type a Spark SQL endpoint reports. Character columns of a table
     * with a declared length are VARCHAR(n); other character values are STRING, as in Spark.
     */
    static Col hiveColumn(String name, int sqlType, String h2TypeName, int precision, int scale, boolean tableColumn)
    {
        switch (sqlType)
        {
            case Types.BIT:
            case Types.BOOLEAN: return simple(name, TTypeId.BOOLEAN_TYPE);
            case Types.TINYINT: return simple(name, TTypeId.TINYINT_TYPE);
            case Types.SMALLINT: return simple(name, TTypeId.SMALLINT_TYPE);
            case Types.INTEGER: return simple(name, TTypeId.INT_TYPE);
            case Types.BIGINT: return simple(name, TTypeId.BIGINT_TYPE);
            case Types.REAL: return simple(name, TTypeId.FLOAT_TYPE);
            case Types.FLOAT:
            case Types.DOUBLE: return simple(name, TTypeId.DOUBLE_TYPE);
            case Types.DECIMAL:
            case Types.NUMERIC:
                return new Col(name, TTypeId.DECIMAL_TYPE, "decimal(" + precision + "," + scale + ")", precision, scale);
            case Types.CHAR: return new Col(name, TTypeId.CHAR_TYPE, "char(" + precision + ")", precision, 0);
            case Types.VARCHAR:
                return tableColumn && precision < 1_000_000_000
                    ? new Col(name, TTypeId.VARCHAR_TYPE, "varchar(" + precision + ")", precision, 0)
                    : simple(name, TTypeId.STRING_TYPE);
            case Types.DATE: return simple(name, TTypeId.DATE_TYPE);
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE: return simple(name, TTypeId.TIMESTAMP_TYPE);
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB: return simple(name, TTypeId.BINARY_TYPE);
            case Types.ARRAY:
                String element = h2TypeName.replaceFirst("\\s*ARRAY.*$", "");
                return new Col(name, TTypeId.ARRAY_TYPE, "array<" + ELEMENT_NAMES.getOrDefault(element,
                    element.toLowerCase(Locale.ROOT)) + ">", 0, 0);
            case Types.OTHER:
                if (h2TypeName.startsWith("ROW("))
                {
                    StringJoiner fields = new StringJoiner(",", "struct<", ">");
                    for (Matcher m = ROW_FIELD.matcher(h2TypeName); m.find(); )
                    {
                        fields.add(m.group(1) + ":"
                            + ELEMENT_NAMES.getOrDefault(m.group(2), m.group(2).toLowerCase(Locale.ROOT)));
                    }
                    return new Col(name, TTypeId.STRUCT_TYPE, fields.toString(), 0, 0);
                }
                return simple(name, TTypeId.STRING_TYPE);
            default: return simple(name, TTypeId.STRING_TYPE);
        }
    }

    private static final Map<String, String> ELEMENT_NAMES = Map.of("INTEGER", "int", "CHARACTER VARYING", "string",
        "DOUBLE PRECISION", "double", "REAL", "float", "CHARACTER", "string");

    private static Col simple(String name, TTypeId type)
    {
        return new Col(name, type, type.name().replace("_TYPE", "").toLowerCase(Locale.ROOT), 0, 0);
    }

    /** The java.sql.Types code a Spark SQL endpoint reports for a Hive type in GetColumns. */
    static int sqlType(TTypeId type)
    {
        switch (type)
        {
            case BOOLEAN_TYPE: return Types.BOOLEAN;
            case TINYINT_TYPE: return Types.TINYINT;
            case SMALLINT_TYPE: return Types.SMALLINT;
            case INT_TYPE: return Types.INTEGER;
            case BIGINT_TYPE: return Types.BIGINT;
            case FLOAT_TYPE: return Types.FLOAT;
            case DOUBLE_TYPE: return Types.DOUBLE;
            case DECIMAL_TYPE: return Types.DECIMAL;
            case CHAR_TYPE: return Types.CHAR;
            case DATE_TYPE: return Types.DATE;
            case TIMESTAMP_TYPE: return Types.TIMESTAMP;
            case BINARY_TYPE: return Types.BINARY;
            case ARRAY_TYPE: return Types.ARRAY;
            // A STRUCT_TYPE column and every other type not listed above fall here and are
            // reported as VARCHAR, unlike Spark, which reports a struct column as
            // java.sql.Types.STRUCT.
            default: return Types.VARCHAR;
        }
    }

    /** The column size a Spark SQL endpoint reports for a column in GetColumns. */
    static Integer columnSize(Col c)
    {
        switch (c.type())
        {
            case BOOLEAN_TYPE: return 1;
            case TINYINT_TYPE: return 3;
            case SMALLINT_TYPE: return 5;
            case INT_TYPE: return 10;
            case BIGINT_TYPE: return 19;
            case FLOAT_TYPE: return 7;
            case DOUBLE_TYPE: return 15;
            case DECIMAL_TYPE:
            case CHAR_TYPE:
            case VARCHAR_TYPE: return c.precision();
            case DATE_TYPE: return 10;
            case TIMESTAMP_TYPE: return 29;
            case STRING_TYPE:
            case BINARY_TYPE: return Integer.MAX_VALUE;
            default: return null;
        }
    }

    TTableSchema schema()
    {
        TTableSchema schema = new TTableSchema(new ArrayList<>());
        for (int i = 0; i < m_cols.size(); i++)
        {
            Col c = m_cols.get(i);
            TPrimitiveTypeEntry entry = new TPrimitiveTypeEntry(c.type());
            Map<String, TTypeQualifierValue> q = new HashMap<>();
            if (TTypeId.DECIMAL_TYPE == c.type())
            {
                q.put("precision", TTypeQualifierValue.i32Value(c.precision()));
                q.put("scale", TTypeQualifierValue.i32Value(c.scale()));
            }
            else if (TTypeId.CHAR_TYPE == c.type() || TTypeId.VARCHAR_TYPE == c.type())
            {
                q.put("characterMaximumLength", TTypeQualifierValue.i32Value(c.precision()));
            }
            if (!q.isEmpty())
            {
                entry.setTypeQualifiers(new TTypeQualifiers(q));
            }
            schema.addToColumns(new TColumnDesc(c.name(),
                new TTypeDesc(Collections.singletonList(TTypeEntry.primitiveEntry(entry))), i + 1));
        }
        return schema;
    }

    /** Rows [from, to) as a row set: column-based from HIVE_CLI_SERVICE_PROTOCOL_V6 on, row-based before. */
    TRowSet rowSet(int from, int to, boolean columnar)
    {
        TRowSet set = new TRowSet(from, new ArrayList<>());
        if (columnar)
        {
            set.setColumns(new ArrayList<>());
            for (int c = 0; c < m_cols.size(); c++)
            {
                set.addToColumns(column(c, from, to));
            }
            return set;
        }
        for (int i = from; i < to; i++)
        {
            List<TColumnValue> values = new ArrayList<>();
            for (int c = 0; c < m_cols.size(); c++)
            {
                values.add(cell(m_rows.get(i)[c], m_cols.get(c).type()));
            }
            set.addToRows(new TRow(values));
        }
        return set;
    }

    private TColumn column(int c, int from, int to)
    {
        ByteBuffer nulls = ByteBuffer.allocate((to - from + 7) / 8);
        switch (m_cols.get(c).type())
        {
            case BOOLEAN_TYPE:
                return TColumn.boolVal(new TBoolColumn(values(c, from, to, nulls, false, o -> (Boolean) o), nulls));
            case TINYINT_TYPE:
                return TColumn.byteVal(new TByteColumn(values(c, from, to, nulls, (byte) 0,
                    o -> ((Number) o).byteValue()), nulls));
            case SMALLINT_TYPE:
                return TColumn.i16Val(new TI16Column(values(c, from, to, nulls, (short) 0,
                    o -> ((Number) o).shortValue()), nulls));
            case INT_TYPE:
                return TColumn.i32Val(new TI32Column(values(c, from, to, nulls, 0, o -> ((Number) o).intValue()), nulls));
            case BIGINT_TYPE:
                return TColumn.i64Val(new TI64Column(values(c, from, to, nulls, 0L, o -> ((Number) o).longValue()), nulls));
            case FLOAT_TYPE:
            case DOUBLE_TYPE:
                return TColumn.doubleVal(new TDoubleColumn(values(c, from, to, nulls, 0.0,
                    o -> ((Number) o).doubleValue()), nulls));
            case BINARY_TYPE:
                return TColumn.binaryVal(new TBinaryColumn(values(c, from, to, nulls, ByteBuffer.allocate(0),
                    o -> ByteBuffer.wrap((byte[]) o)), nulls));
            default:
                return TColumn.stringVal(new TStringColumn(values(c, from, to, nulls, "", StandInResult::text), nulls));
        }
    }

    private <T> List<T> values(int c, int from, int to, ByteBuffer nulls, T zero, Function<Object, T> f)
    {
        List<T> out = new ArrayList<>(to - from);
        for (int i = from; i < to; i++)
        {
            Object o = m_rows.get(i)[c];
            if (null == o)
            {
                int bit = i - from;
                nulls.put(bit / 8, (byte) (nulls.get(bit / 8) | (1 << (bit % 8))));
                out.add(zero);
            }
            else
            {
                out.add(f.apply(o));
            }
        }
        return out;
    }

    private static TColumnValue cell(Object o, TTypeId type)
    {
        switch (type)
        {
            case BOOLEAN_TYPE:
                TBoolValue b = new TBoolValue();
                return TColumnValue.boolVal(null == o ? b : b.setValue((Boolean) o));
            case TINYINT_TYPE:
                TByteValue y = new TByteValue();
                return TColumnValue.byteVal(null == o ? y : y.setValue(((Number) o).byteValue()));
            case SMALLINT_TYPE:
                TI16Value s = new TI16Value();
                return TColumnValue.i16Val(null == o ? s : s.setValue(((Number) o).shortValue()));
            case INT_TYPE:
                TI32Value i = new TI32Value();
                return TColumnValue.i32Val(null == o ? i : i.setValue(((Number) o).intValue()));
            case BIGINT_TYPE:
                TI64Value l = new TI64Value();
                return TColumnValue.i64Val(null == o ? l : l.setValue(((Number) o).longValue()));
            case FLOAT_TYPE:
            case DOUBLE_TYPE:
                TDoubleValue d = new TDoubleValue();
                return TColumnValue.doubleVal(null == o ? d : d.setValue(((Number) o).doubleValue()));
            default:
                TStringValue v = new TStringValue();
                return TColumnValue.stringVal(null == o ? v : v.setValue(text(o)));
        }
    }

    /** The text Spark gives a value in a string column: plain decimals, JSON-like arrays and structs. */
    static String text(Object o)
    {
        if (o instanceof BigDecimal d)
        {
            return d.toPlainString();
        }
        if (o instanceof byte[] bytes)
        {
            return new String(bytes, StandardCharsets.UTF_8);
        }
        if (o instanceof Object[] items)
        {
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < items.length; i++)
            {
                sb.append(0 == i ? "" : ",").append(element(items[i]));
            }
            return sb.append(']').toString();
        }
        return String.valueOf(o);
    }

    /** An element of an array or a field of a struct in Spark's text: strings quoted. */
    private static String element(Object o)
    {
        return o instanceof String ? "\"" + o + "\"" : null == o ? "null" : text(o);
    }
}
