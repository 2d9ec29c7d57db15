package com.nortevik.client.dsi.dataengine.utilities;

import com.nortevik.client.dsi.exceptions.IncorrectTypeException;

import java.sql.JDBCType;
import java.sql.Types;

/**
 * The SQL type of a column or parameter: java.sql.Types code, type name, precision, scale and signedness.
 * The interval precision given to the constructor is not kept: no interval types are used.
 */
public class TypeMetadata {

    private final short m_type;
    private String m_typeName;
    private short m_scale;
    private short m_precision;
    private boolean m_isSigned;

    public TypeMetadata(short type, String typeName, short scale, short precision, int intervalPrecision,
            boolean isSigned) {
        m_type = type;
        m_typeName = typeName;
        m_scale = scale;
        m_precision = precision;
        m_isSigned = isSigned;
    }

    /**
     * Creates the metadata of a java.sql.Types code with the type's default precision. The name is the
     * JDBC type name, with "TYPE_" before DATE, TIME and TIMESTAMP (e.g. "INTEGER", "TYPE_TIMESTAMP").
     *
     * @throws IncorrectTypeException for a code that is not a java.sql.Types code.
     */
    public static TypeMetadata createTypeMetadata(int sqlType) throws IncorrectTypeException {
        String name;
        try {
            name = JDBCType.valueOf(sqlType).getName();
        } catch (IllegalArgumentException e) {
            throw new IncorrectTypeException("Unknown SQL type " + sqlType + ".");
        }
        short precision = 0;
        boolean signed = true;
        switch (sqlType) {
            case Types.BIT:
            case Types.BOOLEAN:
                precision = 1;
                signed = false;
                break;
            case Types.TINYINT:
                precision = 3;
                break;
            case Types.SMALLINT:
                precision = 5;
                break;
            case Types.INTEGER:
                precision = 10;
                break;
            case Types.BIGINT:
                precision = 19;
                break;
            case Types.REAL:
                precision = 7;
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
                precision = 15;
                break;
            case Types.DECIMAL:
            case Types.NUMERIC:
                precision = 38;
                break;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                name = "TYPE_" + name;
                signed = false;
                break;
            default:
                signed = false;
                break;
        }
        return new TypeMetadata((short) sqlType, name, (short) 0, precision, 0, signed);
    }

    public short getType() {
        return m_type;
    }

    public String getTypeName() {
        return m_typeName;
    }

    public void setTypeName(String typeName) {
        m_typeName = typeName;
    }

    public short getPrecision() {
        return m_precision;
    }

    public void setPrecision(short precision) {
        m_precision = precision;
    }

    public short getScale() {
        return m_scale;
    }

    public void setScale(short scale) {
        m_scale = scale;
    }

    public boolean isSigned() {
        return m_isSigned;
    }

    public void setSigned(boolean isSigned) {
        m_isSigned = isSigned;
    }
}
