package com.nortevik.client.hivecommon.api;

import com.nortevik.client.dsi.core.impl.DSIDriverSingleton;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.exceptions.TETokenExpirationException;
import com.nortevik.client.jdbc.core.DSDriver;
import com.nortevik.client.jdbc.exceptions.CommonJDBCMessageKey;
import com.nortevik.client.jdbc.oauth.OauthProvider;
import com.nortevik.client.jdbc42.internal.apache.thrift.TException;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.HashMap;
import java.util.Map;

/**
 * The client of an OAuth 2.0 connection. Before every call it puts the access token of its provider on the HTTP
 * transport as "Authorization: Bearer <token>". When the server answers that the token has expired, it renews the
 * token if the flow can and makes the call once more.
 */
public class HS2OAuthClientWrapper extends HS2ClientWrapper
{
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String BEARER = "Bearer ";

    private final OauthProvider m_provider;

    public HS2OAuthClientWrapper(TProtocol in, ILogger logger, HiveJDBCSettings settings) throws ErrorException
    {
        super(in, logger, settings);
        // An override runs before this class's own fields are set, so it may use only what the
        // base constructors set, such as m_settings.
        m_provider = createOAuthProvider();
        // Sign in now, so that sign-in errors reach the application as they are.
        setAuthorizationHeader(m_provider.getAccessToken());
    }

    /**
     * Creates the provider of the flow set in Auth_Flow. The providers are the platform's: the Hive-common client
     * has none, and SparkHS2OAuthClientWrapper creates them.
     *
     * @return the provider.
     * @throws ErrorException as the flow is not supported here.
     */
    protected OauthProvider createOAuthProvider() throws ErrorException
    {
        throw new ErrorException(
            "08006",
            DSDriver.COMMON_COMPONENT_ID,
            CommonJDBCMessageKey.UNSUPPORTED_OPERATION_ERR.name(),
            new String[] {"Auth_Flow " + m_settings.m_oAuthSettings.m_authFlow + " is not valid,"});
    }

    @Override
    protected <R> R invoke(String apiName, ThriftCall<R> call) throws TException
    {
        try
        {
            // The token is read before every call, so a token that the provider has renewed since
            // the last call is the one sent.
            setAuthorizationHeader(m_provider.getAccessToken());
            try
            {
                return super.invoke(apiName, call);
            }
            catch (TETokenExpirationException e)
            {
                // When the flow cannot renew, the expiration exception reaches the caller
                // unchanged.
                if (!m_provider.renewAccessToken())
                {
                    throw e;
                }
                LogUtilities.logInfo(apiName + " is repeated with a renewed access token", m_logger);
                setAuthorizationHeader(m_provider.getAccessToken());
                // The call is repeated only once; a second expiration goes to the caller.
                return super.invoke(apiName, call);
            }
        }
        catch (ErrorException e)
        {
            // The message is loaded before wrapping so that the transport exception carries the
            // text rather than the message key. invoke may throw only TException, so errors from
            // the provider are wrapped.
            e.loadMessage(
                DSIDriverSingleton.getInstance().getMessageSource(), DSIDriverSingleton.getInstance().getLocale());
            throw new TTransportException(e.getMessage(), e);
        }
    }

    /**
     * Sets the bearer token header on a copy of the custom headers, so that a request being sent on another
     * thread keeps iterating the map it has.
     */
    private void setAuthorizationHeader(String token)
    {
        TEHTTPSettings httpSettings = m_settings.m_thriftHTTPSettings;
        // Two threads setting tokens at once would otherwise each copy the old headers, and one of
        // the new headers would be lost.
        synchronized (httpSettings)
        {
            // A new map is built rather than the current one changed, because a request already
            // sending keeps reading its own map.
            Map<String, String> headers = new HashMap<String, String>();
            if (null != httpSettings.getCustomHeaders())
            {
                // The header already holds this token, so the headers stay as they are and no map
                // is built.
                if ((BEARER + token).equals(httpSettings.getCustomHeaders().get(AUTHORIZATION_HEADER)))
                {
                    return;
                }
                headers.putAll(httpSettings.getCustomHeaders());
            }
            headers.put(AUTHORIZATION_HEADER, BEARER + token);
            httpSettings.setCustomHeaders(headers);
        }
    }
}
