package com.nortevik.client.jdbc.oauth;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * Passes on the access token the application gives (Auth_AccessToken). The application renews it through
 * Connection.setClientInfo("Auth_AccessToken", ...), so the token is read from the settings on every call and the
 * driver never renews it itself.
 */
public class TokenPassThroughOAuthProvider extends OauthProvider
{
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
}
