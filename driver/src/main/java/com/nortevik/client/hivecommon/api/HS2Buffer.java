/*
 * Converts the row-oriented rowsets of older sessions into the column lists the base buffer works
 * with. decodeColumns walks each row's values in order and appends each value to the list of its
 * column, after decodeValue has turned the value's union into a boxed Java value or null.
 */
package com.nortevik.client.hivecommon.api;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TColumnValue;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TRow;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TRowSet;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * The buffer of a session below HIVE_CLI_SERVICE_PROTOCOL_V6, whose rowsets hold rows of values: each value
 * is a union with the field of its type set, and a NULL is a value whose field has no value.
 */
public class HS2Buffer extends HiveServer2BaseBuffer
{
    public HS2Buffer(ILogger logger, HiveJDBCSettings settings) throws ErrorException
    {
        super(logger, settings);
    }

    @Override
    protected List<List<Object>> decodeColumns(TRowSet rowSet) throws ErrorException
    {
        List<TRow> rows = rowSet.getRows();
        // The first row fixes the column count for the whole block, and an empty row list gives no
        // columns and an empty outer list.
        int numColumns = (null == rows || rows.isEmpty()) ? 0 : rows.get(0).getColValsSize();
        List<List<Object>> columns = new ArrayList<List<Object>>(numColumns);
        for (int c = 0; c < numColumns; ++c)
        {
            // Each column list is sized for the number of rows, so a block of 3 rows of 2 values
            // gives 2 lists of capacity 3.
            columns.add(new ArrayList<Object>(rows.size()));
        }
        for (int r = 0; r < rows.size(); ++r)
        {
            List<TColumnValue> values = rows.get(r).getColVals();
            // A row of a different width fails the whole block, and the message gives a one-based
            // row number: if the first row has 2 values and the second has 3, the message names
            // row 2.
            if (values.size() != numColumns)
            {
                throw dataError("row " + (r + 1) + " of the fetched block has " + values.size()
                    + " values, the first has " + numColumns, null);
            }
            for (int c = 0; c < numColumns; ++c)
            {
                // Transposes the block, so value c of row r lands at index r of column c.
                columns.get(c).add(decodeValue(values.get(c)));
            }
        }
        return columns;
    }

    /**
     * @return The Java value of the union, or null for NULL.
     */
    private static Object decodeValue(TColumnValue value)
    {
        // The union fields are tested in a fixed order and the first one that is set decides the
        // type; a set field whose own value is unset is a NULL.
        if (value.isSetBoolVal())
        {
            return value.getBoolVal().isSetValue() ? (Object) value.getBoolVal().isValue() : null;
        }
        if (value.isSetByteVal())
        {
            return value.getByteVal().isSetValue() ? (Object) value.getByteVal().getValue() : null;
        }
        if (value.isSetI16Val())
        {
            return value.getI16Val().isSetValue() ? (Object) value.getI16Val().getValue() : null;
        }
        if (value.isSetI32Val())
        {
            return value.getI32Val().isSetValue() ? (Object) value.getI32Val().getValue() : null;
        }
        if (value.isSetI64Val())
        {
            return value.getI64Val().isSetValue() ? (Object) value.getI64Val().getValue() : null;
        }
        if (value.isSetDoubleVal())
        {
            return value.getDoubleVal().isSetValue() ? (Object) value.getDoubleVal().getValue() : null;
        }
        if (value.isSetStringVal())
        {
            return value.getStringVal().getValue();
        }
        // A union with no field set is also decoded as NULL.
        return null;
    }
}
