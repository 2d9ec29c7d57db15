/*
 * Points user.home at a temporary directory holding a licence file, then asks a fresh driver to
 * connect and checks that the refusal is a connection error naming that file's path. The home
 * property is swapped before the file is written and the connect is made, and it is restored in
 * finally so later tests see the real home.
 */
package com.nortevik.client.jdbc.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.jdbc.Driver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A licence file that is found still cannot be validated: the connection is refused.
 */
class ProductInfoHandlerTest {

    @Test
    void anyLicenceFileFailsValidation(@TempDir Path home) throws Exception {
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            Path licence = Files.write(home.resolve(ProductInfoHandler.LICENSE_FILE_NAME), "licence".getBytes());
            SQLException e = assertThrows(SQLException.class, () -> new Driver().connect(
                    "jdbc:databricks://127.0.0.1;transportMode=binary;AuthMech=0", new Properties()));
            // 08001 is the standard SQL state for a client that could not establish a connection.
            assertEquals("08001", e.getSQLState());
            assertTrue(e.getMessage().contains("The license in " + licence + " could not be validated"), e.getMessage());
        } finally {
            System.setProperty("user.home", oldHome);
        }
    }
}
