package com.nortevik.client.spark.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.TestConnections;
import com.nortevik.client.hivecommon.api.TEHTTPSettings;
import com.nortevik.client.hivecommon.api.TETHttpClient;
import com.nortevik.client.jdbc42.internal.apache.http.conn.DnsResolver;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.BasicCookieStore;
import com.nortevik.client.jdbc42.internal.apache.http.impl.cookie.BasicClientCookie;
import com.nortevik.stubs.SparkEndpointStandIn;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of the HTTP transport, against the endpoint stand-in, behind the licence check.
 */
class SparkHttpTransportTest
{
    /** A resolver named by setting: a made-up host name is the loopback address. */
    public static class MadeUpHostResolver implements DnsResolver
    {
        /**
         * The .invalid top-level domain is reserved and never resolves through real DNS, so
         * reaching the server proves this resolver was used.
         */
        static final String HOST = "spark-endpoint.invalid";

        @Override
        public InetAddress[] resolve(String host) throws UnknownHostException
        {
            // Any other name fails as an unknown host.
            if (!HOST.equals(host))
            {
                throw new UnknownHostException(host);
            }
            // getByAddress pairs the given name with loopback bytes, so no lookup is made.
            return new InetAddress[] { InetAddress.getByAddress(host, new byte[] { 127, 0, 0, 1 }) };
        }
    }

    @Test
    void socketTimeOutBoundsAServerThatNeverAnswers() throws Exception
    {
        // The socket accepts connections at the kernel level, but no code ever reads or replies.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // Swaps the endpoint's HTTP port for the silent one and keeps the other settings.
            String url = TestConnections.httpUrl("SocketTimeOut=2").replace(
                ":" + TestConnections.endpoint().getHttpPort() + "/", ":" + silent.getLocalPort() + "/");
            // assertTimeoutPreemptively aborts the connect after 20 seconds, so a timeout the
            // driver fails to apply fails the test instead of hanging it.
            SQLException e = assertTimeoutPreemptively(Duration.ofSeconds(20),
                () -> assertThrows(SQLException.class, () -> TestConnections.connect(url)));
            assertTrue(e.getMessage().contains("timed out"), e.getMessage());
        }
    }

    @Test
    void hostNamesResolveThroughTheResolverTheSettingNames() throws Exception
    {
        String url = TestConnections.httpUrl("DnsResolver=" + MadeUpHostResolver.class.getName())
            .replace("127.0.0.1", MadeUpHostResolver.HOST);
        try (Connection connection = TestConnections.connect(url);
            Statement statement = connection.createStatement();
            ResultSet rs = statement.executeQuery("SELECT 1"))
        {
            assertTrue(rs.next());
        }
    }

    @Test
    void driverSettingsAreNotSentAsServerProperties() throws Exception
    {
        // Driver-only settings: each key must be absent from the server's SET -v output, while
        // spark.test.flag must pass through.
        String driverSettings = "EnableThriftSessionTag=1;EnableCloudFetchUrlLogging=0;EnableCloudFetchErrorTesting=0;"
            + "EnableUCIngestionHTTPErrorTesting=0;ErrMsgAndLogQueryRedactIndex=-1";
        try (Connection connection = TestConnections.connect(TestConnections.httpUrl(driverSettings + ";spark.test.flag=1"));
            Statement statement = connection.createStatement();
            ResultSet rs = statement.executeQuery("SET -v"))
        {
            Map<String, String> serverProperties = new HashMap<>();
            // Collects every SET -v row as column 1 key, column 2 value.
            while (rs.next())
            {
                serverProperties.put(rs.getString(1), rs.getString(2));
            }
            assertEquals("1", serverProperties.get("spark.test.flag"));
            for (String setting : driverSettings.split(";"))
            {
                // split("=")[0] takes each key; for example ErrMsgAndLogQueryRedactIndex=-1 gives
                // ErrMsgAndLogQueryRedactIndex.
                assertFalse(serverProperties.containsKey(setting.split("=")[0]), serverProperties.toString());
            }
        }
    }

    @Test
    void configuredHttpCodeIsRetried() throws Exception
    {
        SparkEndpointStandIn endpoint = TestConnections.endpoint();
        // The next HTTP request fails with 503; with TemporarilyUnavailableRetry=0 the connect
        // gives up with that code.
        endpoint.failNextHttpRequests(1, 503);
        SQLException e = assertThrows(SQLException.class,
            () -> TestConnections.connect(TestConnections.httpUrl("TemporarilyUnavailableRetry=0")));
        assertTrue(e.getMessage().contains("HTTP Response code: 503"), e.getMessage());

        // One 503 during connect is retried under TemporarilyUnavailableRetryTimeout=2, so the
        // connection opens.
        endpoint.failNextHttpRequests(1, 503);
        try (Connection connection = TestConnections.connect(TestConnections.httpUrl("TemporarilyUnavailableRetryTimeout=2"));
            Statement statement = connection.createStatement())
        {
            // A later failure of the same call is retried afresh, not timed from the first one.
            for (int i = 0; i < 2; i++)
            {
                // i=0 sleeps 0 ms and i=1 sleeps 2100 ms, longer than a 2-second window counted
                // from the earlier failure, so the second query passes only if its failure starts
                // a new window.
                Thread.sleep(2100L * i);
                endpoint.failNextHttpRequests(1, 503);
                statement.executeQuery("SELECT 1").close();
            }
        }
    }

    @Test
    void emulatedHttpErrorHitsOnlyTheCallItNames() throws Exception
    {
        // Both switches are set, and HttpEmulatedError names the call, status and message:
        // GetTables, 500.
        String url = TestConnections.httpUrl("EnableErrorEmulation=1;EnableHttpErrorTesting=1;"
            + "HttpEmulatedError=GetTables:500:emulated GetTables failure");
        try (Connection connection = TestConnections.connect(url); Statement statement = connection.createStatement())
        {
            try (ResultSet rs = statement.executeQuery("SELECT 1"))
            {
                // A plain query still succeeds because the emulated error is tied to GetTables.
                assertTrue(rs.next());
            }
            SQLException e = assertThrows(SQLException.class,
                () -> connection.getMetaData().getTables(null, null, "%", null));
            assertTrue(e.getMessage().contains("HTTP Response code: 500, Error message: emulated GetTables failure"),
                e.getMessage());
        }
    }

    @Test
    void removeCookieClearsAStoredCookieWithItsDomainAndPath() throws Exception
    {
        BasicCookieStore store = new BasicCookieStore();
        // Domain and path are set as on a cookie a server would send; removeCookie gets only the
        // name and must still clear it.
        BasicClientCookie session = new BasicClientCookie("session", "abc");
        session.setDomain("127.0.0.1");
        session.setPath("/cliservice");
        store.addCookie(session);
        // Built on the test's own store so the removal can be checked on it directly.
        new TETHttpClient("http://127.0.0.1/cliservice", null, new TEHTTPSettings(), store, null).removeCookie("session");
        assertTrue(store.getCookies().isEmpty(), store.getCookies().toString());
    }

    @Test
    void credentialsCustomHeadersAndSessionTagReachTheServer() throws Exception
    {
        SparkEndpointStandIn endpoint = TestConnections.endpoint();
        // The http.header. prefix turns the rest of the key into a request header.
        try (Connection connection = TestConnections.connect(TestConnections.httpUrl("http.header.X-Request-Source=tests")))
        {
            Map<String, String> headers = endpoint.getLastRequestHeaders();
            assertEquals("tests", headers.get("X-Request-Source"));
            // UUID.fromString throws if the tag is malformed, and null gives a
            // NullPointerException, so either fails the test.
            UUID.fromString(headers.get("X-Thriftserver-Session-Tag"));
            // Expected Basic value: base64 of UID:PWD in UTF-8, as in HTTP basic authentication.
            String basic = Base64.getEncoder().encodeToString(
                (TestConnections.UID + ":" + TestConnections.PWD).getBytes("UTF-8"));
            assertEquals("Basic " + basic, headers.get("Authorization"));
        }

        SQLException e = assertThrows(SQLException.class,
            () -> TestConnections.connect(TestConnections.httpUrl("PWD=wrong")));
        // With PWD=wrong the server answers 401, and the driver's message carries that code.
        assertTrue(e.getMessage().contains("HTTP Response code: 401"), e.getMessage());
    }

    @Test
    void requestsGoThroughTheProxyUnlessTheHostIsIgnored(@TempDir Path dir) throws Exception
    {
        int port;
        // Binding port 0 yields a free port, which is released for tinyproxy to bind.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = free.getLocalPort();
        }
        // Minimal config: listen on loopback at that port with connection-level logging, which the
        // test reads.
        Path config = Files.writeString(dir.resolve("tinyproxy.conf"),
            "Port " + port + "\nListen 127.0.0.1\nTimeout 30\nMaxClients 10\nLogLevel Connect\n");
        Path log = dir.resolve("tinyproxy.log");
        // -d keeps tinyproxy in the foreground so destroy() ends it; stdout and stderr both go to
        // the log file.
        Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", config.toString())
            .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try
        {
            // Waits until the proxy accepts connections before the driver is pointed at it.
            awaitListening(port);
            // HTTPS through the proxy opens a CONNECT tunnel to the endpoint's HTTPS port, and
            // this line in the log shows the proxy was used.
            String tunnel = "CONNECT 127.0.0.1:" + TestConnections.endpoint().getHttpsPort();
            String url = TestConnections.httpsUrl("UseProxy=1;ProxyHost=127.0.0.1;ProxyPort=" + port);
            // The host is on the ignore list, so the driver goes direct and no CONNECT is logged.
            try (Connection connection = TestConnections.connect(url + ";ProxyIgnoreList=127.0.0.1"))
            {
                assertFalse(Files.readString(log).contains(tunnel));
            }
            try (Connection connection = TestConnections.connect(url))
            {
                assertTrue(Files.readString(log).contains(tunnel));
            }
        }
        finally
        {
            proxy.destroy();
            // waitFor after destroy ensures the process has exited before the temporary directory
            // is removed.
            proxy.waitFor();
        }
    }

    private static void awaitListening(int port) throws InterruptedException
    {
        // Up to 100 attempts 50 ms apart, about 5 s of sleeping; returns on the first successful
        // connect and throws if none succeeds.
        for (int i = 0; i < 100; i++)
        {
            try (Socket probe = new Socket("127.0.0.1", port))
            {
                return;
            }
            catch (IOException e)
            {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("tinyproxy did not start on port " + port);
    }
}
