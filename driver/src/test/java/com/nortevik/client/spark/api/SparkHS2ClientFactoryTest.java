package com.nortevik.client.spark.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.TestConnections;
import com.nortevik.stubs.SparkEndpointStandIn;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.net.SocketFactory;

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
    /**
     * Appended to each non-HTTP URL; the HTTP URLs come from TestConnections with their own
     * credentials.
     */
    private static final String LOGIN = ";AuthMech=3;UID=" + TestConnections.UID + ";PWD=" + TestConnections.PWD;

    /** A socket factory named by setting: records its constructor argument for each socket it makes. */
    public static class RecordingSocketFactory extends SocketFactory
    {
        /**
         * Static and thread-safe because the driver, not the test, creates the instances. Never
         * cleared, so it keeps entries from every connect in the run.
         */
        static final List<String> s_made = new CopyOnWriteArrayList<>();

        private final String m_arg;

        /**
         * Public one-String constructor; the test expects SocketFactoryArg's value to arrive here.
         */
        public RecordingSocketFactory(String arg)
        {
            m_arg = arg;
        }

        @Override
        public Socket createSocket()
        {
            s_made.add(m_arg);
            return new Socket();
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException
        {
            return getDefault().createSocket(host, port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
        {
            return getDefault().createSocket(host, port, localHost, localPort);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException
        {
            return getDefault().createSocket(host, port);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException
        {
            return getDefault().createSocket(address, port, localAddress, localPort);
        }
    }

    static Stream<Arguments> transports() throws Exception
    {
        // Ports are read from the shared endpoint when the arguments are built.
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
    void socketsComeFromTheSocketFactoryTheSettingNames() throws Exception
    {
        // Ends with SocketFactory=, so each case appends a class name.
        String url = "jdbc:databricks://127.0.0.1:" + TestConnections.endpoint().getBinaryPort()
            + "/default;transportMode=binary;ssl=0" + LOGIN + ";SocketFactory=";
        try (Connection connection = TestConnections.connect(
            url + RecordingSocketFactory.class.getName() + ";SocketFactoryArg=binary"))
        {
            // contains rather than equals, because the list may already hold entries from other
            // connects.
            assertTrue(RecordingSocketFactory.s_made.contains("binary"), RecordingSocketFactory.s_made.toString());
        }

        SQLException e = assertThrows(SQLException.class, () -> TestConnections.connect(url + "no.such.Factory"));
        assertTrue(e.getMessage().contains("no.such.Factory"), e.getMessage());
    }

    @Test
    void transportThatCannotOpenNamesTheServer() throws Exception
    {
        int port = TestConnections.endpoint().getSaslPort();
        // The trailing x lengthens the password value, so the SASL PLAIN sign-in fails while the
        // transport opens.
        String url = "jdbc:databricks://127.0.0.1:" + port + "/default;transportMode=sasl;ssl=0" + LOGIN + "x";
        SQLException e = assertThrows(SQLException.class, () -> TestConnections.connect(url));
        assertTrue(e.getMessage().contains("Could not connect to the server at 127.0.0.1:" + port + ": "), e.getMessage());
        assertEquals("08001", e.getSQLState());
    }
}
