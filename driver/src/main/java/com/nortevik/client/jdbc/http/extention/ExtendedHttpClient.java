package com.nortevik.client.jdbc.http.extention;

import com.nortevik.client.jdbc.common.CommonUtils;
import com.nortevik.client.jdbc.common.ProxySettings;
import com.nortevik.client.jdbc42.internal.apache.http.HttpHost;
import com.nortevik.client.jdbc42.internal.apache.http.HttpRequest;
import com.nortevik.client.jdbc42.internal.apache.http.auth.AuthScope;
import com.nortevik.client.jdbc42.internal.apache.http.auth.UsernamePasswordCredentials;
import com.nortevik.client.jdbc42.internal.apache.http.client.config.RequestConfig;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.CloseableHttpResponse;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpUriRequest;
import com.nortevik.client.jdbc42.internal.apache.http.client.protocol.HttpClientContext;
import com.nortevik.client.jdbc42.internal.apache.http.conn.ClientConnectionManager;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.BasicCredentialsProvider;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.CloseableHttpClient;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.HttpClientBuilder;
import com.nortevik.client.jdbc42.internal.apache.http.params.BasicHttpParams;
import com.nortevik.client.jdbc42.internal.apache.http.params.CoreConnectionPNames;
import com.nortevik.client.jdbc42.internal.apache.http.params.HttpParams;
import com.nortevik.client.jdbc42.internal.apache.http.protocol.BasicHttpContext;
import com.nortevik.client.jdbc42.internal.apache.http.protocol.HttpContext;

import java.io.IOException;

/**
 * The HttpClient the driver gives its HTTP transport and its OAuth token requests. It delegates to a client built by
 * HttpClientBuilder, applies the connect and read timeouts that thrift sets through getParams(), and sends requests
 * through the configured proxy unless the target host is in the proxy ignore list.
 */
@SuppressWarnings("deprecation")
public class ExtendedHttpClient extends CloseableHttpClient
{
    private final CloseableHttpClient m_client;

    private final HttpParams m_params = new BasicHttpParams();

    private final ProxySettings m_proxySettings;

    private final HttpHost m_proxy;

    /**
     * Constructor.
     *
     * @param builder       the builder of the client to delegate to, with the SSL and connection settings already set.
     * @param proxySettings the proxy settings, or null to connect directly.
     */
    public ExtendedHttpClient(HttpClientBuilder builder, ProxySettings proxySettings)
    {
        m_proxySettings = proxySettings;
        if (null != proxySettings && proxySettings.m_useProxy)
        {
            m_proxy = new HttpHost(proxySettings.m_proxyHost, proxySettings.m_proxyPort);
            if (null != proxySettings.m_proxyUID)
            {
                BasicCredentialsProvider credentials = new BasicCredentialsProvider();
                credentials.setCredentials(
                    new AuthScope(m_proxy),
                    new UsernamePasswordCredentials(proxySettings.m_proxyUID, proxySettings.m_proxyPWD));
                builder.setDefaultCredentialsProvider(credentials);
            }
        }
        else
        {
            m_proxy = null;
        }
        m_client = builder.build();
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context)
        throws IOException
    {
        HttpClientContext clientContext = HttpClientContext.adapt(null != context ? context : new BasicHttpContext());
        RequestConfig.Builder config = RequestConfig.copy(clientContext.getRequestConfig());
        int connectTimeout = m_params.getIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 0);
        int readTimeout = m_params.getIntParameter(CoreConnectionPNames.SO_TIMEOUT, 0);
        if (0 < connectTimeout)
        {
            config.setConnectTimeout(connectTimeout);
        }
        if (0 < readTimeout)
        {
            config.setSocketTimeout(readTimeout);
        }
        if (null != m_proxy && !isBypassed(request))
        {
            config.setProxy(m_proxy);
        }
        clientContext.setRequestConfig(config.build());
        return m_client.execute(target, request, clientContext);
    }

    /**
     * Requests with an absolute URI are checked against the proxy ignore list; the transport's requests are relative
     * and go to the server host, which the connection has already checked.
     */
    private boolean isBypassed(HttpRequest request)
    {
        if (request instanceof HttpUriRequest && ((HttpUriRequest) request).getURI().isAbsolute())
        {
            return CommonUtils.isHostInProxyBypassList(m_proxySettings, (HttpUriRequest) request);
        }
        return m_proxySettings.m_isHostInProxyIgnoreList;
    }

    @Override
    public HttpParams getParams()
    {
        return m_params;
    }

    @Override
    public ClientConnectionManager getConnectionManager()
    {
        return m_client.getConnectionManager();
    }

    @Override
    public void close() throws IOException
    {
        m_client.close();
    }
}
