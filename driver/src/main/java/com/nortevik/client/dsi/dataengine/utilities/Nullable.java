package com.nortevik.client.dsi.dataengine.utilities;

/**
 * Nullability of a column or parameter, with the JDBC codes 0, 1 and 2.
 */
public enum Nullable {
    NO_NULLS(0),
    NULLABLE(1),
    UNKNOWN(2);

    private final int m_value;

    Nullable(int value) {
        m_value = value;
    }

    public int getIntValue() {
        return m_value;
    }

    /**
     * @return the constant with the given code; UNKNOWN for any other code.
     */
    public static Nullable getEnumByValue(int value) {
        for (Nullable n : values()) {
            if (n.m_value == value) {
                return n;
            }
        }
        return UNKNOWN;
    }
}
