/*
 * Decodes one fetched rowset of a column-based session into a list of columns, each a list of Java
 * values in row order with NULL entries turned into null. It overrides the decodeColumns step of
 * HiveServer2BaseBuffer. For each TColumn it picks whichever typed member is set, masks the values
 * with that member's NULL bitmap, and turns binary values into byte arrays.
 */
package com.nortevik.client.hivecommon.api;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TColumn;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TRowSet;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The buffer of a session at HIVE_CLI_SERVICE_PROTOCOL_V6 or later, whose rowsets hold columns: each column
 * is a list of values of one type with a bitmap of its NULLs (bit i % 8 of byte i / 8 is set when value i is
 * NULL).
 */
public class HS2v6Buffer extends HiveServer2BaseBuffer
{
    public HS2v6Buffer(ILogger logger, HiveJDBCSettings settings, HiveOperationContext context) throws ErrorException
    {
        super(logger, settings);
    }

    @Override
    protected List<List<Object>> decodeColumns(TRowSet rowSet) throws ErrorException
    {
        // A rowset without columns decodes to no columns rather than failing, so an empty fetch
        // yields an empty list.
        List<TColumn> tColumns = rowSet.getColumns();
        if (null == tColumns)
        {
            return new ArrayList<List<Object>>();
        }
        List<List<Object>> columns = new ArrayList<List<Object>>(tColumns.size());
        for (TColumn column : tColumns)
        {
            List<?> values;
            byte[] nulls;
            // Each TColumn carries exactly one typed member, so the first one found set is taken;
            // the order of the checks only matters if more than one were set.
            if (column.isSetBoolVal())
            {
                values = column.getBoolVal().getValues();
                nulls = column.getBoolVal().getNulls();
            }
            else if (column.isSetByteVal())
            {
                values = column.getByteVal().getValues();
                nulls = column.getByteVal().getNulls();
            }
            else if (column.isSetI16Val())
            {
                values = column.getI16Val().getValues();
                nulls = column.getI16Val().getNulls();
            }
            else if (column.isSetI32Val())
            {
                values = column.getI32Val().getValues();
                nulls = column.getI32Val().getNulls();
            }
            else if (column.isSetI64Val())
            {
                values = column.getI64Val().getValues();
                nulls = column.getI64Val().getNulls();
            }
            else if (column.isSetDoubleVal())
            {
                values = column.getDoubleVal().getValues();
                nulls = column.getDoubleVal().getNulls();
            }
            else if (column.isSetStringVal())
            {
                values = column.getStringVal().getValues();
                nulls = column.getStringVal().getNulls();
            }
            else if (column.isSetBinaryVal())
            {
                values = column.getBinaryVal().getValues();
                nulls = column.getBinaryVal().getNulls();
            }
            else
            {
                // The column number is 1-based and counts the columns already decoded, so a bad
                // third column reports "column 3".
                throw dataError("column " + (columns.size() + 1) + " of the fetched block has no values", null);
            }
            List<Object> decoded = new ArrayList<Object>(values.size());
            for (int i = 0; i < values.size(); ++i)
            {
                // Bit i % 8 of byte i / 8 marks value i as NULL; for example, i = 10 reads byte 1
                // with mask 4. A missing bitmap, or one too short to reach i, leaves the value
                // non-NULL.
                boolean isNull = (null != nulls) && (i / 8 < nulls.length) && (0 != (nulls[i / 8] & (1 << (i % 8))));
                // The typed list still holds a placeholder at a NULL position, so the bitmap, not
                // the list entry, decides whether the cell is null.
                Object value = isNull ? null : values.get(i);
                if (value instanceof ByteBuffer)
                {
                    // duplicate() gives an independent position over the same bytes, so reading
                    // them leaves the fetched ByteBuffer's position unchanged.
                    ByteBuffer buffer = ((ByteBuffer) value).duplicate();
                    // Only the bytes between position and limit are taken, so a buffer that is a
                    // slice of a larger one yields just its own value.
                    byte[] bytes = new byte[buffer.remaining()];
                    buffer.get(bytes);
                    value = bytes;
                }
                decoded.add(value);
            }
            columns.add(decoded);
        }
        return columns;
    }
}
