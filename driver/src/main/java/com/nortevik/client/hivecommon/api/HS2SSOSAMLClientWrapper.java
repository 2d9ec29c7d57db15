package com.nortevik.client.hivecommon.api;

import com.nortevik.client.dsi.core.impl.DSIDriverSingleton;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.hivecommon.exceptions.TERedirectException;
import com.nortevik.client.jdbc42.internal.apache.thrift.TException;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.UUID;

/**
 * The client of a session that signs in with SAML 2.0 through the browser (AuthMech SAML_2_0, HTTP only), as
 * HiveServer2's browser single sign-on does. It listens on a loopback port and sends the call with that port and
 * its client identifier; the server answers with a redirect to the identity provider's sign-in page, which is
 * opened in the browser. After the sign-in the browser brings the server's token to the port ("token" and
 * "status", or "message" on failure, in the query or a form body). The call is then sent again, and every later
 * one, with the token as a bearer token and the client identifier. A later redirect means signing in again.
 */
public class HS2SSOSAMLClientWrapper extends HS2ClientWrapper
{
    private static final String RESPONSE_PORT_HEADER = "X-Hive-Token-Response-Port";
    private static final String CLIENT_IDENTIFIER_HEADER = "X-Hive-Client-Identifier";
    private static final String AUTHORIZATION_HEADER = "Authorization";

    private boolean m_signedIn = false;

    public HS2SSOSAMLClientWrapper(TProtocol in, ILogger logger, HiveJDBCSettings settings) throws ErrorException
    {
        super(in, logger, settings);
        m_settings.m_thriftHTTPSettings.addCustomHeader(CLIENT_IDENTIFIER_HEADER, UUID.randomUUID().toString());
    }

    @Override
    protected synchronized <R> R invoke(String apiName, ThriftCall<R> call) throws TException
    {
        if (m_signedIn)
        {
            try
            {
                return super.invoke(apiName, call);
            }
            catch (TERedirectException e)
            {
                LogUtilities.logInfo(apiName + " needs a new sign-in: " + e.getMessage(), m_logger);
            }
        }
        TEHTTPSettings httpSettings = m_settings.m_thriftHTTPSettings;
        try (ServerSocket server = openResponseListener())
        {
            httpSettings.removeCustomHeader(AUTHORIZATION_HEADER);
            httpSettings.addCustomHeader(RESPONSE_PORT_HEADER, String.valueOf(server.getLocalPort()));
            String location;
            try
            {
                return super.invoke(apiName, call);
            }
            catch (TERedirectException e)
            {
                location = e.getLocation();
            }
            String token = signIn(server, location);
            httpSettings.removeCustomHeader(RESPONSE_PORT_HEADER);
            httpSettings.addCustomHeader(AUTHORIZATION_HEADER, "Bearer " + token);
            m_signedIn = true;
        }
        catch (ErrorException e)
        {
            e.loadMessage(
                DSIDriverSingleton.getInstance().getMessageSource(), DSIDriverSingleton.getInstance().getLocale());
            throw new TTransportException(e.getMessage(), e);
        }
        catch (IOException e)
        {
            throw new TTransportException(e);
        }
        return super.invoke(apiName, call);
    }

    /**
     * Listens on a free port of the loopback address.
     */
    private static ServerSocket openResponseListener() throws ErrorException
    {
        try
        {
            return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        }
        catch (IOException e)
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.SSO_SERVER_PORT_BIND_ERR.name(), e.getMessage(), e);
        }
    }

    /**
     * Opens the sign-in page in the browser and waits on the listener for the sign-in result, for at most the socket
     * timeout, which the login timeout bounds while connecting.
     *
     * @param server   the listener whose port the server was given.
     * @param location the sign-in page the server redirected to.
     * @return the token.
     */
    private String signIn(ServerSocket server, String location) throws ErrorException, IOException
    {
        try
        {
            URI uri = new URI(String.valueOf(location));
            if (null == uri.getHost() || !uri.getScheme().matches("(?i)https?"))
            {
                throw new URISyntaxException(String.valueOf(location), "Not an HTTP(S) URL");
            }
        }
        catch (URISyntaxException e)
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.SSO_INVALID_URL_RECEIVED.name(), e.getMessage(), e);
        }
        WebBrowserClient.openUrl(location, m_logger);
        int timeout = m_settings.m_timeout;
        Map<String, String> params = WebBrowserClient.awaitSignInResult(
            server, timeout, timeout, "token", m_settings.m_ssoSettings.m_browserCloseWaitTime, m_logger);
        if (null == params)
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.SSO_RESPONSE_TIMEOUT.name(), String.valueOf(timeout / 1000));
        }
        String token = params.get("token");
        if (!"true".equalsIgnoreCase(params.get("status")) || null == token || token.isEmpty())
        {
            String message = params.get("message");
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.SSO_BROWSER_AUTH_FAILED_WITH_MSG.name(),
                (null == message) ? "status " + params.get("status") : message);
        }
        return token;
    }
}
