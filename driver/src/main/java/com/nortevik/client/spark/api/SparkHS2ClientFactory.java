package com.nortevik.client.spark.api;

import com.nortevik.client.hivecommon.AuthMech;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.ServiceDiscoveryMode;
import com.nortevik.client.hivecommon.TransportMode;
import com.nortevik.client.hivecommon.api.IHiveClient;
import com.nortevik.client.hivecommon.api.IHiveClientFactory;
import com.nortevik.client.hivecommon.api.TETHttpClient;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.hivecommon.utils.HiveCommonKerberosUtils;
import com.nortevik.client.jdbc.common.CommonUtils;
import com.nortevik.client.jdbc.http.extention.ExtendedHttpClient;
import com.nortevik.client.jdbc42.internal.apache.http.HttpHeaders;
import com.nortevik.client.jdbc42.internal.apache.http.client.CookieStore;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.BasicCookieStore;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.HttpClientBuilder;
import com.nortevik.client.jdbc42.internal.apache.http.message.BasicHeader;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TBinaryProtocol;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TSaslClientTransport;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TSocket;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransport;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;

/**
 * Creates the Spark clients: builds the Thrift transport the settings ask for (binary, SASL PLAIN or GSSAPI, or HTTP), puts
 * the binary protocol on it and opens a session with a SparkHS2Client.
 */
public class SparkHS2ClientFactory implements IHiveClientFactory
{
    private static final String SASL_PLAIN_MECHANISM = "PLAIN";

    private static final String SASL_GSSAPI_MECHANISM = "GSSAPI";

    @Override
    public IHiveClient createClient(HiveJDBCSettings settings, ILogger logger, IWarningListener listener)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(logger, settings.m_transportMode, settings.m_authMech);

        Subject subject = (AuthMech.SASL_KERBEROS == settings.m_authMech)
            ? HiveCommonKerberosUtils.getSubject(settings, logger)
            : null;

        String server = settings.m_host + ":" + settings.m_port;
        TTransport transport = null;
        try
        {
            if (TransportMode.HTTP == settings.m_transportMode)
            {
                transport = createHttpTransport(settings, subject, logger);
            }
            else
            {
                transport = createSocketTransport(settings);
                // Kerberos over a socket is always SASL GSSAPI.
                if (TransportMode.SASL == settings.m_transportMode || null != subject)
                {
                    transport = (null == subject)
                        ? createSaslPlainTransport(settings, transport)
                        : createSaslKerberosTransport(settings, subject, transport);
                }
            }
            if (!transport.isOpen())
            {
                transport.open();
            }
        }
        catch (TTransportException | SaslException e)
        {
            if (null != transport)
            {
                transport.close();
            }
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_THRIFT_COULD_NOT_CONNECT.name(),
                new String[] { server, String.valueOf(e.getMessage()) },
                e);
        }

        try
        {
            return new SparkHS2Client(settings, new TBinaryProtocol(transport), logger, listener);
        }
        catch (ErrorException e)
        {
            transport.close();
            throw e;
        }
    }

    /**
     * Spark endpoints are reached at their host and port: neither ZooKeeper nor AOSS discovery is offered.
     */
    @Override
    public boolean supportServiceDiscoveryMode(ServiceDiscoveryMode mode, ILogger logger)
    {
        return false;
    }

    /**
     * Connects a socket to the server, with TLS on top when SSL is enabled.
     */
    private static TTransport createSocketTransport(HiveJDBCSettings settings)
        throws TTransportException, ErrorException
    {
        if (!settings.m_serverSSLSettings.m_enableSSL)
        {
            return new TSocket(settings.m_host, settings.m_port, settings.m_timeout);
        }

        Socket socket = new Socket();
        try
        {
            socket.connect(new InetSocketAddress(settings.m_host, settings.m_port), settings.m_timeout);
            socket.setSoTimeout(settings.m_timeout);
            return new TSocket(CommonUtils.getSocketFactory(settings.m_host, settings.m_serverSSLSettings)
                .createLayeredSocket(socket, settings.m_host, settings.m_port, true));
        }
        catch (IOException e)
        {
            closeQuietly(socket);
            throw new TTransportException(TTransportException.NOT_OPEN, e);
        }
        catch (ErrorException e)
        {
            closeQuietly(socket);
            throw e;
        }
    }

    /**
     * Puts SASL PLAIN with the user name and password on the socket transport.
     */
    private static TTransport createSaslPlainTransport(HiveJDBCSettings settings, TTransport socketTransport)
        throws SaslException, TTransportException
    {
        final String username = settings.m_username;
        final String password = (null == settings.m_password) ? "" : settings.m_password;
        CallbackHandler credentials = new CallbackHandler()
        {
            @Override
            public void handle(Callback[] callbacks) throws UnsupportedCallbackException
            {
                for (Callback callback : callbacks)
                {
                    if (callback instanceof NameCallback)
                    {
                        ((NameCallback) callback).setName(username);
                    }
                    else if (callback instanceof PasswordCallback)
                    {
                        ((PasswordCallback) callback).setPassword(password.toCharArray());
                    }
                    else
                    {
                        throw new UnsupportedCallbackException(callback);
                    }
                }
            }
        };
        return new TSaslClientTransport(
            SASL_PLAIN_MECHANISM, null, null, null, new HashMap<String, String>(), credentials, socketTransport);
    }

    /**
     * Opens the socket, then puts SASL GSSAPI for the Kerberos service KrbServiceName on KrbHostFQDN on it and
     * negotiates as the Subject.
     */
    private static TTransport createSaslKerberosTransport(
        final HiveJDBCSettings settings,
        Subject subject,
        final TTransport socketTransport) throws TTransportException, ErrorException
    {
        if (!socketTransport.isOpen())
        {
            socketTransport.open();
        }
        final Map<String, String> properties = new HashMap<String, String>();
        properties.put(Sasl.QOP, "auth");
        properties.put(Sasl.SERVER_AUTH, "true");
        try
        {
            return Subject.doAs(subject, new PrivilegedExceptionAction<TTransport>()
            {
                @Override
                public TTransport run() throws SaslException, TTransportException
                {
                    TTransport transport = new TSaslClientTransport(SASL_GSSAPI_MECHANISM, null,
                        settings.m_krbServiceName, settings.m_krbHostFQDN, properties, null, socketTransport);
                    transport.open();
                    return transport;
                }
            });
        }
        catch (PrivilegedActionException e)
        {
            socketTransport.close();
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_KERBEROS_AUTHENTICATION_FAILED.name(),
                HiveCommonKerberosUtils.getRootMessage(e),
                e.getException());
        }
    }

    /**
     * Builds the HTTP transport: an ExtendedHttpClient with the server's SSL settings, the proxy, a cookie store,
     * idle connection expiry and, for user name and password, Basic authentication, for Kerberos a SPNEGO token
     * made as the Subject on each request. The transport shares the
     * settings' TEHTTPSettings, which carry the custom headers, the retry codes and the error emulation.
     */
    private static TETHttpClient createHttpTransport(HiveJDBCSettings settings, Subject subject, ILogger logger)
        throws TTransportException, ErrorException
    {
        boolean ssl = settings.m_serverSSLSettings.m_enableSSL;
        String httpPath = (null == settings.m_httpPath) ? "" : settings.m_httpPath;
        String url = (ssl ? "https" : "http") + "://" + settings.m_host + ":" + settings.m_port
            + (httpPath.startsWith("/") ? "" : "/") + httpPath;

        CookieStore cookieStore = new BasicCookieStore();
        HttpClientBuilder builder = HttpClientBuilder.create()
            .setDefaultCookieStore(cookieStore)
            .setSSLSocketFactory(CommonUtils.getSSLConnectionSocketFactory(settings.m_host, settings.m_serverSSLSettings));
        if (settings.m_enableIdleHttpConnectionExpiry)
        {
            builder.evictIdleConnections(settings.m_idleHttpConnectionExpiry, TimeUnit.SECONDS);
        }
        if (AuthMech.UIDPWD == settings.m_authMech)
        {
            String credentials = settings.m_username + ":" + settings.m_password;
            builder.setDefaultHeaders(Collections.singletonList(new BasicHeader(
                HttpHeaders.AUTHORIZATION,
                "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))));
        }
        else if (null != subject)
        {
            builder.addInterceptorLast(new HiveCommonKerberosUtils.SpnegoInterceptor(
                subject, HiveCommonKerberosUtils.getServicePrincipal(settings)));
        }

        TETHttpClient transport = new TETHttpClient(
            url,
            new ExtendedHttpClient(builder, settings.m_proxySettings),
            settings.m_thriftHTTPSettings,
            cookieStore,
            logger);
        transport.setConnectTimeout(settings.m_timeout);
        transport.setReadTimeout(settings.m_timeout);
        return transport;
    }

    private static void closeQuietly(Socket socket)
    {
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            // The socket failed already; the first failure is the one reported.
        }
    }
}
