package com.nortevik.client.spark.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.TestConnections;
import com.nortevik.stubs.SparkEndpointStandIn;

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
 * Sessions over each transport the factory builds, behind the licence check. The negotiation with an older
 * server is in ResultDecodingTest (row-based results).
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
        int port = TestConnections.endpoint().getSaslPort();
        String url = "jdbc:databricks://127.0.0.1:" + port + "/default;transportMode=sasl;ssl=0" + LOGIN + "x";
        SQLException e = assertThrows(SQLException.class, () -> TestConnections.connect(url));
        assertTrue(e.getMessage().contains("Could not connect to the server at 127.0.0.1:" + port + ": "), e.getMessage());
        assertEquals("08001", e.getSQLState());
    }
}
