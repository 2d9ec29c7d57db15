package com.nortevik.client.hivecommon.exceptions;

import com.nortevik.client.jdbc42.internal.apache.http.Header;
import com.nortevik.client.jdbc42.internal.apache.http.HttpResponse;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransportException;

/**
 * Thrown by the HTTP transport when a response code matches one of the HTTP retry settings, so that the
 * client wrapper sends the call again.
 */
public class TEHttpRetryException extends TTransportException
{
    private static final long serialVersionUID = 1L;

    /**
     * Seconds the server asked to wait in its Retry-After header, or -1 if it gave none.
     */
    private final int m_retryAfterSeconds;

    public TEHttpRetryException(HttpResponse response, String message)
    {
        super("HTTP Response code: " + response.getStatusLine().getStatusCode() + ", Error message: " + message);
        int retryAfter = -1;
        Header header = response.getFirstHeader("Retry-After");
        if (null != header)
        {
            try
            {
                retryAfter = Integer.parseInt(header.getValue().trim());
            }
            catch (NumberFormatException e)
            {
                // An HTTP date instead of seconds: wait the default time.
            }
        }
        m_retryAfterSeconds = retryAfter;
    }

    public int getRetryAfterSeconds()
    {
        return m_retryAfterSeconds;
    }
}
