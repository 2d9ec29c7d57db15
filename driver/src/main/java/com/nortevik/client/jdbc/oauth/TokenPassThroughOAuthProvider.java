package com.nortevik.client.jdbc.oauth;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.jdbc42.internal.apache.http.NameValuePair;
import com.nortevik.client.jdbc42.internal.apache.http.message.BasicNameValuePair;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Passes on the access token the application gives (Auth_AccessToken). The application renews it through
 * Connection.setClientInfo("Auth_AccessToken", ...), so the token is read from the settings on every call and the
 * driver never renews it itself.
 * <p>
 * Token federation: a JWT issued by another identity provider than the workspace (its "iss" host is not the host
 * connected to) is exchanged at the workspace's token endpoint for a workspace token (RFC 8693), and the exchanged
 * token is sent instead. With EnableMandatoryTokenExchange off, a failed exchange sends the token as it is.
 */
public class TokenPassThroughOAuthProvider extends OauthProvider
{
    /**
     * The application's token that m_exchangedToken was got for.
     */
    private String m_subjectToken;

    /**
     * The token sent for m_subjectToken: the exchanged one, or the application's when it is sent as it is.
     */
    private String m_exchangedToken;

    public TokenPassThroughOAuthProvider(HiveJDBCSettings settings, ILogger logger) throws ErrorException
    {
        super(settings, logger);
    }

    @Override
    public synchronized boolean renewAccessToken()
    {
        return false;
    }

    /**
     * Gets the application's token, or the workspace token it was exchanged for if it was issued elsewhere.
     */
    @Override
    public synchronized String getAccessToken() throws ErrorException
    {
        String token = super.getAccessToken();
        if (!token.equals(m_subjectToken))
        {
            m_exchangedToken = isForeignToken(token) ? exchangeToken(token) : token;
            m_subjectToken = token;
        }
        return m_exchangedToken;
    }

    /**
     * Checks that the application has given a token.
     */
    @Override
    protected void fetchAccessToken() throws ErrorException
    {
        if (null == m_oAuthSettings.m_accessToken || m_oAuthSettings.m_accessToken.isEmpty())
        {
            throw createTokenFetchError("Auth_AccessToken is not set", null);
        }
    }

    /**
     * @return true if the token is a JWT whose issuer is not the host connected to.
     */
    private boolean isForeignToken(String token)
    {
        String[] parts = token.split("\\.");
        try
        {
            String issuer = (1 < parts.length) ? OAuthUtil.parseJsonResponse(
                new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8), "iss") : null;
            return null != issuer && !m_settings.m_host.equalsIgnoreCase(new URI(issuer).getHost());
        }
        catch (ErrorException | IllegalArgumentException | URISyntaxException e)
        {
            LogUtilities.logDebug("The access token is not a JWT with an issuer: " + e.getMessage(), m_logger);
            return false;
        }
    }

    /**
     * Exchanges a token of another identity provider for a workspace token at the workspace's token endpoint
     * (RFC 8693), with the client id of Identity_Federation_Client_Id if it is set.
     *
     * @return the workspace token, or the token itself if the exchange fails and is not mandatory.
     * @throws ErrorException if the exchange fails and EnableMandatoryTokenExchange is on.
     */
    private String exchangeToken(String token) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("grant_type", "urn:ietf:params:oauth:grant-type:token-exchange"));
        form.add(new BasicNameValuePair("subject_token", token));
        form.add(new BasicNameValuePair("subject_token_type", "urn:ietf:params:oauth:token-type:jwt"));
        form.add(new BasicNameValuePair("scope", "sql"));
        String clientId = m_oAuthSettings.m_IdentityFederationClientId;
        if (null != clientId && !clientId.isEmpty())
        {
            form.add(new BasicNameValuePair("client_id", clientId));
        }
        try
        {
            String exchanged = OAuthUtil.parseJsonResponse(
                postForm(getEndpoint("token_endpoint", m_oAuthSettings.m_Oauth2TokenEndpoint), form, null),
                "access_token");
            if (null == exchanged || exchanged.isEmpty())
            {
                throw createTokenFetchError("The token exchange answer holds no access token", null);
            }
            return exchanged;
        }
        catch (ErrorException e)
        {
            if (m_oAuthSettings.m_enableMandatoryTokenExchange)
            {
                throw e;
            }
            LogUtilities.logWarning("The token exchange failed, the token is sent as it is: " + e.getMessage(), m_logger);
            return token;
        }
    }
}
