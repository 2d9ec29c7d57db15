/*
 * Opens a loopback server socket that never answers and points a binary-transport URL with
 * LoginTimeout=1 at it. It then checks that connecting fails with SQL state HYT01 well within five
 * seconds. The JUnit timeout of 30 seconds stops the test if the driver hangs instead.
 */
package com.nortevik.client.jdbc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.TestConnections;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Establishing a connection is bounded by the login timeout.
 */
class LoginTimeoutConnectionTest {

    @Test
    @Timeout(30)
    void silentServerEndsInLoginTimeout() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "jdbc:databricks://127.0.0.1:" + silent.getLocalPort()
                    + ";transportMode=binary;AuthMech=0;LoginTimeout=1";
            long start = System.nanoTime();
            SQLException e = assertThrows(SQLException.class, () -> TestConnections.connect(url));
            long millis = (System.nanoTime() - start) / 1_000_000;
            // HYT01 is the standard SQL state for a connection timeout.
            assertEquals("HYT01", e.getSQLState(), e.getMessage());
            assertTrue(millis < 5000, millis + " ms");
        }
    }
}
