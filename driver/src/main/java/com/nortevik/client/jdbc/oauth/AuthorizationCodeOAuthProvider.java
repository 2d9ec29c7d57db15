/*
 * Gets OAuth access tokens for a connection, driven from fetchAccessToken, through an optional
 * encrypted file cache, a refresh-token grant and a browser sign-in with PKCE. The first fetch on
 * an instance looks in the cache, and a cached token that is still valid ends the fetch there.
 * Otherwise a refresh grant is tried, possibly with a refresh token that the cache entry supplied,
 * before a browser sign-in through a loopback listener. After either grant the tokens are written
 * back to the cache. Tokens live in m_oAuthSettings, and cache entries are encrypted with AES-GCM
 * under a key derived from the configured passphrase with a new salt for each entry.
 */
package com.nortevik.client.jdbc.oauth;

import com.nortevik.client.hivecommon.BrandingPreferences;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.WebBrowserClient;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc.utils.DSStringFileCache;
import com.nortevik.client.jdbc42.internal.apache.http.NameValuePair;
import com.nortevik.client.jdbc42.internal.apache.http.client.utils.URIBuilder;
import com.nortevik.client.jdbc42.internal.apache.http.message.BasicNameValuePair;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs the user in through the system browser with the OAuth 2.0 authorization code grant (RFC 6749 section 4.1)
 * and PKCE (RFC 7636). The identity provider redirects the browser to a listener on the loopback redirect port.
 * Expired tokens are renewed with the refresh token, and the browser is only opened again when that fails. With
 * EnableTokenCache on, the tokens are kept in a file cache, encrypted with TokenCachePassPhrase.
 */
public class AuthorizationCodeOAuthProvider extends OauthProvider
{
    /**
     * The two PKCE challenge methods that are accepted; any other configured method makes
     * signInWithBrowser fail before a port is opened.
     */
    private static final String CODE_CHALLENGE_METHOD_S256 = "S256";
    private static final String CODE_CHALLENGE_METHOD_PLAIN = "plain";
    private static final String CLIENT_ID = "client_id";
    /**
     * The redirect URI is this text plus the port actually bound, and the same string is sent to
     * both the authorization and the token endpoint.
     */
    private static final String REDIRECT_HOST = "http://localhost:";
    /**
     * Joins the parts of the cache identity before hashing, and is also handed to the file cache
     * as its delimiter.
     */
    private static final char CACHE_DELIMITER = ',';
    /**
     * A dot-prefixed file in the user's home directory, shared by all connections that enable the
     * cache; entries are told apart by getCacheKey.
     */
    private static final String CACHE_FILE_NAME = "." + BrandingPreferences.defaultDriverName + "_oauth_token_cache";
    private static final String CACHE_CIPHER = "AES/GCM/NoPadding";
    private static final String CACHE_KEY_DERIVATION = "PBKDF2WithHmacSHA256";
    /**
     * Changing the cipher, the iteration count or the lengths makes existing entries fail to
     * decrypt; readTokenCache treats them as misses, and the user signs in again.
     */
    private static final int CACHE_KEY_ITERATIONS = 65536;
    /**
     * A stored entry is the salt (16 bytes), then the IV (12 bytes), then the ciphertext with the
     * 128-bit GCM tag appended, so it decodes to at least 28 + 16 bytes.
     */
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    /**
     * One generator serves the PKCE verifier, the state, the salts and the IVs.
     */
    private static final SecureRandom s_random = new SecureRandom();

    /**
     * Null when EnableTokenCache is off; both cache methods check this first and then do nothing.
     */
    private final DSStringFileCache m_tokenCache;

    /**
     * Set before the cache is read, so the cache is read at most once per instance even when the
     * read fails; later fetches go straight to refresh or sign-in.
     */
    private boolean m_isCacheRead;

    public AuthorizationCodeOAuthProvider(HiveJDBCSettings settings, ILogger logger) throws ErrorException
    {
        super(settings, logger);
        m_tokenCache = settings.m_enableTokenCache
            ? new DSStringFileCache(
                logger,
                new File(System.getProperty("user.home"), CACHE_FILE_NAME).getPath(),
                true,
                false,
                CACHE_DELIMITER)
            : null;
    }

    /**
     * A cache hit returns without writing the cache. When the refresh fails the browser sign-in
     * runs, and an ErrorException from it propagates and skips the cache write.
     */
    @Override
    protected void fetchAccessToken() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        if (!m_isCacheRead)
        {
            m_isCacheRead = true;
            if (readTokenCache())
            {
                return;
            }
        }
        if (!refreshAccessToken())
        {
            signInWithBrowser();
        }
        writeTokenCache();
    }

    /**
     * Gets a new access token with the refresh token, if there is one.
     *
     * @return true if a new token was got.
     */
    private boolean refreshAccessToken() throws ErrorException
    {
        // With no refresh token, or an empty one, the caller goes on to the browser sign-in.
        String refreshToken = m_oAuthSettings.m_refreshToken;
        if (null == refreshToken || refreshToken.isEmpty())
        {
            return false;
        }
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("grant_type", "refresh_token"));
        form.add(new BasicNameValuePair("refresh_token", refreshToken));
        addClientCredentials(form);
        try
        {
            // Any ErrorException from the post or from setTokens counts as a refusal.
            setTokens(postForm(getEndpoint("token_endpoint", m_oAuthSettings.m_Oauth2TokenEndpoint), form, null));
            return true;
        }
        catch (ErrorException e)
        {
            LogUtilities.logWarning("The refresh token was refused, signing in again: " + e.getMessage(), m_logger);
            // Cleared so that writeTokenCache does not store the refused token unless the browser
            // sign-in that follows sets a new one.
            m_oAuthSettings.m_refreshToken = null;
            return false;
        }
    }

    /**
     * Opens the browser at the authorization endpoint, waits for the code on the redirect port and trades it for
     * the tokens.
     */
    private void signInWithBrowser() throws ErrorException
    {
        // The verifier is 32 random bytes and the state 16, each encoded with base64Url; the state
        // ties the redirect to this request and is checked in waitForCode.
        String verifier = randomString(32);
        String state = randomString(16);
        String method = m_oAuthSettings.m_OAuth2CodeChallengeMethod;
        String challenge;
        // For S256 the challenge is base64Url of the SHA-256 of the verifier's ASCII bytes, and
        // plain sends the verifier itself. A null method also reaches the error branch, because
        // both equals calls return false.
        if (CODE_CHALLENGE_METHOD_S256.equals(method))
        {
            challenge = base64Url(sha256(verifier.getBytes(StandardCharsets.US_ASCII)));
        }
        else if (CODE_CHALLENGE_METHOD_PLAIN.equals(method))
        {
            challenge = verifier;
        }
        else
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.OAUTH_FAILED_CODE_CHALLENGE.name(), "Unsupported code challenge method " + method);
        }

        String code;
        String redirectUri;
        // The listener is opened before the browser so that the port is known for redirect_uri.
        // Try-with-resources closes it once the code arrives or on failure, before the token
        // request is sent.
        try (ServerSocket server = openRedirectListener())
        {
            redirectUri = REDIRECT_HOST + server.getLocalPort();
            URI authorizeUri = new URIBuilder(getServerURI(
                    getEndpoint("authorization_endpoint", m_oAuthSettings.m_Oauth2AuthorizeEndpoint)))
                .addParameter("response_type", "code")
                .addParameter(CLIENT_ID, m_oAuthSettings.m_authClientID)
                .addParameter("redirect_uri", redirectUri)
                .addParameter("scope", m_oAuthSettings.m_authScope)
                .addParameter("state", state)
                .addParameter("code_challenge", challenge)
                .addParameter("code_challenge_method", method)
                .build();
            WebBrowserClient.openUrl(authorizeUri.toString(), m_logger);
            code = waitForCode(server, state);
        }
        catch (IOException | URISyntaxException e)
        {
            // Listener and browser I/O failures, and a malformed authorization endpoint, all
            // become a token fetch error.
            throw createTokenFetchError(e.getMessage(), e);
        }

        List<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("grant_type", "authorization_code"));
        form.add(new BasicNameValuePair("code", code));
        // redirect_uri must equal the value sent to the authorization endpoint, and code_verifier
        // lets the server check it against the earlier challenge.
        form.add(new BasicNameValuePair("redirect_uri", redirectUri));
        form.add(new BasicNameValuePair("code_verifier", verifier));
        addClientCredentials(form);
        setTokens(postForm(getEndpoint("token_endpoint", m_oAuthSettings.m_Oauth2TokenEndpoint), form, null));
    }

    /**
     * Listens on the loopback address at the first redirect port that is free.
     */
    private ServerSocket openRedirectListener() throws ErrorException
    {
        // With an empty port list the loop never runs, and this BindException becomes the cause of
        // the bind error.
        IOException failure = new BindException("No redirect port is set");
        // Ports are tried in list order and the first one that binds wins; each failure is logged
        // and kept, so the final error carries the last one.
        for (int port : m_settings.m_oAuthRedirectPorts)
        {
            try
            {
                // With emulation on, every port fails this way, which drives the method into its
                // bind error.
                if (m_oAuthSettings.m_OAuthEmulatePortException)
                {
                    throw new BindException("Emulated port exception");
                }
                // A backlog of 1 on the loopback address allows a single pending connection, and
                // only from this machine.
                return new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
            }
            catch (IOException e)
            {
                LogUtilities.logWarning("Cannot listen on redirect port " + port + ": " + e.getMessage(), m_logger);
                failure = e;
            }
        }
        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
            HiveJDBCMessageKey.SSO_SERVER_PORT_BIND_ERR_WITH_PORT_SET.name(),
            m_settings.m_oAuthRedirectPorts.toString(),
            failure);
    }

    /**
     * Waits for the browser to bring the identity provider's redirect to the listener and takes the code from it.
     *
     * @param server the listener.
     * @param state  the state sent to the authorization endpoint.
     * @return the authorization code.
     */
    private String waitForCode(ServerSocket server, String state) throws IOException, ErrorException
    {
        // Both timeouts are set in seconds; the 1000L factor keeps the web server product in long
        // arithmetic, so 120 seconds gives 120000 ms.
        Map<String, String> params = WebBrowserClient.awaitSignInResult(
            server,
            m_oAuthSettings.m_OAuthWebServerTimeout * 1000L,
            m_oAuthSettings.m_OAuthBrowserSocketTimeout * 1000,
            "code",
            m_settings.m_ssoSettings.m_browserCloseWaitTime,
            m_logger);
        // A null result is treated as the web server timeout running out.
        if (null == params)
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.OAUTH_2_BROWSER_TIMEOUT.name(),
                String.valueOf(m_oAuthSettings.m_OAuthWebServerTimeout));
        }
        String code = params.get("code");
        // Without a code, the provider's error and optional description are reported, as in
        // "access_denied: denied by user"; when error is absent too, "null" appears in its place.
        if (null == code)
        {
            String description = params.get("error_description");
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.SSO_BROWSER_AUTH_FAILED_WITH_MSG.name(),
                params.get("error") + ((null == description) ? "" : ": " + description));
        }
        // The state is checked after the code, and a missing state also fails, because
        // equals(null) is false.
        if (!state.equals(params.get("state")))
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.SSO_INVALID_URL_RECEIVED.name(), "state does not match");
        }
        return code;
    }

    /**
     * Adds the client id, and the client secret if one is set, to a token request.
     */
    private void addClientCredentials(List<NameValuePair> form)
    {
        // The client id is always added, and the secret only when it is non-empty.
        form.add(new BasicNameValuePair(CLIENT_ID, m_oAuthSettings.m_authClientID));
        if (null != m_oAuthSettings.m_authClientSecret && !m_oAuthSettings.m_authClientSecret.isEmpty())
        {
            form.add(new BasicNameValuePair("client_secret", m_oAuthSettings.m_authClientSecret));
        }
    }

    /**
     * Takes the tokens from the token cache, if it is on.
     *
     * @return true if the cached access token is still valid.
     */
    private boolean readTokenCache() throws ErrorException
    {
        if (null == m_tokenCache)
        {
            return false;
        }
        // Entries are looked up by the hashed identity, so a change of host, client, scope or
        // endpoint is a miss.
        String key = getCacheKey();
        String value = m_tokenCache.getValue(key);
        if (null == value)
        {
            return false;
        }
        String[] tokens;
        try
        {
            // The plaintext is the access token, then a space and the refresh token when there is
            // one. A wrong passphrase fails with a GeneralSecurityException, and bad Base64 or a
            // too-short value throws a RuntimeException; both count as a miss.
            tokens = decrypt(value).split(" ");
        }
        catch (GeneralSecurityException | RuntimeException e)
        {
            LogUtilities.logWarning("The token cache entry cannot be decrypted: " + e.getMessage(), m_logger);
            return false;
        }
        if (1 < tokens.length)
        {
            // The refresh token is taken before the expiry check, so an expired access token still
            // leaves fetchAccessToken a refresh token to try.
            m_oAuthSettings.m_refreshToken = tokens[1];
        }
        // Expiry is judged with the negated m_tokenExpiryBuffer; an expired token returns false
        // and leaves m_accessToken unchanged.
        if (OAuthUtil.isAccessTokenExpired(tokens[0], -m_oAuthSettings.m_tokenExpiryBuffer))
        {
            return false;
        }
        m_oAuthSettings.m_accessToken = tokens[0];
        // The expiry comes from the file cache's record for the key, which writeTokenCache stored
        // from m_expiryTime.
        m_oAuthSettings.m_expiryTime = m_tokenCache.getExpiry(key);
        return true;
    }

    /**
     * Puts the tokens in the token cache, if it is on.
     */
    private void writeTokenCache() throws ErrorException
    {
        if (null == m_tokenCache)
        {
            return;
        }
        // This layout must match the split in readTokenCache: the access token, a space, then the
        // refresh token.
        String tokens = m_oAuthSettings.m_accessToken;
        if (null != m_oAuthSettings.m_refreshToken)
        {
            tokens += " " + m_oAuthSettings.m_refreshToken;
        }
        try
        {
            // Each write uses a new salt and IV, so writing the same tokens twice gives different
            // stored text; an encryption failure is only logged, and the fetched token is still
            // used.
            m_tokenCache.setValue(getCacheKey(), encrypt(tokens), m_oAuthSettings.m_expiryTime);
        }
        catch (GeneralSecurityException e)
        {
            LogUtilities.logWarning("The tokens cannot be cached: " + e.getMessage(), m_logger);
        }
    }

    /**
     * The cache key: a hash of the host, the client, the scope and the identity provider's endpoints.
     */
    private String getCacheKey()
    {
        // Null fields are joined as "null"; the file holds only the hash, not these strings.
        String identity = m_settings.m_host + CACHE_DELIMITER + m_oAuthSettings.m_authClientID + CACHE_DELIMITER
            + m_oAuthSettings.m_authScope + CACHE_DELIMITER + m_oAuthSettings.m_Oauth2TokenEndpoint + CACHE_DELIMITER
            + m_oAuthSettings.m_OIDCDiscoveryEndpoint;
        return base64Url(sha256(identity.getBytes(StandardCharsets.UTF_8)));
    }

    private String encrypt(String plain) throws GeneralSecurityException
    {
        // A new random salt and IV on each call: GCM must not reuse an IV under one key, and the
        // new salt also yields a new key.
        byte[] salt = randomBytes(SALT_LENGTH);
        byte[] iv = randomBytes(IV_LENGTH);
        Cipher cipher = Cipher.getInstance(CACHE_CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(salt), new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return base64Url(ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + encrypted.length)
            .put(salt).put(iv).put(encrypted).array());
    }

    private String decrypt(String value) throws GeneralSecurityException
    {
        // Reverses encrypt: the ciphertext length is the decoded length minus 28, and fewer than
        // 28 bytes makes it negative, which throws NegativeArraySizeException.
        ByteBuffer data = ByteBuffer.wrap(Base64.getUrlDecoder().decode(value));
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        byte[] encrypted = new byte[data.remaining() - SALT_LENGTH - IV_LENGTH];
        data.get(salt).get(iv).get(encrypted);
        Cipher cipher = Cipher.getInstance(CACHE_CIPHER);
        // doFinal checks the tag, so a wrong passphrase or an altered entry throws
        // AEADBadTagException instead of returning garbage.
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(salt), new GCMParameterSpec(TAG_BITS, iv));
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }

    private SecretKeySpec deriveKey(byte[] salt) throws GeneralSecurityException
    {
        // PBKDF2 with HMAC-SHA256 over the passphrase and salt, for CACHE_KEY_ITERATIONS rounds,
        // gives a 256-bit AES key; each entry pays this cost on both write and read.
        PBEKeySpec spec = new PBEKeySpec(m_settings.m_tokenCachePassphrase.toCharArray(), salt, CACHE_KEY_ITERATIONS, 256);
        byte[] key = SecretKeyFactory.getInstance(CACHE_KEY_DERIVATION).generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    private static byte[] sha256(byte[] data)
    {
        try
        {
            // Every Java platform must support SHA-256, so the checked exception is only rethrown
            // as an unchecked one.
            return MessageDigest.getInstance("SHA-256").digest(data);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] randomBytes(int length)
    {
        byte[] bytes = new byte[length];
        s_random.nextBytes(bytes);
        return bytes;
    }

    /**
     * Draws length random bytes and encodes them with base64Url, so length counts bytes, not
     * characters.
     */
    private static String randomString(int length)
    {
        return base64Url(randomBytes(length));
    }
}
