package com.nortevik.client.jdbc.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.TestConnections;
import com.nortevik.stubs.IdentityProviderStandIn;
import com.nortevik.stubs.SparkEndpointStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OAuth 2.0 sign-in (AuthMech=11), each flow through a connection made by the driver's start against the identity
 * provider and endpoint stand-ins. The cloud host name resolves to loopback through the test hosts file, and the
 * browser is the stand-in on the PATH (see the surefire settings in the pom).
 */
class OAuthSignInTest
{
    /**
     * Connecting by IP address instead is refused for client credentials (see the test below), so
     * the tests use this name.
     */
    private static final String HOST = "ws.nortevik.com";
    /**
     * Issuer of the foreign provider; s_idp is told to trust it only in the exchange test, and
     * that trust is never removed.
     */
    private static final String PARTNER = "https://login.partner.test/tenant";

    /**
     * Shared by every test; clients and trusted issuers added to it are never removed.
     */
    private static IdentityProviderStandIn s_idp;
    private static SparkEndpointStandIn s_endpoint;

    @BeforeAll
    static void start() throws Exception
    {
        s_idp = new IdentityProviderStandIn();
        // Its tokens are the workspace's own (issuer on the host connected to): passed through as they are.
        s_idp.setIssuer("https://" + HOST + "/oidc");
        // Confidential client with a secret, used by the client-credentials flow; the next line
        // adds a public client without one, used by the browser flow.
        s_idp.addClient("app", "s3cret");
        s_idp.addClient("public-app", null);
        s_endpoint = new SparkEndpointStandIn(null, null).start();
        // From here on the endpoint checks each request's bearer token with the provider, so
        // tokens the provider has expired are refused.
        s_endpoint.setBearerTokenCheck(s_idp::checkToken);
    }

    @AfterAll
    static void stop() throws Exception
    {
        // Closed in reverse order of start, because the endpoint holds a reference to the
        // provider's token check.
        s_endpoint.close();
        s_idp.close();
    }

    private static String url(String settings)
    {
        // The settings go after the trailing semicolon, so callers pass them without a leading
        // one, while anything appended to the result needs its own leading semicolon.
        return "jdbc:databricks://" + HOST + ":" + s_endpoint.getHttpPort()
            + "/default;transportMode=http;ssl=0;httpPath=cliservice;AuthMech=11;" + settings;
    }

    private static void assertQueryRuns(Connection connection) throws SQLException
    {
        // A refused token surfaces as the SQLException from createStatement or executeQuery, which
        // the expiry tests assert on.
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT 1"))
        {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
        }
    }

    private static String clientCredentials(String secret)
    {
        // Auth_Flow=1 with the client registered in start(); passing a wrong secret lets a test
        // see the provider's invalid_client refusal.
        return "Auth_Flow=1;OAuth2ClientId=app;OAuth2Secret=" + secret + ";OAuth2TokenEndPoint=" + s_idp.getUrl("/token");
    }

    @Test
    void tokenPassthroughSendsTheApplicationsLatestToken() throws Exception
    {
        // The token is issued before connecting and no flow setting is given.
        try (Connection connection = TestConnections.connect(url("Auth_AccessToken=" + s_idp.issueAccessToken())))
        {
            assertQueryRuns(connection);
            String renewed = s_idp.issueAccessToken();
            // Replaces the token on the live connection; the header check below proves the next
            // request carried it.
            connection.setClientInfo("Auth_AccessToken", renewed);
            assertQueryRuns(connection);
            // The last request is the query just run, so its header must hold exactly the renewed
            // token.
            assertEquals("Bearer " + renewed, s_endpoint.getLastRequestHeaders().get("Authorization"));

            // The driver cannot renew a token it was given.
            s_idp.expireTokens();
            SQLException e = assertThrows(SQLException.class, () -> assertQueryRuns(connection));
            assertTrue(e.getMessage().contains("access token expired"), e.getMessage());
            // A fresh token is enough after the failure; no reconnect is made.
            connection.setClientInfo("Auth_AccessToken", s_idp.issueAccessToken());
            // The session outlives the failed call: the connection stays open and takes new statements.
            assertFalse(connection.isClosed());
            assertQueryRuns(connection);
        }
    }

    @Test
    void foreignTokensAreExchangedForWorkspaceTokens() throws Exception
    {
        // Lets tokens from PARTNER be exchanged on s_idp for the client federated-app; this
        // persists for the rest of the class.
        s_idp.trustIssuer(PARTNER, "federated-app");
        try (IdentityProviderStandIn partner = new IdentityProviderStandIn())
        {
            partner.setIssuer(PARTNER);
            String foreign = partner.issueAccessToken();
            // Identity_Federation_Client_Id names the client for the exchange, and
            // OAuth2TokenEndPoint is where the exchange is posted.
            try (Connection connection = TestConnections.connect(url("Auth_AccessToken=" + foreign
                + ";Identity_Federation_Client_Id=federated-app;OAuth2TokenEndPoint=" + s_idp.getUrl("/token"))))
            {
                // The endpoint accepts only the workspace's tokens.
                assertQueryRuns(connection);
                // The exchanged token as first sent; it is compared below to show that the renewed
                // foreign token led to a new exchange.
                String exchanged = s_endpoint.getLastRequestHeaders().get("Authorization");
                String renewed = partner.issueAccessToken();
                connection.setClientInfo("Auth_AccessToken", renewed);
                assertQueryRuns(connection);
                String sent = s_endpoint.getLastRequestHeaders().get("Authorization");
                // The second header must differ from the first exchanged token, so a new exchange
                // happened. It must also differ from the raw renewed token, so that token was not
                // sent as given.
                assertFalse(sent.equals(exchanged) || sent.equals("Bearer " + renewed), sent);
            }
        }
    }

    @Test
    void aRefusedExchangeFailsTheSignInUnlessTheExchangeIsOptional() throws Exception
    {
        try (IdentityProviderStandIn untrusted = new IdentityProviderStandIn())
        {
            // This issuer is never passed to s_idp.trustIssuer, so s_idp refuses to exchange its
            // tokens.
            untrusted.setIssuer("https://login.untrusted.test/");
            String settings = "Auth_AccessToken=" + untrusted.issueAccessToken() + ";OAuth2TokenEndPoint="
                + s_idp.getUrl("/token");
            // Without EnableMandatoryTokenExchange the refused exchange (invalid_grant) ends the
            // sign-in.
            SQLException refused = assertThrows(SQLException.class, () -> TestConnections.connect(url(settings)));
            assertTrue(refused.getMessage().contains("invalid_grant"), refused.getMessage());

            // Sent as it is, the token is then refused by the endpoint.
            SQLException sent = assertThrows(SQLException.class,
                () -> TestConnections.connect(url(settings + ";EnableMandatoryTokenExchange=0")));
            // The failure has moved from the exchange to the query request, hence the different
            // message.
            assertTrue(sent.getMessage().contains("Invalid access token: unknown"), sent.getMessage());
        }
    }

    @Test
    void clientCredentialsRenewAnExpiredTokenAndNeedTheRightSecretAndACloudHost() throws Exception
    {
        // The secret matches the one registered for app in start().
        try (Connection connection = TestConnections.connect(url(clientCredentials("s3cret"))))
        {
            assertQueryRuns(connection);
            s_idp.expireTokens();
            // After expiry the query still runs, so the driver obtained a new token with the same
            // client credentials instead of failing.
            assertQueryRuns(connection);
        }

        SQLException refused = assertThrows(SQLException.class,
            () -> TestConnections.connect(url(clientCredentials("wrong"))));
        assertTrue(refused.getMessage().contains("invalid_client"), refused.getMessage());

        SQLException notCloud = assertThrows(SQLException.class,
            () -> TestConnections.connect(url(clientCredentials("s3cret")).replace(HOST, "127.0.0.1")));
        assertTrue(notCloud.getMessage().contains("only on AWS, Azure and GCP hosts"), notCloud.getMessage());
    }

    @Test
    void clientCredentialsWithJwtAssertionsSignedByTheKeyFile(@TempDir Path dir) throws Exception
    {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        KeyPair rsaPair = rsa.generateKeyPair();
        // getEncoded on an RSA private key gives PKCS#8 bytes, written as an unencrypted PEM.
        Path rsaKey = Files.writeString(dir.resolve("rsa.pem"), pem("PRIVATE KEY", rsaPair.getPrivate().getEncoded()));
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(256);
        KeyPair ecPair = ec.generateKeyPair();
        // The EC key is written encrypted, so the driver can read it only with
        // Auth_JWT_Key_Passphrase.
        Path ecKey = Files.writeString(dir.resolve("ec.pem"), encryptedPem(ecPair.getPrivate().getEncoded(), "key-pass"));
        // Registers each public key under a key id, so assertions signed with the matching private
        // key are accepted for that client.
        s_idp.addClient("jwt-rsa", "kid-rsa", rsaPair.getPublic());
        s_idp.addClient("jwt-ec", "kid-ec", ecPair.getPublic());

        // Shared base for the connections below; client id, key id, algorithm and key file are
        // appended for each case.
        String jwt = "Auth_Flow=1;UseJWTAssertion=1;OAuth2TokenEndPoint=" + s_idp.getUrl("/token");
        try (Connection connection = TestConnections.connect(url(
            jwt + ";OAuth2ClientId=jwt-rsa;Auth_KID=kid-rsa;Auth_JWT_Alg=RS256;Auth_JWT_Key_File=" + rsaKey)))
        {
            assertQueryRuns(connection);
        }
        // ES256 is ECDSA over the P-256 curve with SHA-256, matching the 256-bit EC key.
        try (Connection connection = TestConnections.connect(url(jwt + ";OAuth2ClientId=jwt-ec;Auth_KID=kid-ec;"
            + "Auth_JWT_Alg=ES256;Auth_JWT_Key_Passphrase=key-pass;Auth_JWT_Key_File=" + ecKey)))
        {
            assertQueryRuns(connection);
        }

        // Valid PEM framing around bytes that are not a key, so reading fails after the file is
        // found, and the error names the setting.
        Path badKey = Files.writeString(dir.resolve("bad.pem"), pem("PRIVATE KEY", "not a key".getBytes()));
        SQLException e = assertThrows(SQLException.class, () -> TestConnections.connect(url(
            jwt + ";OAuth2ClientId=jwt-rsa;Auth_KID=kid-rsa;Auth_JWT_Key_File=" + badKey)));
        assertTrue(e.getMessage().contains("Auth_JWT_Key_File"), e.getMessage());
    }

    @Test
    void browserSignInWithPkceIsCachedAndRefreshed(@TempDir Path home) throws Exception
    {
        String userHome = System.getProperty("user.home");
        // The token cache is created under user.home (its permissions are checked below), so home
        // is redirected to a temporary directory and restored in finally.
        System.setProperty("user.home", home.toString());
        try
        {
            // Auth_Flow=2 with the public client; the cache is on with a passphrase, and the
            // provider's endpoints come from its discovery document.
            String browser = url("Auth_Flow=2;OAuth2ClientId=public-app;OAuth2RedirectUrlPort=0;EnableTokenCache=1;"
                + "TokenCachePassPhrase=cache-pass;OIDCDiscoveryEndpoint=" + s_idp.getUrl("/.well-known/openid-configuration"));
            // The count is read first because the provider is shared and other tests may already
            // have signed in.
            int signIns = s_idp.getAuthorizeCount();
            try (Connection connection = TestConnections.connect(browser))
            {
                assertQueryRuns(connection);
            }
            // Exactly one authorization request came from this first connection.
            assertEquals(signIns + 1, s_idp.getAuthorizeCount());
            // rwx------ is mode 0700, owner only; this check needs a POSIX file system.
            assertEquals(PosixFilePermissions.fromString("rwx------"),
                Files.getPosixFilePermissions(home.resolve(".DatabricksJDBC_oauth_token_cache")), "only the user reads the cache");

            // A new connection takes the tokens from the cache and renews them with the refresh token.
            try (Connection connection = TestConnections.connect(browser))
            {
                assertQueryRuns(connection);
                s_idp.expireTokens();
                assertQueryRuns(connection);
            }
            // The count is unchanged after a second connection and a forced expiry, so neither the
            // cached tokens nor their renewal went through the browser.
            assertEquals(signIns + 1, s_idp.getAuthorizeCount());
        }
        finally
        {
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    void browserWaitOutlastsAShorterLoginTimeoutWhenTheWebServerTimeoutTakesPrecedence() throws Exception
    {
        // LoginTimeout=2 is shorter than the 3000 ms sign-in delay set below, and
        // OAuthWebServerTimeout=30 is longer; the cache is off, so every connect goes through the
        // browser.
        String browser = url("Auth_Flow=2;OAuth2ClientId=public-app;OAuth2RedirectUrlPort=0;EnableTokenCache=0;"
            + "LoginTimeout=2;OAuthWebServerTimeout=30;OIDCDiscoveryEndpoint="
            + s_idp.getUrl("/.well-known/openid-configuration"));
        // Slows every sign-in on the shared provider; reset to 0 in finally so later tests are not
        // delayed.
        s_idp.setSignInDelay(3000);
        try
        {
            // With the precedence setting the 30-second web-server wait applies, so the 3-second
            // sign-in fits.
            try (Connection connection = TestConnections.connect(browser + ";OAuthWebServerTimeoutTakesPrecedence=1"))
            {
                assertQueryRuns(connection);
            }
            // Without it, the 2-second login timeout cuts the 3-second wait short.
            SQLException e = assertThrows(SQLException.class, () -> TestConnections.connect(browser));
            assertTrue(e.getMessage().contains("The login timed out"), e.getMessage());
        }
        finally
        {
            s_idp.setSignInDelay(0);
        }
    }

    @Test
    void azureManagedIdentity() throws Exception
    {
        // Auth_Flow=3 with the token endpoint at the provider's managed-identity path; no client
        // id or secret is given.
        try (Connection connection = TestConnections.connect(url(
            "Auth_Flow=3;OAuth2TokenEndPoint=" + s_idp.getUrl("/metadata/identity/oauth2/token"))))
        {
            assertQueryRuns(connection);
        }
    }

    @Test
    void azureManagedIdentitySendsAManagementTokenForTheWorkspaceResourceId() throws Exception
    {
        String resourceId = "/subscriptions/sub-1/resourceGroups/rg-1/providers/Microsoft.Databricks/workspaces/ws";
        // The shared endpoint now also requires a management token for this resource id, checked
        // by the provider; it is reset to null in finally.
        s_endpoint.setAzureHeaderCheck(resourceId, s_idp::checkManagementToken);
        try (Connection connection = TestConnections.connect(url("Auth_Flow=3;azure_workspace_resource_id="
            + resourceId + ";OAuth2TokenEndPoint=" + s_idp.getUrl("/metadata/identity/oauth2/token"))))
        {
            assertQueryRuns(connection);
            s_idp.expireTokens();
            // The second query passes only if, after expiry, the driver again obtains tokens that
            // both checks accept.
            assertQueryRuns(connection);
        }
        finally
        {
            s_endpoint.setAzureHeaderCheck(null, null);
        }
    }

    private static String pem(String type, byte[] der)
    {
        // The MIME encoder wraps the base64 body at 76 characters with CRLF, between marker lines
        // ended by LF.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type
            + "-----\n";
    }

    /**
     * Encrypts the PKCS#8 bytes with a password-based SHA-1 and triple-DES scheme, a random
     * 16-byte salt and 10000 iterations. The result is wrapped as EncryptedPrivateKeyInfo, so a
     * reader needs only the passphrase.
     */
    private static String encryptedPem(byte[] pkcs8, String passphrase) throws Exception
    {
        String scheme = "PBEWithSHA1AndDESede";
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        Cipher cipher = Cipher.getInstance(scheme);
        cipher.init(Cipher.ENCRYPT_MODE,
            SecretKeyFactory.getInstance(scheme).generateSecret(new PBEKeySpec(passphrase.toCharArray())),
            new PBEParameterSpec(salt, 10000));
        // After init, getParameters() holds the salt and iteration count, which
        // EncryptedPrivateKeyInfo writes into its algorithm identifier.
        return pem("ENCRYPTED PRIVATE KEY",
            new EncryptedPrivateKeyInfo(cipher.getParameters(), cipher.doFinal(pkcs8)).getEncoded());
    }
}
