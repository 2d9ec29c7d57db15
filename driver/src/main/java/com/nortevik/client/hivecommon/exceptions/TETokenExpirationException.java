package com.nortevik.client.hivecommon.exceptions;

import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransportException;

/**
 * Thrown by the HTTP transport when the server answers that the access token has expired.
 */
public class TETokenExpirationException extends TTransportException
{
    private static final long serialVersionUID = 1L;

    public TETokenExpirationException(String message)
    {
        super(message);
    }
}
