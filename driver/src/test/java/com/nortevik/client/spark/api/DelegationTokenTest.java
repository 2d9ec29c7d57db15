/*
 * Drives delegation tokens through the driver's own connection class. A session signed in with
 * user name and password requests a token, and a second connection adds that token to its URL for
 * each transport in turn. After the session cancels the token, the same URL must be refused with
 * the message that transport gives. Also covers a token string that cannot be decoded, and a
 * refused token request after which the session still answers. query() runs a fixed sum, so each
 * success is checked by its value.
 */
package com.nortevik.client.spark.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.TestConnections;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonConnection;
import com.nortevik.client.support.exceptions.ErrorException;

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
 * Delegation tokens: one got over a UID/PWD session connects in place of those credentials (the
 * X-Hive-Delegation-Token header over HTTP, DIGEST-MD5 over SASL) until it is cancelled; a refused delegation call
 * leaves the session usable.
 */
class DelegationTokenTest
{
    static Stream<Arguments> transports() throws Exception
    {
        // Each case gives a label, a URL to which DelegationToken= is appended directly, and the
        // text the refusal must contain after cancelling.
        return Stream.of(
            Arguments.of("HTTP", TestConnections.httpUrl(""), "401, Error message: Invalid delegation token"),
            Arguments.of("SASL", saslUrl(), "DIGEST-MD5: cannot acquire password"));
    }

    private static String saslUrl() throws Exception
    {
        // AuthMech=3 with user name and password over SASL; the trailing semicolon lets a setting
        // be appended.
        return "jdbc:databricks://127.0.0.1:" + TestConnections.endpoint().getSaslPort()
            + "/default;transportMode=sasl;ssl=0;AuthMech=3;UID=" + TestConnections.UID + ";PWD="
            + TestConnections.PWD + ";";
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("transports")
    void tokenConnectsUntilCancelled(String transport, String url, String refusal) throws Exception
    {
        // The token is always requested over an HTTP session, whatever transport is under test;
        // only the second connection uses it.
        try (Connection session = TestConnections.connect(TestConnections.httpUrl("")))
        {
            // unwrap reaches the driver's connection class, which offers the delegation calls.
            HiveJDBCCommonConnection hive = session.unwrap(HiveJDBCCommonConnection.class);
            // An owner this long makes the token's identifier take a multi-byte size.
            String token = hive.getDelegationToken("alice".repeat(30), "alice");
            try (Connection connection = TestConnections.connect(url + "DelegationToken=" + token))
            {
                assertEquals(42, query(connection));
            }

            // Cancelled through the still-open session; the next connect with the same token must
            // then fail.
            hive.cancelDelegationToken(token);
            SQLException e = assertThrows(SQLException.class,
                () -> TestConnections.connect(url + "DelegationToken=" + token));
            assertTrue(e.getMessage().contains(refusal), e.getMessage());
        }
    }

    @Test
    void tokenThatCannotBeDecodedIsNamed() throws Exception
    {
        // One byte, 127: the size of an identifier that is not there.
        SQLException e = assertThrows(SQLException.class,
            () -> TestConnections.connect(saslUrl() + "DelegationToken=fw"));
        assertTrue(e.getMessage().contains("Could not decode the delegation token: "), e.getMessage());
        // The decoding failure is reported as a connection that could not be established.
        assertEquals("08001", e.getSQLState());
    }

    @Test
    void nullRenewerIsRefusedAndTheSessionStaysUsable() throws Exception
    {
        try (Connection session = TestConnections.connect(TestConnections.httpUrl("")))
        {
            HiveJDBCCommonConnection hive = session.unwrap(HiveJDBCCommonConnection.class);
            ErrorException e = assertThrows(ErrorException.class, () -> hive.getDelegationToken("alice", null));
            assertEquals("GET_DELEGATION_TOKEN_ERR", e.getMessageKeyOrText());
            assertTrue(e.getMessageParams()[0].contains("'renewer'"), e.getMessageParams()[0]);
            // The session still answers the sum, so the refused call did not break it.
            assertEquals(42, query(session));
        }
    }

    private static int query(Connection connection) throws SQLException
    {
        try (Statement statement = connection.createStatement();
            ResultSet rs = statement.executeQuery("SELECT 40 + 2"))
        {
            assertTrue(rs.next());
            return rs.getInt(1);
        }
    }
}
