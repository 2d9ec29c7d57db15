package com.nortevik.client.jdbc.oauth;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.jdbc42.internal.apache.http.NameValuePair;
import com.nortevik.client.jdbc42.internal.apache.http.message.BasicNameValuePair;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Signs in as the client itself with the OAuth 2.0 client credentials grant (RFC 6749 section 4.4), the client
 * authenticating with its secret. A new token is requested when the current one expires.
 */
public class ClientCredentialOAuthProvider extends OauthProvider
{
    protected static final String CLIENT_ID = "client_id";

    public ClientCredentialOAuthProvider(HiveJDBCSettings settings, ILogger logger) throws ErrorException
    {
        super(settings, logger);
    }

    @Override
    protected void fetchAccessToken() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        String tokenEndpoint = getEndpoint("token_endpoint", m_oAuthSettings.m_Oauth2TokenEndpoint);
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("grant_type", "client_credentials"));
        form.add(new BasicNameValuePair("scope", m_oAuthSettings.m_authScope));
        String authorization = authenticateClient(form, tokenEndpoint);
        setTokens(postForm(tokenEndpoint, form, authorization));
    }

    /**
     * Authenticates the client to the token endpoint with HTTP Basic authentication of the client id and secret
     * (RFC 6749 section 2.3.1).
     *
     * @param form          the form parameters of the token request, for authentications sent in the form.
     * @param tokenEndpoint the token endpoint.
     * @return the value of the Authorization header, or null if the authentication is in the form.
     * @throws ErrorException if the client cannot authenticate.
     */
    protected String authenticateClient(List<NameValuePair> form, String tokenEndpoint) throws ErrorException
    {
        if (null == m_oAuthSettings.m_authClientSecret || m_oAuthSettings.m_authClientSecret.isEmpty())
        {
            throw createTokenFetchError("OAuth2Secret is not set", null);
        }
        try
        {
            String credentials = URLEncoder.encode(m_oAuthSettings.m_authClientID, "UTF-8") + ":"
                + URLEncoder.encode(m_oAuthSettings.m_authClientSecret, "UTF-8");
            return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        }
        catch (UnsupportedEncodingException e)
        {
            throw createTokenFetchError(e.getMessage(), e);
        }
    }
}
