/*
 * Each CSV row's settings are appended to a connection URL, and connecting must fail with an
 * SQLException whose message holds the row's text and whose SQL state is 08001.
 */
package com.nortevik.client.spark.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.TestConnections;

import java.sql.SQLException;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The settings errors the connection reports, behind the licence check.
 */
class SparkJDBCConnectionTest
{
    /**
     * JUnit trims unquoted values, so the padding before each '|' is not part of the settings or
     * message.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "transportMode=binary;AuthMech=12 | The authentication mechanism SAML 2.0 needs the HTTP transport mode.",
        "AuthMech=3;UID=;PWD=x            | for the connection property UID. Allowed values: token.",
        "AuthMech=3;UID=token             | The required connection property PWD is not set." })
    void settingsErrorsAreReported(String settings, String message) throws Exception
    {
        // The row's settings come last, after the fixed ssl=0 and httpPath settings.
        String url = "jdbc:databricks://127.0.0.1:" + TestConnections.endpoint().getHttpPort()
            + "/default;ssl=0;httpPath=/cliservice;" + settings;
        SQLException e = assertThrows(SQLException.class, () -> TestConnections.connect(url));
        // A substring check is used because the expected text can be only the tail of the message,
        // as in the UID row.
        assertTrue(e.getMessage().contains(message), e.getMessage());
        assertEquals("08001", e.getSQLState());
    }
}
