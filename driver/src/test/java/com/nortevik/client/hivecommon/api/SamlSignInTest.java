/*
 * Runs SAML browser sign-in against one SparkEndpointStandIn and one IdentityProviderStandIn, both
 * started once for the class and closed after it. The endpoint checks bearer tokens with the
 * provider's checkToken and sends sign-in to the provider's /saml page. Each test first sets
 * whether the provider delivers a token, because both tests share that state.
 */
package com.nortevik.client.hivecommon.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.TestConnections;
import com.nortevik.stubs.IdentityProviderStandIn;
import com.nortevik.stubs.SparkEndpointStandIn;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SAML 2.0 browser sign-in (AuthMech=12) through the driver's start: the endpoint stand-in redirects to the identity
 * provider stand-in's sign-in page, which the browser stand-in on the PATH follows to the driver's loopback port.
 */
class SamlSignInTest
{
    private static IdentityProviderStandIn s_idp;
    private static SparkEndpointStandIn s_endpoint;

    @BeforeAll
    static void start() throws Exception
    {
        s_idp = new IdentityProviderStandIn();
        // Started with no user or password; the token check and sign-in URL are set on it after
        // start().
        s_endpoint = new SparkEndpointStandIn(null, null).start();
        s_endpoint.setBearerTokenCheck(s_idp::checkToken);
        s_endpoint.setSamlSignInUrl(s_idp.getUrl("/saml"));
    }

    @AfterAll
    static void stop() throws Exception
    {
        s_endpoint.close();
        s_idp.close();
    }

    private static String url(String settings)
    {
        // Carries no UID or PWD, unlike the URLs from TestConnections.
        return "jdbc:databricks://127.0.0.1:" + s_endpoint.getHttpPort()
            + "/default;transportMode=http;ssl=0;httpPath=cliservice;AuthMech=12;" + settings;
    }

    @Test
    void signInRunsAQueryWithTheBearerToken() throws Exception
    {
        s_idp.setSamlTokenDelivery(true);
        try (Connection connection = TestConnections.connect(url("AuthSuccessBrowserAutoCloseWaitTimeMs=0"));
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT 1"))
        {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            // The Authorization header of the last request shows the query went out with a bearer
            // token.
            assertTrue(s_endpoint.getLastRequestHeaders().get("Authorization").startsWith("Bearer "));
        }
    }

    @Test
    void noTokenBackTimesOut()
    {
        s_idp.setSamlTokenDelivery(false);
        // With SocketTimeout=1, the expected text names a wait of 1 second.
        SQLException e = assertThrows(SQLException.class, () -> TestConnections.connect(url("SocketTimeout=1")));
        // The actual message is passed along so a failure shows it.
        assertTrue(e.getMessage().contains("No sign-in response came back from the browser within 1 seconds"),
            e.getMessage());
    }
}
