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
import com.nortevik.client.jdbc.common.CustomNetworkHooksSettings;
import com.nortevik.client.jdbc.http.extention.ExtendedHttpClient;
import com.nortevik.client.jdbc42.internal.apache.http.HttpHeaders;
import com.nortevik.client.jdbc42.internal.apache.http.client.CookieStore;
import com.nortevik.client.jdbc42.internal.apache.http.conn.DnsResolver;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.BasicCookieStore;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.HttpClientBuilder;
import com.nortevik.client.jdbc42.internal.apache.http.message.BasicHeader;
import com.nortevik.client.jdbc42.internal.apache.http.params.CoreConnectionPNames;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TBinaryProtocol;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TSaslClientTransport;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TSocket;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransport;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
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

import javax.net.SocketFactory;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;

/**
 * Creates the Spark clients: builds the Thrift transport the settings ask for (binary, SASL PLAIN or GSSAPI, or HTTP), puts
 * the binary protocol on it and opens a session with a SparkHS2Client. A DelegationToken takes the place of the
 * mechanism's own credentials: SASL DIGEST-MD5 with it, or the X-Hive-Delegation-Token header over HTTP.
 */
public class SparkHS2ClientFactory implements IHiveClientFactory
{
    private static final String SASL_PLAIN_MECHANISM = "PLAIN";

    private static final String SASL_GSSAPI_MECHANISM = "GSSAPI";

    private static final String SASL_DIGEST_MECHANISM = "DIGEST-MD5";

    /**
     * The server name (and realm) HiveServer2 gives its DIGEST-MD5 SASL server.
     */
    private static final String SASL_DIGEST_SERVER_NAME = "default";

    private static final String DELEGATION_TOKEN_HEADER = "X-Hive-Delegation-Token";

    @Override
    public IHiveClient createClient(HiveJDBCSettings settings, ILogger logger, IWarningListener listener)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(logger, settings.m_transportMode, settings.m_authMech);

        Subject subject = (AuthMech.SASL_KERBEROS == settings.m_authMech && null == settings.m_delegationToken)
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
                if (TransportMode.SASL == settings.m_transportMode || AuthMech.SASL_KERBEROS == settings.m_authMech)
                {
                    transport = (null != settings.m_delegationToken)
                        ? createSaslTokenTransport(settings, transport)
                        : (null == subject)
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
     * Connects a socket to the server, made by the SocketFactory setting's class when given, with TLS on top when SSL
     * is enabled.
     */
    private static TTransport createSocketTransport(HiveJDBCSettings settings)
        throws TTransportException, ErrorException
    {
        CustomNetworkHooksSettings hooks = settings.m_customNetworkHooksSettings;
        if (!settings.m_serverSSLSettings.m_enableSSL && null == hooks.m_socketFactory)
        {
            return new TSocket(settings.m_host, settings.m_port, settings.m_timeout);
        }

        SocketFactory factory = (null == hooks.m_socketFactory) ? SocketFactory.getDefault()
            : newNetworkHook(SocketFactory.class, "SocketFactory", hooks.m_socketFactory, hooks.m_socketFactoryArg);
        Socket socket = null;
        try
        {
            socket = factory.createSocket();
            socket.connect(new InetSocketAddress(settings.m_host, settings.m_port), settings.m_timeout);
            socket.setSoTimeout(settings.m_timeout);
            return new TSocket(!settings.m_serverSSLSettings.m_enableSSL ? socket
                : CommonUtils.getSocketFactory(settings.m_host, settings.m_serverSSLSettings)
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
        return createSaslTransport(SASL_PLAIN_MECHANISM, null, settings.m_username,
            (null == settings.m_password) ? "" : settings.m_password, socketTransport);
    }

    /**
     * Puts SASL DIGEST-MD5 with the delegation token on the socket transport, as HiveServer2 takes it: the user name
     * is the token's identifier and the password the token's password, each in Base64.
     */
    private static TTransport createSaslTokenTransport(HiveJDBCSettings settings, TTransport socketTransport)
        throws SaslException, TTransportException, ErrorException
    {
        byte[][] token = new byte[2][];
        try
        {
            // The token is the URL-safe Base64 of its fields (identifier, password, kind, service), each
            // written as a variable-length size, then its bytes.
            DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(Base64.getUrlDecoder().decode(settings.m_delegationToken)));
            for (int i = 0; i < token.length; i++)
            {
                int size = readVInt(in);
                if (size < 0 || size > in.available())
                {
                    throw new EOFException("A field of " + size + " bytes is longer than the token");
                }
                token[i] = new byte[size];
                in.readFully(token[i]);
            }
        }
        catch (IOException | IllegalArgumentException e)
        {
            socketTransport.close();
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_DELEGATION_TOKEN_DECODE_FAILED.name(),
                null == e.getMessage() ? "the token ends early" : e.getMessage(), e);
        }
        Base64.Encoder base64 = Base64.getEncoder();
        return createSaslTransport(SASL_DIGEST_MECHANISM, SASL_DIGEST_SERVER_NAME, base64.encodeToString(token[0]),
            base64.encodeToString(token[1]), socketTransport);
    }

    /**
     * Reads a variable-length int as Hadoop writes it: a byte from -112 to 127 is the value; -113 to -120 tell how
     * many big-endian bytes of a non-negative value follow (1 to 8), below -120 those of a negative one.
     */
    private static int readVInt(DataInputStream in) throws IOException
    {
        int first = in.readByte();
        if (-112 <= first)
        {
            return first;
        }
        long value = 0;
        for (int i = (-120 > first) ? -120 : -112; i > first; i--)
        {
            value = (value << 8) | in.readUnsignedByte();
        }
        return (int) ((-120 > first) ? ~value : value);
    }

    /**
     * Puts a SASL client with the given mechanism, server name, user name and password on the socket transport.
     */
    private static TTransport createSaslTransport(String mechanism, String serverName, final String username,
        final String password, TTransport socketTransport) throws SaslException, TTransportException
    {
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
                    else if (callback instanceof RealmCallback)
                    {
                        ((RealmCallback) callback).setText(((RealmCallback) callback).getDefaultText());
                    }
                    else
                    {
                        throw new UnsupportedCallbackException(callback);
                    }
                }
            }
        };
        return new TSaslClientTransport(
            mechanism, null, null, serverName, new HashMap<String, String>(), credentials, socketTransport);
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
     * idle connection expiry and, for a delegation token, the X-Hive-Delegation-Token header, else for user name and
     * password, Basic authentication, for Kerberos a SPNEGO token made as the Subject on each request, and host names
     * resolved by the DnsResolver setting's class when given. The transport shares the settings' TEHTTPSettings,
     * which carry the custom headers, the retry codes and the error emulation; the timeouts set on it reach the
     * client, which applies them to each request.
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
        CustomNetworkHooksSettings hooks = settings.m_customNetworkHooksSettings;
        if (null != hooks.m_dnsResolver)
        {
            builder.setDnsResolver(
                newNetworkHook(DnsResolver.class, "DnsResolver", hooks.m_dnsResolver, hooks.m_dnsResolverArg));
        }
        if (null != settings.m_delegationToken)
        {
            builder.setDefaultHeaders(Collections.singletonList(
                new BasicHeader(DELEGATION_TOKEN_HEADER, settings.m_delegationToken)));
        }
        else if (AuthMech.UIDPWD == settings.m_authMech)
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

        final ExtendedHttpClient client = new ExtendedHttpClient(builder, settings.m_proxySettings);
        TETHttpClient transport = new TETHttpClient(
            url,
            client,
            settings.m_thriftHTTPSettings,
            cookieStore,
            logger)
        {
            @Override
            public void setConnectTimeout(int connectTimeout)
            {
                super.setConnectTimeout(connectTimeout);
                client.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectTimeout);
            }

            @Override
            public void setReadTimeout(int readTimeout)
            {
                super.setReadTimeout(readTimeout);
                client.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, readTimeout);
            }
        };
        transport.setConnectTimeout(settings.m_timeout);
        transport.setReadTimeout(settings.m_timeout);
        return transport;
    }

    /**
     * Creates the network hook a setting names: with its constructor taking the String argument when one is given,
     * else with the one taking none.
     */
    private static <T> T newNetworkHook(Class<T> type, String setting, String className, String arg)
        throws ErrorException
    {
        try
        {
            Class<? extends T> hook = Class.forName(className).asSubclass(type);
            return (null == arg) ? hook.getConstructor().newInstance() : hook.getConstructor(String.class).newInstance(arg);
        }
        catch (ReflectiveOperationException | ClassCastException e)
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_CONF_ERROR.name(), new String[] { setting, className }, e);
        }
    }

    private static void closeQuietly(Socket socket)
    {
        try
        {
            if (null != socket)
            {
                socket.close();
            }
        }
        catch (IOException e)
        {
            // The socket failed already; the first failure is the one reported.
        }
    }
}
