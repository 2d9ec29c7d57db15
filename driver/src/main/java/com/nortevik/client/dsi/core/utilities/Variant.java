package com.nortevik.client.dsi.core.utilities;

import com.nortevik.client.dsi.exceptions.IncorrectTypeException;
import com.nortevik.client.dsi.exceptions.NumericOverflowException;

/**
 * A typed setting or property value. Type codes: 0 String, 2 Character, 5 Short, 6 Integer. The numeric
 * getters convert between the kinds and parse strings; a value that cannot be read as the number throws
 * IncorrectTypeException, one that does not fit throws NumericOverflowException.
 */
public class Variant {

    public static final int TYPE_STRING = 0;
    public static final int TYPE_INTEGER = 6;

    private final Object m_value;

    /**
     * @param type the type code of the value (the getters work from the value itself)
     */
    public Variant(int type, Object value) {
        m_value = value;
    }

    /**
     * @return the value as text, or null when the value is null.
     */
    public String getString() {
        return null == m_value ? null : m_value.toString();
    }

    public int getInt() throws IncorrectTypeException, NumericOverflowException {
        return (int) toLong(Integer.MIN_VALUE, Integer.MAX_VALUE, "INTEGER");
    }

    public short getShort() throws IncorrectTypeException, NumericOverflowException {
        return (short) toLong(Short.MIN_VALUE, Short.MAX_VALUE, "SMALLINT");
    }

    public long getLong() throws IncorrectTypeException, NumericOverflowException {
        return toLong(Long.MIN_VALUE, Long.MAX_VALUE, "BIGINT");
    }

    private long toLong(long min, long max, String target) throws IncorrectTypeException, NumericOverflowException {
        long v;
        if (m_value instanceof Number) {
            v = ((Number) m_value).longValue();
        } else if (m_value instanceof Character) {
            v = ((Character) m_value).charValue();
        } else if (m_value instanceof String) {
            String s = ((String) m_value).trim();
            try {
                v = Long.parseLong(s);
            } catch (NumberFormatException e) {
                if (s.matches("[+-]?\\d+")) {
                    throw new NumericOverflowException("The value \"" + s + "\" is out of range for " + target + ".");
                }
                throw new IncorrectTypeException("The value \"" + s + "\" cannot be read as " + target + ".");
            }
        } else {
            throw new IncorrectTypeException("A null value cannot be read as " + target + ".");
        }
        if (v < min || v > max) {
            throw new NumericOverflowException("The value " + v + " is out of range for " + target + ".");
        }
        return v;
    }
}
