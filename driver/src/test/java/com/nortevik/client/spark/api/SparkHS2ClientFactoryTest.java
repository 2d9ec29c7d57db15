package com.nortevik.client.spark.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.TestConnections;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TProtocolVersion;
import com.nortevik.stubs.SparkEndpointStandIn;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Sessions over each transport the factory builds, behind the licence check.
 */
class SparkHS2ClientFactoryTest
{
    private static final String LOGIN = ";AuthMech=3;UID=" + TestConnections.UID + ";PWD=" + TestConnections.PWD;

    static Stream<Arguments> transports() throws Exception
    {
        SparkEndpointStandIn endpoint = TestConnections.endpoint();
        String host = "jdbc:databricks://127.0.0.1:";
        return Stream.of(
            Arguments.of("binary", host + endpoint.getBinaryPort() + "/default;transportMode=binary;ssl=0" + LOGIN),
            Arguments.of("SASL PLAIN", host + endpoint.getSaslPort() + "/default;transportMode=sasl;ssl=0" + LOGIN),
            Arguments.of("HTTP", TestConnections.httpUrl("")),
            Arguments.of("HTTPS", TestConnections.httpsUrl("")));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("transports")
    void sessionRunsAQueryOverEachTransport(String transport, String url) throws Exception
    {
        try (Connection connection = TestConnections.connect(url);
            Statement statement = connection.createStatement();
            ResultSet rs = statement.executeQuery("SELECT 40 + 2"))
        {
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
        }
    }

    @Test
    void transportThatCannotOpenNamesTheServer() throws Exception
    {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }
        String base = "jdbc:databricks://127.0.0.1:";
        String[][] cases = {
            { "127.0.0.1:" + closedPort, base + closedPort + "/default;transportMode=binary;ssl=0" + LOGIN },
            { "127.0.0.1:" + TestConnections.endpoint().getSaslPort(),
                base + TestConnections.endpoint().getSaslPort() + "/default;transportMode=sasl;ssl=0" + LOGIN + "x" } };
        for (String[] c : cases)
        {
            SQLException e = assertThrows(SQLException.class, () -> TestConnections.connect(c[1]));
            assertTrue(e.getMessage().contains("Could not connect to the server at " + c[0] + ": "), e.getMessage());
            assertEquals("08001", e.getSQLState());
        }
    }

    @Test
    void olderServerProtocolStillGivesRows() throws Exception
    {
        try (SparkEndpointStandIn older = new SparkEndpointStandIn(null, null))
        {
            older.setProtocolVersion(TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V5);
            older.setProductVersion("2.4.0");
            older.start();
            String url = "jdbc:spark://127.0.0.1:" + older.getBinaryPort() + "/default;transportMode=binary;ssl=0;AuthMech=0";
            try (Connection connection = TestConnections.connect(url);
                Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery("SELECT x, 'v' || x FROM (VALUES (1), (2)) AS t(x) ORDER BY x"))
            {
                for (int i = 1; i <= 2; i++)
                {
                    assertTrue(rs.next());
                    assertEquals(i, rs.getInt(1));
                    assertEquals("v" + i, rs.getString(2));
                }
                assertFalse(rs.next());
            }
        }
    }
}
