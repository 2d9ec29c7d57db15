package com.nortevik.client.dsi.dataengine.utilities;

import com.nortevik.client.dsi.exceptions.NumericOverflowException;

import java.sql.Types;

/**
 * Static helpers on SQL types.
 */
public final class TypeUtilities {

    private TypeUtilities() {
    }

    /**
     * Gives the JDBC column size (what ResultSetMetaData.getPrecision reports): the precision of numeric
     * types, the display size of dates and times, 1 for booleans, and the given length for character,
     * binary and other types.
     *
     * @throws NumericOverflowException when the size does not fit an int.
     */
    public static long getColumnSize(TypeMetadata tm, long length) throws NumericOverflowException {
        long size;
        switch (tm.getType()) {
            case Types.BIT:
            case Types.BOOLEAN:
                size = 1;
                break;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.NUMERIC:
                size = tm.getPrecision();
                break;
            case Types.DATE:
                size = 10;
                break;
            case Types.TIME:
                size = tm.getScale() > 0 ? 9 + tm.getScale() : 8;
                break;
            case Types.TIMESTAMP:
                size = tm.getScale() > 0 ? 20 + tm.getScale() : 19;
                break;
            default:
                size = length;
                break;
        }
        if (size > Integer.MAX_VALUE) {
            throw new NumericOverflowException("The column size " + size + " is out of range.");
        }
        return size;
    }
}
