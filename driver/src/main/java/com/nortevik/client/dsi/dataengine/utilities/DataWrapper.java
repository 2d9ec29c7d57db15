/*
 * Stores a single value together with the java.sql.Types code it was set as. Each public setter
 * goes through set(), which overwrites both at once, and each getter goes through get(), which
 * checks the recorded code before the value is cast to that getter's Java type. A fresh wrapper
 * has code Types.NULL and no value. Codes are compared exactly, with no conversion, so a value is
 * read back only through the getter that matches its setter.
 */
package com.nortevik.client.dsi.dataengine.utilities;

import com.nortevik.client.dsi.exceptions.IncorrectTypeException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Holds one value (a cell or a bound parameter) with its java.sql.Types code. Each typed getter returns
 * null for a null value and throws IncorrectTypeException when the value was set as another type.
 * Java classes: CHAR/VARCHAR/LONGVARCHAR String, BOOLEAN Boolean, TINYINT Byte, SMALLINT Short, INTEGER
 * Integer, BIGINT Long, REAL Float, FLOAT/DOUBLE Double, DECIMAL/NUMERIC BigDecimal, DATE Date, TIME
 * Time, TIMESTAMP Timestamp, BINARY byte[].
 */
public class DataWrapper {

    /**
     * Starts as Types.NULL, but the code is consulted only when a value is present, so every
     * getter of a fresh wrapper returns null.
     */
    private int m_type = Types.NULL;
    private Object m_value;

    /**
     * Looks only at the value, not the code: setNull(Types.INTEGER) and setInteger(null) both make
     * this return true.
     */
    public boolean isNull() {
        return null == m_value;
    }

    /**
     * @return the value as its Java object, or null.
     */
    public Object getObject() {
        // Bypasses the type check in get(), so it returns the value whatever code was set.
        return m_value;
    }

    /**
     * Sets a null value of the given java.sql.Types code.
     */
    public void setNull(int type) {
        set(type, null);
    }

    public void setChar(String value) {
        set(Types.CHAR, value);
    }

    public void setVarChar(String value) {
        set(Types.VARCHAR, value);
    }

    public void setLongVarChar(String value) {
        set(Types.LONGVARCHAR, value);
    }

    public void setBoolean(Boolean value) {
        set(Types.BOOLEAN, value);
    }

    public void setTinyInt(Byte value) {
        set(Types.TINYINT, value);
    }

    public void setSmallInt(Short value) {
        set(Types.SMALLINT, value);
    }

    public void setInteger(Integer value) {
        set(Types.INTEGER, value);
    }

    public void setBigInt(Long value) {
        set(Types.BIGINT, value);
    }

    public void setReal(Float value) {
        set(Types.REAL, value);
    }

    /**
     * FLOAT and DOUBLE both hold a Double but keep separate codes: after setFloat(1.5),
     * getDouble() throws because code 6 differs from 8.
     */
    public void setFloat(Double value) {
        set(Types.FLOAT, value);
    }

    public void setDouble(Double value) {
        set(Types.DOUBLE, value);
    }

    /**
     * DECIMAL and NUMERIC likewise share BigDecimal but not the code, so getNumeric() fails on a
     * value set by setDecimal().
     */
    public void setDecimal(BigDecimal value) {
        set(Types.DECIMAL, value);
    }

    public void setNumeric(BigDecimal value) {
        set(Types.NUMERIC, value);
    }

    public void setDate(Date value) {
        set(Types.DATE, value);
    }

    public void setTime(Time value) {
        set(Types.TIME, value);
    }

    public void setTimestamp(Timestamp value) {
        set(Types.TIMESTAMP, value);
    }

    public void setBinary(byte[] value) {
        set(Types.BINARY, value);
    }

    public String getChar() throws IncorrectTypeException {
        return (String) get(Types.CHAR);
    }

    public String getVarChar() throws IncorrectTypeException {
        return (String) get(Types.VARCHAR);
    }

    public String getLongVarChar() throws IncorrectTypeException {
        return (String) get(Types.LONGVARCHAR);
    }

    public Boolean getBoolean() throws IncorrectTypeException {
        return (Boolean) get(Types.BOOLEAN);
    }

    public Byte getTinyInt() throws IncorrectTypeException {
        return (Byte) get(Types.TINYINT);
    }

    public Short getSmallInt() throws IncorrectTypeException {
        return (Short) get(Types.SMALLINT);
    }

    public Integer getInteger() throws IncorrectTypeException {
        return (Integer) get(Types.INTEGER);
    }

    public Long getBigInt() throws IncorrectTypeException {
        return (Long) get(Types.BIGINT);
    }

    public Float getReal() throws IncorrectTypeException {
        return (Float) get(Types.REAL);
    }

    public Double getFloat() throws IncorrectTypeException {
        return (Double) get(Types.FLOAT);
    }

    public Double getDouble() throws IncorrectTypeException {
        return (Double) get(Types.DOUBLE);
    }

    public BigDecimal getDecimal() throws IncorrectTypeException {
        return (BigDecimal) get(Types.DECIMAL);
    }

    public BigDecimal getNumeric() throws IncorrectTypeException {
        return (BigDecimal) get(Types.NUMERIC);
    }

    public Date getDate() throws IncorrectTypeException {
        return (Date) get(Types.DATE);
    }

    public Timestamp getTimestamp() throws IncorrectTypeException {
        return (Timestamp) get(Types.TIMESTAMP);
    }

    public byte[] getBinary() throws IncorrectTypeException {
        return (byte[]) get(Types.BINARY);
    }

    /**
     * Replaces code and value together, so a later setter fully discards the previous type.
     */
    private void set(int type, Object value) {
        m_type = type;
        m_value = value;
    }

    private Object get(int type) throws IncorrectTypeException {
        // The null check comes first, so a null value is returned for any requested type:
        // setNull(Types.DATE) followed by getVarChar() yields null, not an exception.
        if (null == m_value) {
            return null;
        }
        // Only an exact code match passes, so a CHAR value read through getVarChar() throws even
        // though both are Strings.
        if (m_type != type) {
            throw new IncorrectTypeException(
                    "A value of SQL type " + m_type + " cannot be read as SQL type " + type + ".");
        }
        return m_value;
    }
}
