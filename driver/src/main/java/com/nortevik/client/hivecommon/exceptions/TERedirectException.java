package com.nortevik.client.hivecommon.exceptions;

import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransportException;

/**
 * Thrown by the HTTP transport, instead of retrying or failing, when the server answers with a redirect and
 * TEHTTPSettings.m_throwDifferentExceptionOnRedirect is set (OAuth 2.0 and SAML 2.0 connections).
 */
public class TERedirectException extends TTransportException
{
    private static final long serialVersionUID = 1L;

    /**
     * The Location the server redirects to, or null if it gave none.
     */
    private final String m_location;

    public TERedirectException(int responseCode, String location)
    {
        super("HTTP Response code: " + responseCode + ", Location: " + location);
        m_location = location;
    }

    public String getLocation()
    {
        return m_location;
    }
}
