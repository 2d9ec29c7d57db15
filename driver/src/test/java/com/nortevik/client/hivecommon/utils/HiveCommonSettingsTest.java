/*
 * Checks three kinds of connection behaviour on connections built by a driver subclass: bad
 * numeric settings fall back to defaults and raise warnings, a heartbeat thread tracks open
 * operations, and catalog names are stripped from SQL. connect overrides the driver's connection
 * factory so that each new connection stores itself in a static field. That field lets a test
 * reach the connection's parsed settings and its client once the JDBC connect call returns. Each
 * test therefore reads the field right after connecting.
 */
package com.nortevik.client.hivecommon.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.TestConnections;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.HS2Client;
import com.nortevik.client.spark.core.SparkJDBCConnection;
import com.nortevik.client.support.exceptions.ErrorException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The numeric settings readers, the heartbeat of open operations and the removal of catalog names, on
 * connections made through the driver's start behind the licence check.
 */
class HiveCommonSettingsTest
{
    /** The licensed connection, letting the test see its settings and client. */
    static class ObservedConnection extends TestConnections.LicensedConnection
    {
        /**
         * Each constructor sets this field. It refers to the connection just made only while no
         * other connection is built between connect and the read.
         */
        static volatile ObservedConnection s_last;

        ObservedConnection() throws ErrorException
        {
            // The connection registers itself while it is being built, before the driver finishes
            // connecting it.
            s_last = this;
        }

        HiveJDBCSettings settings()
        {
            return m_settings;
        }

        HS2Client client()
        {
            // The cast assumes the inherited client field holds an HS2Client.
            return (HS2Client) m_hiveClient;
        }
    }

    private static Connection connect(String settings) throws Exception
    {
        // The anonymous subclass only swaps the factory method, so the driver's own connect path
        // runs unchanged and yields an ObservedConnection, given the URL from httpUrl and empty
        // Properties.
        return new TestConnections.LicensedDriver()
        {
            @Override
            protected SparkJDBCConnection createConnection() throws ErrorException
            {
                return new ObservedConnection();
            }
        }.connect(TestConnections.httpUrl(settings), new Properties());
    }

    @Test
    void badNumbersAreReportedAndTheDefaultsKept() throws Exception
    {
        // Each value is invalid in a different way: not a number, negative, and not an integer.
        try (Connection connection = connect("FetchHeartbeatInterval=abc;MaxBytesPerFile=-5;QueryIDLimit=1.5"))
        {
            List<String> warnings = new ArrayList<>();
            // Walks the whole warning chain, because each rejected setting adds its own warning.
            for (SQLWarning w = connection.getWarnings(); null != w; w = w.getNextWarning())
            {
                warnings.add(w.getMessage());
            }
            for (String expected : new String[] { "\"abc\" for the connection property FetchHeartbeatInterval; 30000 is used",
                "\"-5\" for the connection property MaxBytesPerFile; -1 is used",
                "\"1.5\" for the connection property QueryIDLimit; 10 is used" })
            {
                // The check uses contains, and the warnings may come in any order, so each
                // expected fragment only has to appear somewhere in the list.
                assertTrue(warnings.stream().anyMatch(m -> m.contains(expected)), expected + " in " + warnings);
            }
            HiveJDBCSettings settings = ObservedConnection.s_last.settings();
            // The parsed fields hold the same defaults that the warnings name: 30000, -1 and 10.
            assertEquals(30000, settings.m_heartBeatInterval);
            assertEquals(-1L, settings.m_downloadableResultSettings.m_maxBytesPerFile);
            assertEquals(10, settings.m_queryIDLimit);
        }
    }

    @Test
    void heartbeatsAreSentWhileAnOperationIsOpen() throws Exception
    {
        // With two rows per block, the ten-row result needs several fetches, so the operation is
        // still open after the first next.
        try (Connection connection = connect("FetchHeartbeatInterval=20;RowsFetchedPerBlock=2");
            Statement statement = connection.createStatement())
        {
            ObservedConnection observed = ObservedConnection.s_last;
            HS2Client client = observed.client();
            HiveJDBCSettings settings = observed.settings();
            try (ResultSet rs = statement.executeQuery("SELECT X FROM SYSTEM_RANGE(1, 10)"))
            {
                assertTrue(rs.next());
                assertEquals(1, client.operationHandleCountInHeartbeatThread());
                // Clearing the recorded call means the next assertion sees only calls made during
                // the sleep.
                settings.m_thriftHTTPSettings.m_currentAPICall = null;
                // The sleep is many times the interval of 20, so the heartbeat gets several
                // chances to fire.
                Thread.sleep(300);
                assertEquals("GetOperationStatus", settings.m_thriftHTTPSettings.m_currentAPICall);
            }
            // Closing the result set takes its handle out of the heartbeat thread.
            assertEquals(0, client.operationHandleCountInHeartbeatThread());
            // This lets any heartbeat already under way finish before the field is cleared, so its
            // write can't be mistaken for a new call.
            Thread.sleep(100);
            settings.m_thriftHTTPSettings.m_currentAPICall = null;
            Thread.sleep(300);
            // Null shows that no heartbeat call was made once no handle was left.
            assertNull(settings.m_thriftHTTPSettings.m_currentAPICall);
        }
    }

    @Test
    void catalogNamesAreRemovedFromTableAndColumnNamesOnly() throws Exception
    {
        try (Connection connection = connect("EnableCatalogRemovalForTest=1"))
        {
            // Traced: cat.s.t.c becomes s.t.c, `cat`.`s`.t.d becomes `s`.t.d, and both FROM names
            // and the JOIN name lose cat. The three-part x.y.z stays, and so do the string literal
            // and the line comment, even though they contain cat.s.t.
            assertEquals("SELECT s.t.c, `s`.t.d, x.y.z FROM s.t, s.u JOIN `s`.`v` ON 1=1"
                    + " WHERE n = 'cat.s.t' -- FROM cat.s.t\n",
                connection.nativeSQL("SELECT cat.s.t.c, `cat`.`s`.t.d, x.y.z FROM cat.s.t, cat.s.u JOIN `cat`.`s`.`v` ON 1=1"
                    + " WHERE n = 'cat.s.t' -- FROM cat.s.t\n"));
            // The subquery alias t is left alone, while cat.s.u in the same FROM list is still
            // stripped.
            assertEquals("SELECT * FROM (SELECT 1 AS a) t, s.u", connection.nativeSQL("SELECT * FROM (SELECT 1 AS a) t, cat.s.u"));
        }
    }
}
