package com.nortevik.client.hivecommon.api;

import com.nortevik.client.dsi.core.impl.DSIDriverSingleton;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.hivecommon.exceptions.TERedirectException;
import com.nortevik.client.jdbc42.internal.apache.http.NameValuePair;
import com.nortevik.client.jdbc42.internal.apache.http.client.utils.URLEncodedUtils;
import com.nortevik.client.jdbc42.internal.apache.thrift.TException;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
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
     * Listens on the loopback address at the SSOResponsePort, or at a free port when it is 0.
     */
    private ServerSocket openResponseListener() throws ErrorException
    {
        int port = m_settings.m_ssoSettings.m_responsePort;
        try
        {
            return new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        }
        catch (IOException | IllegalArgumentException e)
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                (0 == port) ? HiveJDBCMessageKey.SSO_SERVER_PORT_BIND_ERR.name()
                    : HiveJDBCMessageKey.SSO_SERVER_PORT_BIND_ERR_WITH_PORT_SET.name(),
                (0 == port) ? e.getMessage() : String.valueOf(port),
                e);
        }
    }

    /**
     * Opens the sign-in page in the browser and answers the browser's requests on the listener until one
     * carries the sign-in result, for at most the SSOResponseTimeout.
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
        int timeoutSecs = m_settings.m_ssoSettings.m_responseTimeoutSecs;
        long deadline = System.currentTimeMillis() + timeoutSecs * 1000L;
        while (true)
        {
            long remaining = deadline - System.currentTimeMillis();
            if (0 >= remaining)
            {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.SSO_RESPONSE_TIMEOUT.name(), String.valueOf(timeoutSecs));
            }
            server.setSoTimeout((int) remaining);
            try (Socket socket = server.accept())
            {
                socket.setSoTimeout((int) remaining);
                Map<String, String> params = readParameters(socket);
                String status = params.get("status");
                if (null == status)
                {
                    respond(socket, "404 Not Found", "");
                    continue;
                }
                String token = params.get("token");
                boolean signedIn = "true".equalsIgnoreCase(status) && null != token && !token.isEmpty();
                respond(socket, "200 OK", "<html><body>" + (signedIn ? "Signed in." : "Sign-in failed.")
                    + " You can close this window.<script>setTimeout(function(){window.close();},"
                    + m_settings.m_ssoSettings.m_browserCloseWaitTime + ");</script></body></html>");
                if (!signedIn)
                {
                    String message = params.get("message");
                    throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.SSO_BROWSER_AUTH_FAILED_WITH_MSG.name(),
                        (null == message) ? "status " + status : message);
                }
                return token;
            }
            catch (SocketTimeoutException e)
            {
                LogUtilities.logDebug("No sign-in response yet: " + e.getMessage(), m_logger);
            }
        }
    }

    /**
     * Reads one HTTP request and returns the parameters of its query and of its form body.
     */
    private static Map<String, String> readParameters(Socket socket) throws IOException
    {
        BufferedReader reader =
            new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String[] requestLine = String.valueOf(reader.readLine()).split(" ");
        int length = 0;
        for (String line = reader.readLine(); null != line && !line.isEmpty(); line = reader.readLine())
        {
            String[] header = line.split(":", 2);
            if ("Content-Length".equalsIgnoreCase(header[0].trim()) && header[1].trim().matches("\\d{1,7}"))
            {
                length = Integer.parseInt(header[1].trim());
            }
        }
        char[] body = new char[length];
        int read = 0;
        for (int n = 0; read < length && 0 <= n; n = reader.read(body, read, length - read))
        {
            read += n;
        }
        String target = (1 < requestLine.length) ? requestLine[1] : "";
        String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
        Map<String, String> params = new HashMap<String, String>();
        for (NameValuePair param : URLEncodedUtils.parse(query + "&" + new String(body, 0, read), StandardCharsets.UTF_8))
        {
            params.put(param.getName(), param.getValue());
        }
        return params;
    }

    private static void respond(Socket socket, String status, String page) throws IOException
    {
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
            + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }
}
