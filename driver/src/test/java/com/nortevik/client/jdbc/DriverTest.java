/*
 * Checks the driver as a JDBC host finds it, through DriverManager. URLs with either subprotocol
 * reach it and fail at the licence check. getPropertyInfo reports which settings a URL still
 * needs. URLs with another prefix are declined, so DriverManager reports that no driver suits
 * them.
 */
package com.nortevik.client.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.TestConnections;

import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The start as a JDBC host uses it: through DriverManager.
 */
class DriverTest
{
    @Test
    void everyConnectionEndsWithTheLicenceError() throws Exception
    {
        // The same URL with the spark subprotocol shows that both prefixes are accepted and reach
        // the same licence failure.
        for (String url : new String[] {
            TestConnections.httpUrl(""),
            TestConnections.httpUrl("").replace("jdbc:databricks:", "jdbc:spark:") })
        {
            SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url));
            // The message lists the places searched, and the file name must appear among them.
            assertTrue(e.getMessage().contains("No license file was found; looked for: ["), e.getMessage());
            assertTrue(e.getMessage().contains("DatabricksJDBCDriver.lic"), e.getMessage());
            // SQLSTATE 08001 is the standard state for a client unable to establish a connection.
            assertEquals("08001", e.getSQLState());
        }
    }

    @Test
    void propertyInfoListsTheSettingsTheUrlLacks() throws Exception
    {
        java.sql.Driver driver = DriverManager.getDriver("jdbc:databricks://");
        // The bare URL gives no host, so Host comes back flagged as required.
        DriverPropertyInfo[] bare = driver.getPropertyInfo("jdbc:databricks://", new Properties());
        assertTrue(Arrays.stream(bare).anyMatch(p -> "Host".equals(p.name) && p.required));

        DriverPropertyInfo[] full = driver.getPropertyInfo(TestConnections.httpUrl(""), new Properties());
        // A complete URL leaves nothing required and no AuthMech entry, while optional settings
        // such as SocketTimeOut are still offered.
        assertTrue(Arrays.stream(full).noneMatch(p -> p.required || "AuthMech".equals(p.name)));
        assertTrue(Arrays.stream(full).anyMatch(p -> "SocketTimeOut".equals(p.name)));
    }

    @Test
    void propertyInfoRequiresTheSignInSettingsOfTheAuthMech() throws Exception
    {
        // AuthMech=3 with a UID makes the password required. The second URL has no AuthMech, so
        // PWD is not required there.
        DriverPropertyInfo[] info = DriverManager.getDriver("jdbc:databricks://").getPropertyInfo(
            "jdbc:databricks://h:443/default;transportMode=http;AuthMech=3;UID=token", new Properties());
        assertTrue(Arrays.stream(info).anyMatch(p -> "PWD".equals(p.name) && p.required));
        info = DriverManager.getDriver("jdbc:databricks://").getPropertyInfo(
            "jdbc:databricks://h:443/default;transportMode=http", new Properties());
        assertFalse(Arrays.stream(info).anyMatch(p -> "PWD".equals(p.name) && p.required));
    }

    @Test
    void otherUrlsAreLeftToOtherDrivers() throws Exception
    {
        String url = "jdbc:hive2://127.0.0.1:" + TestConnections.endpoint().getBinaryPort() + "/default";
        Driver driver = new Driver();
        assertFalse(driver.acceptsURL(url));
        // Following the JDBC contract, connect returns null for a URL the driver does not accept,
        // leaving it to other drivers.
        assertNull(driver.connect(url, new Properties()));

        // With every registered driver declining, DriverManager itself raises the error.
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url));
        assertTrue(e.getMessage().startsWith("No suitable driver"), e.getMessage());
    }
}
