// Stands in for a Spark SQL endpoint: the HiveServer2-protocol (TCLIService) Thrift server of a Spark cluster
// or SQL warehouse that the driver connects to. It listens on loopback over binary, SASL PLAIN, HTTP and HTTPS
// (a self-signed certificate made at start), checks UID/PWD or bearer tokens, and hands the SQL to H2 in memory.
// Given a keytab, it also accepts Kerberos: SASL GSSAPI and SPNEGO (Authorization: Negotiate) on HTTP(S).
// Delegation tokens it issued and did not cancel are accepted in X-Hive-Delegation-Token and over SASL DIGEST-MD5.
// Told a workspace resource id, it checks the Azure management token headers on HTTP(S), as an Azure workspace.
package com.nortevik.stubs;

import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCLIService;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TProtocolVersion;
import com.nortevik.client.jdbc42.internal.apache.thrift.TException;
import com.nortevik.client.jdbc42.internal.apache.thrift.TProcessor;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TBinaryProtocol;
import com.nortevik.client.jdbc42.internal.apache.thrift.server.TServer;
import com.nortevik.client.jdbc42.internal.apache.thrift.server.TThreadPoolServer;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TMemoryBuffer;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TMemoryInputTransport;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TSaslServerTransport;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TServerSocket;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransport;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransportFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;

public class SparkEndpointStandIn implements AutoCloseable
{
    static final String PRODUCT_NAME = "Spark SQL";
    private static final String KEYSTORE_PASSWORD = "standin";
    private static final String HTTP_PATH = "/cliservice";
    private static final AtomicInteger s_databases = new AtomicInteger();
    private static Path s_keyStore;

    private final String m_uid;
    private final String m_pwd;
    private final ExecutorService m_pool = Executors.newCachedThreadPool(SparkEndpointStandIn::daemon);
    private volatile Function<String, String> m_bearerCheck;
    private volatile String m_samlSignInUrl;
    private volatile String m_azureWorkspaceResourceId;
    private volatile Function<String, String> m_managementTokenCheck;
    private final Set<String> m_samlClients = ConcurrentHashMap.newKeySet();
    private volatile TProtocolVersion m_protocolVersion = TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V9;
    private volatile String m_productVersion = "3.5.0";
    private volatile Map<String, String> m_lastHeaders = new TreeMap<>();
    private final AtomicInteger m_httpFailures = new AtomicInteger();
    private volatile int m_httpFailureCode;
    private Connection m_keeper;
    private StandInService m_service;
    private TServer m_binary;
    private TServer m_sasl;
    private int m_binaryPort;
    private int m_saslPort;
    private HttpServer m_http;
    private HttpsServer m_https;
    private Subject m_kerberos;

    /**
     * @param uid the user name sign-in must give, or null for no check.
     * @param pwd the password that goes with it.
     */
    public SparkEndpointStandIn(String uid, String pwd)
    {
        m_uid = uid;
        m_pwd = pwd;
    }

    private static Thread daemon(Runnable r)
    {
        Thread t = new Thread(r, "spark-endpoint-stand-in");
        t.setDaemon(true);
        return t;
    }

    /** Starts every listener on a free loopback port. */
    public SparkEndpointStandIn start() throws Exception
    {
        return start(0, 0, 0, 0);
    }

    /** Starts the listeners on the given loopback ports (0 = a free port). */
    public SparkEndpointStandIn start(int binaryPort, int saslPort, int httpPort, int httpsPort) throws Exception
    {
        // Each instance gets its own H2 in-memory database, named by a process-wide counter and
        // kept alive by m_keeper with DB_CLOSE_DELAY=-1. A real endpoint runs the SQL on Spark, so
        // here SQL dialect, identifier case and types follow H2.
        String url = "jdbc:h2:mem:spark_endpoint_" + s_databases.incrementAndGet()
            + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
        m_keeper = DriverManager.getConnection(url);
        m_keeper.createStatement().execute("CREATE SCHEMA IF NOT EXISTS \"default\"");
        m_service = new StandInService(this, url, m_pool);
        InetAddress loopback = InetAddress.getLoopbackAddress();

        ServerSocket binary = new ServerSocket(binaryPort, 50, loopback);
        m_binaryPort = binary.getLocalPort();
        m_binary = serve(binary, processor(true), new TTransportFactory());

        PlainSaslServer.register();
        Map<String, String> props = new HashMap<>();
        if (null != m_uid)
        {
            props.put(PlainSaslServer.UID, m_uid);
            props.put(PlainSaslServer.PWD, String.valueOf(m_pwd));
        }
        TSaslServerTransport.Factory sasl = new TSaslServerTransport.Factory()
        {
            @Override
            public TTransport getTransport(TTransport base) throws TTransportException
            {
                if (null == m_kerberos)
                {
                    return super.getTransport(base);
                }
                try
                {
                    return Subject.doAs(m_kerberos, (PrivilegedExceptionAction<TTransport>) () -> super.getTransport(base));
                }
                catch (PrivilegedActionException e)
                {
                    throw (TTransportException) e.getException();
                }
            }
        };
        sasl.addServerDefinition("PLAIN", "spark", "localhost", props, callbacks -> { });
        // As HiveServer2: no protocol, server name and realm "default".
        sasl.addServerDefinition("DIGEST-MD5", null, "default", Map.of(), callbacks -> {
            m_service.handleDigest(callbacks);
            authorize(callbacks);
        });
        if (null != m_kerberos)
        {
            // No server name: any service principal in the keytab is accepted.
            sasl.addServerDefinition("GSSAPI", "hive", null, Map.of(Sasl.QOP, "auth"), SparkEndpointStandIn::authorize);
        }
        ServerSocket saslSocket = new ServerSocket(saslPort, 50, loopback);
        m_saslPort = saslSocket.getLocalPort();
        m_sasl = serve(saslSocket, processor(false), sasl);

        System.setProperty("sun.net.httpserver.nodelay", "true");
        m_http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        m_https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        m_https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[] { m_http, m_https })
        {
            server.createContext(HTTP_PATH, this::handle);
            server.setExecutor(m_pool);
            server.start();
        }
        return this;
    }

    private TProcessor processor(boolean checkOpenSessionLogin)
    {
        TProcessor processor = new TCLIService.Processor<>(m_service);
        return (in, out) -> {
            StandInService.s_checkOpenSessionLogin.set(checkOpenSessionLogin);
            processor.process(in, out);
        };
    }

    private TServer serve(ServerSocket socket, TProcessor processor, TTransportFactory transports) throws Exception
    {
        TThreadPoolServer.Args args = new TThreadPoolServer.Args(new TServerSocket(socket));
        args.processor(processor).transportFactory(transports).protocolFactory(new TBinaryProtocol.Factory());
        args.executorService(Executors.newCachedThreadPool(SparkEndpointStandIn::daemon));
        args.stopTimeoutVal = 1;
        args.stopTimeoutUnit = TimeUnit.SECONDS;
        TServer server = new TThreadPoolServer(args);
        daemon(server::serve).start();
        return server;
    }

    private static synchronized Path keyStore() throws IOException, InterruptedException
    {
        if (null == s_keyStore)
        {
            Path dir = Files.createTempDirectory("spark-endpoint-tls");
            Path ks = dir.resolve("endpoint.p12");
            // Unlike a real endpoint with a configured key store, HTTPS here uses one self-signed
            // RSA certificate for localhost and 127.0.0.1. keytool makes it once per JVM, and it
            // is valid 30 days. Clients must trust getKeyStorePath() to connect.
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "endpoint", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", ks.toString(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
                .redirectErrorStream(true).start();
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (0 != p.waitFor())
            {
                throw new IOException("keytool failed: " + output);
            }
            ks.toFile().deleteOnExit();
            dir.toFile().deleteOnExit();
            s_keyStore = ks;
        }
        return s_keyStore;
    }

    private static SSLContext sslContext() throws Exception
    {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore().toFile()))
        {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k, String.join(",", v)));
            m_lastHeaders = headers;
            if (!HTTP_PATH.equals(exchange.getRequestURI().getPath()))
            {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod()))
            {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            // A real server has no such switch. While the counter set by failNextHttpRequests is
            // above zero, each POST to the right path takes one off and gets the chosen status
            // with Retry-After: 1. A count of 2 fails two requests and serves the third.
            if (0 < m_httpFailures.getAndUpdate(n -> Math.max(0, n - 1)))
            {
                byte[] body = ("Unavailable: " + m_httpFailureCode).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Retry-After", "1");
                exchange.sendResponseHeaders(m_httpFailureCode, body.length);
                exchange.getResponseBody().write(body);
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String samlUrl = m_samlSignInUrl;
            String samlClient = exchange.getRequestHeaders().getFirst("X-Hive-Client-Identifier");
            String samlPort = exchange.getRequestHeaders().getFirst("X-Hive-Token-Response-Port");
            if (null != samlUrl && null == authorization && null != samlClient && null != samlPort)
            {
                m_samlClients.add(samlClient);
                exchange.getResponseHeaders().set("Location", samlUrl + "?port=" + samlPort);
                exchange.sendResponseHeaders(302, -1);
                return;
            }
            String refusal = (null != samlUrl && (null == samlClient || !m_samlClients.contains(samlClient)))
                ? "Unknown SAML client"
                : httpRefusal(authorization, exchange.getRequestHeaders().getFirst("X-Hive-Delegation-Token"));
            if (null == refusal)
            {
                refusal = azureHeaderRefusal(exchange);
            }
            if (null != refusal)
            {
                byte[] body = refusal.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("X-Thriftserver-Error-Message", refusal);
                exchange.sendResponseHeaders(401, body.length);
                exchange.getResponseBody().write(body);
                return;
            }
            byte[] request = exchange.getRequestBody().readAllBytes();
            TMemoryBuffer reply = new TMemoryBuffer(1024);
            processor(false).process(new TBinaryProtocol(new TMemoryInputTransport(request)), new TBinaryProtocol(reply));
            exchange.getResponseHeaders().set("Content-Type", "application/x-thrift");
            exchange.sendResponseHeaders(200, reply.length());
            exchange.getResponseBody().write(reply.getArray(), 0, reply.length());
        }
        catch (TException e)
        {
            exchange.sendResponseHeaders(500, -1);
        }
        finally
        {
            exchange.close();
        }
    }

    /**
     * Accepts Kerberos with the service principals in the keytab: SASL GSSAPI and SPNEGO on HTTP(S). Call before
     * start().
     */
    public void setKerberosKeytab(String keytab) throws LoginException
    {
        Map<String, String> options = Map.of("useKeyTab", "true", "keyTab", keytab, "principal", "*",
            "storeKey", "true", "isInitiator", "false", "doNotPrompt", "true");
        LoginContext login = new LoginContext("SparkEndpointStandIn", null, null, new Configuration()
        {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name)
            {
                return new AppConfigurationEntry[] { new AppConfigurationEntry(
                    "com.sun.security.auth.module.Krb5LoginModule",
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
            }
        });
        login.login();
        m_kerberos = login.getSubject();
    }

    private static void authorize(Callback[] callbacks)
    {
        for (Callback callback : callbacks)
        {
            if (callback instanceof AuthorizeCallback authorize)
            {
                authorize.setAuthorized(authorize.getAuthenticationID().equals(authorize.getAuthorizationID()));
            }
        }
    }

    /** Whether the SPNEGO token establishes a security context with a service principal of the keytab. */
    private boolean isSpnegoAccepted(String token)
    {
        try
        {
            byte[] bytes = Base64.getDecoder().decode(token);
            return null != m_kerberos && Subject.doAs(m_kerberos, (PrivilegedExceptionAction<Boolean>) () -> {
                GSSContext context = GSSManager.getInstance().createContext((GSSCredential) null);
                try
                {
                    context.acceptSecContext(bytes, 0, bytes.length);
                    return context.isEstablished();
                }
                finally
                {
                    context.dispose();
                }
            });
        }
        catch (PrivilegedActionException | IllegalArgumentException e)
        {
            return false;
        }
    }

    /** Null when the HTTP request may pass, else the message the refusal carries. */
    private String httpRefusal(String authorization, String delegationToken)
    {
        if (null != delegationToken)
        {
            return m_service.isDelegationTokenLive(delegationToken) ? null : "Invalid delegation token";
        }
        if (null != authorization && authorization.regionMatches(true, 0, "Negotiate ", 0, 10))
        {
            return isSpnegoAccepted(authorization.substring(10).trim()) ? null : "Kerberos sign-in refused";
        }
        Function<String, String> bearerCheck = m_bearerCheck;
        if (null != authorization && authorization.regionMatches(true, 0, "Bearer ", 0, 7))
        {
            if (null == bearerCheck)
            {
                return null == m_uid ? null : "Bearer tokens are not accepted";
            }
            String verdict = bearerCheck.apply(authorization.substring(7).trim());
            return null == verdict ? null : "expired".equals(verdict) ? "access token expired"
                : "Invalid access token: " + verdict;
        }
        if (null != authorization && authorization.regionMatches(true, 0, "Basic ", 0, 6))
        {
            String[] userPassword = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                StandardCharsets.UTF_8).split(":", 2);
            return isLoginAccepted(userPassword[0], 2 == userPassword.length ? userPassword[1] : null) ? null
                : "Invalid user name or password";
        }
        return null == m_uid && null == bearerCheck ? null : "Authentication required";
    }

    /** Null when no Azure header check is set or the request passes it, else the message the refusal carries. */
    private String azureHeaderRefusal(HttpExchange exchange)
    {
        String resourceId = m_azureWorkspaceResourceId;
        if (null == resourceId)
        {
            return null;
        }
        if (!resourceId.equals(exchange.getRequestHeaders().getFirst("X-Databricks-Azure-Workspace-Resource-Id")))
        {
            return "X-Databricks-Azure-Workspace-Resource-Id is not this workspace's";
        }
        String verdict = m_managementTokenCheck.apply(
            exchange.getRequestHeaders().getFirst("X-Databricks-Azure-SP-Management-Token"));
        return null == verdict ? null : "Invalid Azure management token: " + verdict;
    }

    boolean isLoginAccepted(String user, String password)
    {
        return null == m_uid || (m_uid.equals(user) && Objects.equals(m_pwd, password));
    }

    /**
     * Sets the check of bearer tokens on HTTP: it returns null for an accepted token, "expired" for an expired
     * one, anything else for a refused one.
     */
    public void setBearerTokenCheck(Function<String, String> check)
    {
        m_bearerCheck = check;
    }

    /**
     * Makes HTTP(S) requests carry this workspace resource id in X-Databricks-Azure-Workspace-Resource-Id and an
     * Azure management token the check accepts (null, as checkToken answers) in
     * X-Databricks-Azure-SP-Management-Token; a null resource id ends the check.
     */
    public void setAzureHeaderCheck(String workspaceResourceId, Function<String, String> managementTokenCheck)
    {
        m_managementTokenCheck = managementTokenCheck;
        m_azureWorkspaceResourceId = workspaceResourceId;
    }

    /**
     * Plays a server with SAML 2.0 browser sign-in (as HiveServer2's): a request with X-Hive-Token-Response-Port
     * and X-Hive-Client-Identifier but no Authorization is redirected (302) to the sign-in URL with "port"; every
     * other request needs a client identifier that was redirected so, and a bearer token the check accepts.
     */
    public void setSamlSignInUrl(String url)
    {
        m_samlSignInUrl = url;
    }

    /** Answers the next count HTTP(S) requests with the status code (and Retry-After: 1) instead of serving them. */
    public void failNextHttpRequests(int count, int code)
    {
        m_httpFailureCode = code;
        m_httpFailures.set(count);
    }

    /** Sets the highest protocol version the endpoint speaks; a session gets the lower of it and the client's. */
    public void setProtocolVersion(TProtocolVersion version)
    {
        m_protocolVersion = version;
    }

    public TProtocolVersion getProtocolVersion()
    {
        return m_protocolVersion;
    }

    /** Sets the product version the endpoint reports (GetInfo CLI_DBMS_VER, OpenSession, version()). */
    public void setProductVersion(String version)
    {
        m_productVersion = version;
    }

    public String getProductVersion()
    {
        return m_productVersion;
    }

    public String getHttpPath()
    {
        return HTTP_PATH;
    }

    public int getBinaryPort()
    {
        return m_binaryPort;
    }

    public int getSaslPort()
    {
        return m_saslPort;
    }

    public int getHttpPort()
    {
        return m_http.getAddress().getPort();
    }

    public int getHttpsPort()
    {
        return m_https.getAddress().getPort();
    }

    /** The PKCS12 key store of the HTTPS certificate; clients can use it as their trust store. */
    public String getKeyStorePath() throws Exception
    {
        return keyStore().toString();
    }

    public String getKeyStorePassword()
    {
        return KEYSTORE_PASSWORD;
    }

    /** The headers of the last HTTP(S) request, names case-insensitive. */
    public Map<String, String> getLastRequestHeaders()
    {
        return m_lastHeaders;
    }

    @Override
    public void close() throws Exception
    {
        m_binary.stop();
        m_sasl.stop();
        m_http.stop(0);
        m_https.stop(0);
        m_service.closeAll();
        m_keeper.createStatement().execute("SHUTDOWN");
        m_pool.shutdownNow();
    }

    /**
     * Starts the stand-in by hand: arguments binaryPort saslPort httpPort httpsPort [uid pwd] (0 = a free
     * port); prints the ports and runs until stopped.
     */
    public static void main(String[] args) throws Exception
    {
        if (4 != args.length && 6 != args.length)
        {
            System.err.println("usage: SparkEndpointStandIn binaryPort saslPort httpPort httpsPort [uid pwd]");
            System.exit(2);
        }
        SparkEndpointStandIn standIn = new SparkEndpointStandIn(6 == args.length ? args[4] : null,
            6 == args.length ? args[5] : null).start(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
            Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        System.out.println("binary=" + standIn.getBinaryPort() + " sasl=" + standIn.getSaslPort() + " http="
            + standIn.getHttpPort() + " https=" + standIn.getHttpsPort() + " httpPath=" + HTTP_PATH
            + " keyStore=" + standIn.getKeyStorePath() + " keyStorePassword=" + standIn.getKeyStorePassword());
        Thread.currentThread().join();
    }
}
