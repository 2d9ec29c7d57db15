package com.nortevik.client.spark.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.TestConnections;
import com.nortevik.client.hivecommon.utils.HiveCommonKerberosUtils;
import com.nortevik.stubs.SparkEndpointStandIn;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Kerberos sign-in (AuthMech=1) with Kerby's KDC and the endpoint stand-in holding the service keys, behind the
 * licence check. The user signs in from the keytab through the JAAS configuration.
 */
class KerberosSignInTest
{
    private static final String USER = "alice";

    private static SimpleKdcServer s_kdc;

    private static SparkEndpointStandIn s_endpoint;

    @BeforeAll
    static void start() throws Exception
    {
        // The work directory holds the KDC's state, the generated krb5.conf, the keytab and the
        // JAAS file.
        Path dir = Files.createTempDirectory("kdc");
        s_kdc = new SimpleKdcServer();
        s_kdc.setWorkDir(dir.toFile());
        // localhost matches the hive/localhost and HTTP/localhost principals below and KrbHostFQDN
        // in url().
        s_kdc.setKdcHost("localhost");
        // With UDP off, clients reach the KDC only over TCP, on the port chosen next.
        s_kdc.setAllowUdp(false);
        // Binding port 0 yields a free port, which is released when the block ends so the KDC can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            s_kdc.setKdcTcpPort(socket.getLocalPort());
        }
        // init comes after all settings and produces the krb5.conf read below; start then begins
        // listening.
        s_kdc.init();
        s_kdc.start();
        Path keytab = dir.resolve("test.keytab");
        s_kdc.createAndExportPrincipals(keytab.toFile(), USER, "hive/localhost", "HTTP/localhost");
        // The JVM reads this file to find the realm and KDC, so it is set before the first
        // Kerberos login.
        System.setProperty("java.security.krb5.conf", dir.resolve("krb5.conf").toString());
        // The entry is named by the driver's constant so the driver's login finds it;
        // Krb5LoginModule signs in as the user from the keytab without prompting.
        Path jaas = Files.writeString(dir.resolve("jaas.conf"), HiveCommonKerberosUtils.JAAS_ENTRY
            + " {\n com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true keyTab=\"" + keytab
            + "\" principal=\"" + USER + "\" doNotPrompt=true;\n};\n");
        System.setProperty("java.security.auth.login.config", jaas.toString());

        // The endpoint also holds user name and password, but only Kerberos is used in these
        // tests.
        s_endpoint = new SparkEndpointStandIn(TestConnections.UID, TestConnections.PWD);
        s_endpoint.setKerberosKeytab(keytab.toString());
        s_endpoint.start();
    }

    @AfterAll
    static void stop() throws Exception
    {
        s_endpoint.close();
        s_kdc.stop();
    }

    private static String url(String transportMode, String service)
    {
        // SASL and HTTP listen on different ports. KrbServiceName becomes the first part of the
        // service principal: hive gives hive/localhost in the KDC's realm.
        int port = "sasl".equals(transportMode) ? s_endpoint.getSaslPort() : s_endpoint.getHttpPort();
        return "jdbc:spark://localhost:" + port + "/default;transportMode=" + transportMode + ";ssl=0;httpPath="
            + s_endpoint.getHttpPath() + ";AuthMech=1;KrbHostFQDN=localhost;KrbRealm="
            + s_kdc.getKdcSetting().getKdcRealm() + ";KrbServiceName=" + service;
    }

    private static void assertQueryRuns(Connection connection) throws SQLException
    {
        // Naming connection in the try header closes the connection handed in, so callers pass a
        // fresh connection inline.
        try (connection; ResultSet rs = connection.createStatement().executeQuery("SELECT 40 + 2"))
        {
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
        }
    }

    @Test
    void saslSessionSignedInThroughJaasConfiguration() throws Exception
    {
        // krbAuthType=1 with the service name hive, which matches the hive/localhost principal in
        // the keytab.
        assertQueryRuns(TestConnections.connect(url("sasl", "hive") + ";krbAuthType=1"));
    }

    @Test
    void httpSessionSignedInWithHandedInCredential() throws Exception
    {
        // Signs in outside the driver with the same JAAS entry, then creates an initiate-only
        // credential as that subject and hands it in through userGSSCredential.
        LoginContext login = new LoginContext(HiveCommonKerberosUtils.JAAS_ENTRY);
        login.login();
        Properties info = new Properties();
        info.put("userGSSCredential", Subject.doAs(login.getSubject(), (PrivilegedExceptionAction<GSSCredential>)
            () -> GSSManager.getInstance().createCredential(GSSCredential.INITIATE_ONLY)));
        assertQueryRuns(TestConnections.connect(url("http", "HTTP"), info));
    }

    @Test
    void signInForAnUnknownServiceIsRefused()
    {
        // Each case pairs a URL for a service with no principal in the KDC with the message prefix
        // that transport must give.
        String[][] cases = {
            { url("sasl", "nosuch"), "Kerberos authentication failed: " },
            { url("http", "nosuch"), "Could not make the Kerberos token for nosuch/localhost@" } };
        for (String[] c : cases)
        {
            SQLException e = assertThrows(SQLException.class, () -> TestConnections.connect(c[0]));
            assertTrue(e.getMessage().contains(c[1]), e.getMessage());
        }
    }
}
