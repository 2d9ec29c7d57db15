package com.nortevik.client.hivecommon.api;

import com.nortevik.client.dsi.exceptions.OperationCanceledException;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.THttpClient;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TSaslClientTransport;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TSocket;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransport;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * Base of the clients: the calls that read results into buffers of type T, and the socket timeout.
 *
 * @param <T> The type of buffer the client decodes fetched rows into.
 */
public abstract class HiveClientBase<T extends IHiveServerBuffer> implements IHiveClient
{
    public abstract void checkFetchErrors(RowsetBuffer<T> buffer) throws ErrorException;

    public abstract void fetchNRows(HiveOperationContext context, RowsetBuffer<T> buffer, int nRows)
        throws ErrorException, OperationCanceledException;

    public abstract void fetchRows(HiveOperationContext context, RowsetBuffer<T> buffer)
        throws ErrorException, OperationCanceledException;

    public abstract RowsetBuffer<T> makeRowsetBuffer(HiveOperationContext context) throws ErrorException;

    /**
     * @return The protocol the calls to the server are written to.
     */
    protected abstract TProtocol getProtocol();

    /**
     * Applies the timeout to the transport under the protocol: the socket timeout of a socket, or the
     * connect and read timeouts of an HTTP transport. A SASL transport passes it to the transport it wraps.
     *
     * @param timeoutMillis Timeout in milliseconds; 0 for none.
     */
    @Override
    public void setSocketTimeout(int timeoutMillis)
    {
        LogUtilities.logFunctionEntrance(getLogger(), timeoutMillis);
        TProtocol protocol = getProtocol();
        if (null == protocol)
        {
            return;
        }
        TTransport transport = protocol.getTransport();
        while (transport instanceof TSaslClientTransport)
        {
            transport = ((TSaslClientTransport) transport).getUnderlyingTransport();
        }
        if (transport instanceof TSocket)
        {
            ((TSocket) transport).setTimeout(timeoutMillis);
        }
        else if (transport instanceof THttpClient)
        {
            ((THttpClient) transport).setConnectTimeout(timeoutMillis);
            ((THttpClient) transport).setReadTimeout(timeoutMillis);
        }
    }
}
