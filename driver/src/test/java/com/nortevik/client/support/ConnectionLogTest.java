/*
 * A connection is opened with logging at level 6 into a temporary directory and an access token in
 * the URL. Every log file is then read, and the test checks that the password and token appear
 * only as four stars.
 */
package com.nortevik.client.support;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.TestConnections;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The connection log records the connection settings, but never the password or a hidden value.
 */
class ConnectionLogTest {

    /**
     * JUnit creates a fresh directory for each test, so only this connection's log files are read.
     */
    @TempDir
    Path m_logPath;

    @Test
    void secretsAreMaskedInTheConnectionLog() throws Exception {
        String token = "access-token-in-url";
        try (Connection c = TestConnections.connect(TestConnections.httpUrl(
                "LogLevel=6;LogPath=" + m_logPath + ";auth_accesstoken=" + token))) {
            assertTrue(c.isValid(5));
        }
        String log;
        // Files.list reads only the directory's direct entries, and the stream must be closed.
        try (Stream<Path> files = Files.list(m_logPath)) {
            log = files.map(p -> {
                try {
                    return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    // readAllBytes throws a checked IOException, which a lambda passed to map
                    // cannot throw, so it is wrapped.
                    throw new IllegalStateException(e);
                }
            }).collect(Collectors.joining());
        }
        // The whole log is the failure message, so a failing run shows what was written.
        assertTrue(log.contains("PWD=****") && log.contains("auth_accesstoken=****"), log);
        assertFalse(log.contains(TestConnections.PWD) || log.contains(token), log);
    }
}
