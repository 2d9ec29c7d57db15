package com.nortevik.client.hivecommon.api;

import com.nortevik.client.dsi.dataengine.utilities.DataWrapper;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * A block of rows fetched from the server, decoded for reading.
 */
public interface IHiveServerBuffer
{
    /**
     * Decodes the rows of the last fetch response.
     *
     * @throws ErrorException If the rows cannot be decoded.
     */
    void initializeBuffer() throws ErrorException;

    /**
     * @return The number of rows in the block.
     */
    int getNumRowsInBuffer();

    /**
     * Reads one cell into the data wrapper, converted to the SQL type of its column.
     *
     * @param columnToGet Zero-based column index.
     * @param offset For character and binary data, the number of characters or bytes to skip.
     * @param maxSize For character and binary data, the most characters or bytes to return; 0 or less for all.
     * @param data Receives the value, or null.
     * @param currentRowInBuffer Zero-based row index in the block.
     * @param columnType The SQL type (java.sql.Types) of the column.
     * @param redactedQuery The query, as it may appear in error messages.
     * @param settings The connection settings.
     * @return True if character or binary data remains beyond what was returned.
     * @throws ErrorException If the value cannot be converted to the type.
     */
    boolean getData(int columnToGet, long offset, long maxSize, DataWrapper data, int currentRowInBuffer,
        short columnType, String redactedQuery, HiveJDBCSettings settings) throws ErrorException;
}
