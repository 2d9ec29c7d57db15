package com.nortevik.client.hivecommon.api;

/**
 * Where a result set is reading: its buffer, the SQL types of its columns and the row in the buffer.
 */
public class CurrentBufferContext
{
    public RowsetBuffer<? extends IHiveServerBuffer> m_currentBuffer;

    /**
     * The SQL type (java.sql.Types) of each column, by zero-based index.
     */
    public short[] m_columnTypes;

    /**
     * Zero-based index of the current row in the buffer.
     */
    public int m_currentRowInBuffer;
}
