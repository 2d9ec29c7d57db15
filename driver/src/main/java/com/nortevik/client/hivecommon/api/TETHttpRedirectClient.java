package com.nortevik.client.hivecommon.api;

import com.nortevik.client.hivecommon.exceptions.TERedirectException;
import com.nortevik.client.jdbc42.internal.apache.http.Header;
import com.nortevik.client.jdbc42.internal.apache.http.HttpResponse;
import com.nortevik.client.jdbc42.internal.apache.http.client.CookieStore;
import com.nortevik.client.jdbc42.internal.apache.http.client.HttpClient;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.nortevik.client.support.ILogger;

/**
 * The HTTP transport that honours TEHTTPSettings.m_throwDifferentExceptionOnRedirect: with it set, a redirect
 * answer (3xx) is neither retried nor reported by its code but thrown as a TERedirectException carrying its
 * Location, for the SAML 2.0 sign-in to follow.
 */
public class TETHttpRedirectClient extends TETHttpClient
{
    public TETHttpRedirectClient(String url, HttpClient client, TEHTTPSettings settings, CookieStore cookieStore,
        ILogger logger) throws TTransportException
    {
        super(url, client, settings, cookieStore, logger);
    }

    @Override
    protected void handleErrorResponse(HttpResponse httpResponse) throws TTransportException
    {
        int responseCode = httpResponse.getStatusLine().getStatusCode();
        if (m_settings.m_throwDifferentExceptionOnRedirect && 300 <= responseCode && responseCode < 400)
        {
            Header location = httpResponse.getFirstHeader("Location");
            throw new TERedirectException(responseCode, (null == location) ? null : location.getValue());
        }
        super.handleErrorResponse(httpResponse);
    }
}
