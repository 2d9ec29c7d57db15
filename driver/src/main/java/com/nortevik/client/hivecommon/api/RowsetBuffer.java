package com.nortevik.client.hivecommon.api;

import com.nortevik.client.support.exceptions.ErrorException;

/**
 * Holds the buffer of a result set and whether its current block has rows.
 *
 * @param <T> The type of the buffer.
 */
public class RowsetBuffer<T extends IHiveServerBuffer>
{
    public T m_buffer;

    /**
     * True while the current block holds rows to read.
     */
    public boolean m_bufferHasMoreRows;

    public RowsetBuffer(T buffer)
    {
        m_buffer = buffer;
    }

    public T getBuffer()
    {
        return m_buffer;
    }

    /**
     * Decodes the rows of the last fetch response into the buffer.
     */
    public void initializeBuffer() throws ErrorException
    {
        m_buffer.initializeBuffer();
    }

    /**
     * @return The number of rows in the current block.
     */
    public int getNumRows()
    {
        return m_buffer.getNumRowsInBuffer();
    }
}
