package com.nortevik.client.jdbc.oauth;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc.common.CommonUtils;
import com.nortevik.client.jdbc.common.OAuthSettings;
import com.nortevik.client.jdbc.common.ProxySettings;
import com.nortevik.client.jdbc.http.extention.ExtendedHttpClient;
import com.nortevik.client.jdbc42.internal.apache.http.HttpStatus;
import com.nortevik.client.jdbc42.internal.apache.http.NameValuePair;
import com.nortevik.client.jdbc42.internal.apache.http.client.entity.UrlEncodedFormEntity;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.CloseableHttpResponse;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpGet;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpPost;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpUriRequest;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.HttpClientBuilder;
import com.nortevik.client.jdbc42.internal.apache.http.util.EntityUtils;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

/**
 * Gets the OAuth 2.0 access token that is sent to the server as a bearer token. Each subclass carries out one
 * sign-in flow; the token and its expiry time are kept in the OAuth settings of the connection.
 */
public abstract class OauthProvider
{
    private static final String ACCESS_TOKEN = "access_token";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String EXPIRES_IN = "expires_in";
    private static final long FIRST_RETRY_WAIT_MS = 1000;

    protected final HiveJDBCSettings m_settings;

    protected final OAuthSettings m_oAuthSettings;

    protected final ILogger m_logger;

    /**
     * The discovery document of the identity provider, once read.
     */
    private String m_discoveryDocument;

    protected OauthProvider(HiveJDBCSettings settings, ILogger logger)
    {
        m_settings = settings;
        m_oAuthSettings = settings.m_oAuthSettings;
        m_logger = logger;
    }

    /**
     * Gets the access token to send, getting a new one first when there is none or it has expired.
     *
     * @return the access token.
     * @throws ErrorException if no token can be had.
     */
    public synchronized String getAccessToken() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        if (null == m_oAuthSettings.m_accessToken || System.currentTimeMillis() >= m_oAuthSettings.m_expiryTime)
        {
            fetchAccessToken();
        }
        return m_oAuthSettings.m_accessToken;
    }

    /**
     * Gets a new access token after the server refused the current one as expired.
     *
     * @return true if a new token was got, false if the flow cannot renew the token.
     * @throws ErrorException if getting the new token fails.
     */
    public synchronized boolean renewAccessToken() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        fetchAccessToken();
        return true;
    }

    /**
     * Gets a new access token into the OAuth settings.
     *
     * @throws ErrorException if the token cannot be had.
     */
    protected abstract void fetchAccessToken() throws ErrorException;

    /**
     * Keeps the tokens of a token endpoint answer and the time the access token expires.
     *
     * @param response the JSON answer of the token endpoint.
     * @throws ErrorException if the answer holds no access token.
     */
    protected void setTokens(String response) throws ErrorException
    {
        String accessToken = OAuthUtil.parseJsonResponse(response, ACCESS_TOKEN);
        if (null == accessToken || accessToken.isEmpty())
        {
            throw createTokenFetchError("The response holds no access token", null);
        }
        m_oAuthSettings.m_accessToken = accessToken;
        String refreshToken = OAuthUtil.parseJsonResponse(response, REFRESH_TOKEN);
        if (null != refreshToken && !refreshToken.isEmpty())
        {
            m_oAuthSettings.m_refreshToken = refreshToken;
        }
        if (null == OAuthUtil.parseJsonResponse(response, EXPIRES_IN))
        {
            // Without a lifetime the token is used until the server reports it expired.
            m_oAuthSettings.m_expiryTime = Long.MAX_VALUE;
        }
        else
        {
            OAuthUtil.setExpiryTime(response, m_oAuthSettings, m_logger);
        }
    }

    /**
     * Gets an endpoint of the identity provider: from its discovery document when OIDC discovery is on and a
     * discovery endpoint is set, otherwise the configured one.
     *
     * @param field      the name of the endpoint in the discovery document.
     * @param configured the configured endpoint.
     * @return the endpoint.
     * @throws ErrorException if the discovery document cannot be read.
     */
    protected String getEndpoint(String field, String configured) throws ErrorException
    {
        String discoveryEndpoint = m_oAuthSettings.m_OIDCDiscoveryEndpoint;
        if (!m_oAuthSettings.m_EnableOIDCDiscovery || null == discoveryEndpoint || discoveryEndpoint.isEmpty())
        {
            return configured;
        }
        if (null == m_discoveryDocument)
        {
            m_discoveryDocument = send(new HttpGet(getServerURI(discoveryEndpoint)), m_settings.m_proxySettings);
        }
        String endpoint = OAuthUtil.parseJsonResponse(m_discoveryDocument, field);
        return (null == endpoint) ? configured : endpoint;
    }

    /**
     * Posts a form to a token endpoint.
     *
     * @param endpoint      the token endpoint.
     * @param form          the form parameters.
     * @param authorization the value of the Authorization header, or null for none.
     * @return the body of the answer.
     * @throws ErrorException if the endpoint is refused or does not answer with 200.
     */
    protected String postForm(String endpoint, List<NameValuePair> form, String authorization) throws ErrorException
    {
        HttpPost post = new HttpPost(getServerURI(endpoint));
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        if (null != authorization)
        {
            post.setHeader("Authorization", authorization);
        }
        return send(post, m_settings.m_proxySettings);
    }

    /**
     * Checks an endpoint URL against the addresses OAuth requests may go to.
     */
    protected URI getServerURI(String url) throws ErrorException
    {
        return OAuthUtil.getServerURI(url, m_settings.m_oAuthEnabledIPAddressRanges);
    }

    /**
     * Sends a request to the identity provider, again after a growing wait while it answers with a retriable HTTP
     * code and the OAuth HTTP retry timeout has not passed.
     *
     * @param request       the request.
     * @param proxySettings the proxy settings, or null to connect directly.
     * @return the body of the answer.
     * @throws ErrorException if the request fails or the answer is not 200.
     */
    protected String send(HttpUriRequest request, ProxySettings proxySettings) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, request.getURI());
        request.setHeader("Accept", "application/json");
        long deadline = System.currentTimeMillis() + m_settings.m_oAuthHTTPRetryTimeout * 1000L;
        HttpClientBuilder builder = HttpClientBuilder.create()
            .disableCookieManagement()
            .setSSLSocketFactory(CommonUtils.getSSLConnectionSocketFactory(
                request.getURI().getHost(), m_oAuthSettings.m_tokenEndpointSSLSettings));
        try (ExtendedHttpClient client = new ExtendedHttpClient(builder, proxySettings))
        {
            for (long wait = FIRST_RETRY_WAIT_MS; ; wait *= 2)
            {
                try (CloseableHttpResponse response = client.execute(request))
                {
                    int code = response.getStatusLine().getStatusCode();
                    String body = (null == response.getEntity())
                        ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                    if (HttpStatus.SC_OK == code)
                    {
                        return body;
                    }
                    if (!m_settings.m_oAuthRetriableHttpCode.contains(String.valueOf(code))
                        || System.currentTimeMillis() + wait > deadline)
                    {
                        throw createTokenFetchError("HTTP Response code: " + code + ", " + body, null);
                    }
                    LogUtilities.logWarning(
                        "OAuth request answered " + code + ", retrying in " + wait + " ms", m_logger);
                }
                Thread.sleep(wait);
            }
        }
        catch (IOException e)
        {
            throw createTokenFetchError(e.getMessage(), e);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw createTokenFetchError(e.getMessage(), e);
        }
    }

    /**
     * Creates the error for a token that cannot be had.
     *
     * @param detail what went wrong.
     * @param cause  the cause, or null.
     * @return the error.
     */
    protected static ErrorException createTokenFetchError(String detail, Throwable cause)
    {
        return HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.OAUTH_TOKEN_FETCH_ERROR.name(), detail, cause);
    }

    protected static String base64Url(byte[] data)
    {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }
}
