// Stands in for an OAuth 2.0 / SAML identity provider (a plain sign-in stand-in, not part of the product).
package com.nortevik.stubs;

import com.nortevik.client.jdbc42.internal.fasterxml.jackson.databind.JsonNode;
import com.nortevik.client.jdbc42.internal.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for an OAuth 2.0 identity provider: a plain sign-in stand-in, not a product. It serves on a free
 * loopback port:
 * <ul>
 * <li>{@code POST /token}: the client credentials grant, the client authenticating with its secret (HTTP Basic or
 * form) or with an RFC 7523 JWT assertion checked against the client's public key; the authorization code grant
 * with the PKCE code verifier checked (RFC 7636); the refresh token grant; the RFC 8693 token exchange of a JWT
 * from a foreign issuer it trusts ({@link #trustIssuer(String, String)}).</li>
 * <li>{@code GET /authorize}: signs the user in (at once, or after {@link #setSignInDelay(long)}) and redirects (302) to the loopback redirect_uri with the
 * code and the state.</li>
 * <li>{@code GET /metadata/identity/oauth2/token}: the token endpoint of the Azure instance metadata service (managed
 * identity), answering only requests with "Metadata: true"; for the Azure management resource it issues
 * management tokens, which {@link #checkManagementToken(String)} accepts and {@link #checkToken(String)} does
 * not.</li>
 * <li>{@code GET /.well-known/openid-configuration}: the OIDC discovery document.</li>
 * <li>{@code GET /saml}: a SAML 2.0 sign-in page without the SAML messages: signs the user in at once and
 * redirects (302) to the driver's loopback "port" with "status=true" and an access token in "token"; or, after
 * {@link #setSamlTokenDelivery(boolean) setSamlTokenDelivery(false)}, answers 200 and delivers nothing.</li>
 * </ul>
 * Access tokens are JWT-shaped with an "exp" claim (and "iss" after {@link #setIssuer(String)}) and live for an
 * hour; {@link #expireTokens()} expires all tokens issued so far. {@link #checkToken(String)} tells an endpoint whether a bearer token is valid.
 */
public class IdentityProviderStandIn implements AutoCloseable
{
    private static final String ASSERTION_TYPE = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final long TOKEN_LIFETIME_SECONDS = 3600;
    private static final String TOKEN_EXCHANGE = "urn:ietf:params:oauth:grant-type:token-exchange";
    private static final String JWT_TOKEN_TYPE = "urn:ietf:params:oauth:token-type:jwt";
    private static final String MANAGEMENT_RESOURCE = "https://management.core.windows.net/";

    private final HttpServer m_server;
    /** Client id to secret; null secret for a public client. */
    private final Map<String, String> m_secrets = new ConcurrentHashMap<>();
    /** Client id to the public key its JWT assertions are signed with, and the key id. */
    private final Map<String, PublicKey> m_keys = new ConcurrentHashMap<>();
    private final Map<String, String> m_keyIds = new ConcurrentHashMap<>();
    /** Access token to its expiry time in milliseconds. */
    private final Map<String, Long> m_tokens = new ConcurrentHashMap<>();
    /** Azure management token to its expiry time in milliseconds. */
    private final Map<String, Long> m_managementTokens = new ConcurrentHashMap<>();
    /** Trusted foreign issuer to the client id its exchanges must give ("" for none). */
    private final Map<String, String> m_trustedIssuers = new ConcurrentHashMap<>();
    private volatile String m_issuer;
    private volatile long m_signInDelayMillis;
    /** Refresh token to client id. */
    private final Map<String, String> m_refreshTokens = new ConcurrentHashMap<>();
    /** Authorization code to {client id, redirect uri, code challenge, challenge method}. */
    private final Map<String, String[]> m_codes = new ConcurrentHashMap<>();
    private final Set<String> m_usedJtis = ConcurrentHashMap.newKeySet();
    private final AtomicInteger m_authorizeCount = new AtomicInteger();
    private volatile boolean m_samlTokenDelivery = true;

    public IdentityProviderStandIn() throws IOException
    {
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        m_server.createContext("/token", ex -> handle(ex, this::token));
        m_server.createContext("/authorize", ex -> handle(ex, this::authorize));
        m_server.createContext("/metadata/identity/oauth2/token", ex -> handle(ex, this::managedIdentity));
        m_server.createContext("/.well-known/openid-configuration", ex -> handle(ex, this::discovery));
        m_server.createContext("/saml", ex -> handle(ex, this::samlSignIn));
        m_server.start();
    }

    /** @return the URL of a path on this stand-in, e.g. getUrl("/token"). */
    public String getUrl(String path)
    {
        return "http://127.0.0.1:" + m_server.getAddress().getPort() + path;
    }

    /** Registers a client with its secret, or a public client when the secret is null. */
    public void addClient(String clientId, String secret)
    {
        m_secrets.put(clientId, null == secret ? "" : secret);
    }

    /** Registers a client that authenticates with JWT assertions signed by the key matching this public key. */
    public void addClient(String clientId, String keyId, PublicKey key)
    {
        m_keys.put(clientId, key);
        m_keyIds.put(clientId, keyId);
    }

    /** Sets whether the SAML sign-in page delivers the token to the driver's port. */
    public void setSamlTokenDelivery(boolean deliver)
    {
        m_samlTokenDelivery = deliver;
    }

    /** Expires every access token issued so far. */
    public void expireTokens()
    {
        m_tokens.replaceAll((token, expiry) -> 0L);
        m_managementTokens.replaceAll((token, expiry) -> 0L);
    }

    /** Sets the "iss" claim of the tokens issued from now on (none by default). */
    public void setIssuer(String issuer)
    {
        m_issuer = issuer;
    }

    /**
     * Trusts JWTs of a foreign issuer for the token exchange, when the exchange gives this client id (null for
     * none).
     */
    public void trustIssuer(String issuer, String clientId)
    {
        m_trustedIssuers.put(issuer, null == clientId ? "" : clientId);
    }

    /** Sets how long the authorize endpoint takes before it redirects, as a user taking time to sign in. */
    public void setSignInDelay(long millis)
    {
        m_signInDelayMillis = millis;
    }

    /** @return how often the authorize endpoint was visited (i.e. how often the user signed in). */
    public int getAuthorizeCount()
    {
        return m_authorizeCount.get();
    }

    /**
     * Checks a bearer token.
     *
     * @return null when the token is valid, "expired" when it has expired, "unknown" otherwise.
     */
    public String checkToken(String token)
    {
        return check(m_tokens, token);
    }

    /** Checks an Azure management token, as {@link #checkToken(String)} checks an access token. */
    public String checkManagementToken(String token)
    {
        return check(m_managementTokens, token);
    }

    private static String check(Map<String, Long> tokens, String token)
    {
        Long expiry = (null == token) ? null : tokens.get(token);
        if (null == expiry)
        {
            return "unknown";
        }
        return System.currentTimeMillis() < expiry ? null : "expired";
    }

    @Override
    public void close()
    {
        m_server.stop(0);
    }

    private interface Handler
    {
        Answer handle(HttpExchange exchange, Map<String, String> params) throws Exception;
    }

    private static final class Answer
    {
        final int m_status;
        final String m_body;
        final String m_location;

        Answer(int status, String body, String location)
        {
            m_status = status;
            m_body = body;
            m_location = location;
        }
    }

    private static Answer json(int status, String body)
    {
        return new Answer(status, body, null);
    }

    private static Answer error(int status, String error, String description)
    {
        return json(status, "{\"error\":\"" + error + "\",\"error_description\":\"" + description + "\"}");
    }

    private void handle(HttpExchange exchange, Handler handler) throws IOException
    {
        Answer answer;
        try
        {
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = parseForm(null == query ? "" : query);
            if ("POST".equals(exchange.getRequestMethod()))
            {
                params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            answer = handler.handle(exchange, params);
        }
        catch (Exception e)
        {
            answer = error(400, "invalid_request", String.valueOf(e.getMessage()).replace('"', '\''));
        }
        if (null != answer.m_location)
        {
            exchange.getResponseHeaders().set("Location", answer.m_location);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        byte[] body = answer.m_body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer.m_status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String form)
    {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&"))
        {
            if (!pair.isEmpty())
            {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private Answer token(HttpExchange exchange, Map<String, String> params) throws Exception
    {
        if (!"POST".equals(exchange.getRequestMethod()))
        {
            return error(405, "invalid_request", "POST only");
        }
        String grant = String.valueOf(params.get("grant_type"));
        switch (grant)
        {
            case "client_credentials":
            {
                String clientId = authenticate(exchange, params);
                if (null == clientId || "".equals(m_secrets.get(clientId)))
                {
                    return error(401, "invalid_client", "client authentication failed");
                }
                return json(200, tokenJson(issueAccessToken(), null));
            }
            case "authorization_code":
            {
                String[] grantData = m_codes.remove(String.valueOf(params.get("code")));
                if (null == grantData || !grantData[0].equals(params.get("client_id"))
                    || !grantData[1].equals(params.get("redirect_uri")))
                {
                    return error(400, "invalid_grant", "unknown code or wrong client or redirect_uri");
                }
                if (!"".equals(m_secrets.get(grantData[0])) && null == authenticate(exchange, params))
                {
                    return error(401, "invalid_client", "client authentication failed");
                }
                String verifier = String.valueOf(params.get("code_verifier"));
                String expected = "S256".equals(grantData[3])
                    ? Base64.getUrlEncoder().withoutPadding().encodeToString(
                        MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)))
                    : verifier;
                if (!expected.equals(grantData[2]))
                {
                    return error(400, "invalid_grant", "code_verifier does not match the code_challenge");
                }
                return issueWithRefresh(grantData[0]);
            }
            case "refresh_token":
            {
                String clientId = m_refreshTokens.get(String.valueOf(params.get("refresh_token")));
                if (null == clientId || !clientId.equals(params.get("client_id")))
                {
                    return error(400, "invalid_grant", "unknown refresh token");
                }
                return issueWithRefresh(clientId);
            }
            case TOKEN_EXCHANGE:
                return exchange(params);
            default:
                return error(400, "unsupported_grant_type", grant);
        }
    }

    /**
     * The token exchange (RFC 8693): a JWT of a trusted foreign issuer that has not expired, exchanged with the
     * client id trusted for that issuer and the scope "sql", for an access token of this identity provider.
     */
    private Answer exchange(Map<String, String> params) throws Exception
    {
        String[] parts = String.valueOf(params.get("subject_token")).split("\\.");
        JsonNode claims = (2 > parts.length) ? MAPPER.createObjectNode()
            : MAPPER.readTree(Base64.getUrlDecoder().decode(parts[1]));
        String clientId = m_trustedIssuers.get(claims.path("iss").asText());
        if (!JWT_TOKEN_TYPE.equals(params.get("subject_token_type")) || !"sql".equals(params.get("scope"))
            || null == clientId || !clientId.equals(params.getOrDefault("client_id", ""))
            || claims.path("exp").asLong() <= System.currentTimeMillis() / 1000)
        {
            return error(400, "invalid_grant", "subject token of an untrusted issuer or client, or expired");
        }
        return json(200, "{\"access_token\":\"" + issueAccessToken() + "\",\"issued_token_type\":"
            + "\"urn:ietf:params:oauth:token-type:access_token\",\"token_type\":\"Bearer\",\"expires_in\":"
            + TOKEN_LIFETIME_SECONDS + "}");
    }

    /**
     * Authenticates the client of a token request.
     *
     * @return the client id, or null if the client is not authenticated.
     */
    private String authenticate(HttpExchange exchange, Map<String, String> params) throws Exception
    {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (null != authorization && authorization.startsWith("Basic "))
        {
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
            int colon = credentials.indexOf(':');
            String id = URLDecoder.decode(credentials.substring(0, Math.max(colon, 0)), StandardCharsets.UTF_8);
            String secret = URLDecoder.decode(credentials.substring(colon + 1), StandardCharsets.UTF_8);
            return checkSecret(id, secret);
        }
        if (ASSERTION_TYPE.equals(params.get("client_assertion_type")))
        {
            return checkAssertion(String.valueOf(params.get("client_assertion")), params.get("client_id"));
        }
        return checkSecret(params.get("client_id"), params.get("client_secret"));
    }

    private String checkSecret(String clientId, String secret)
    {
        String expected = (null == clientId) ? null : m_secrets.get(clientId);
        return (null != expected && !expected.isEmpty() && expected.equals(secret)) ? clientId : null;
    }

    /**
     * Checks an RFC 7523 client assertion: the signature with the client's key, issuer and subject, audience (this
     * token endpoint), expiry and that its id has not been used before.
     */
    private String checkAssertion(String assertion, String clientId) throws Exception
    {
        String[] parts = assertion.split("\\.");
        if (3 != parts.length)
        {
            return null;
        }
        Base64.Decoder decoder = Base64.getUrlDecoder();
        JsonNode header = MAPPER.readTree(decoder.decode(parts[0]));
        JsonNode claims = MAPPER.readTree(decoder.decode(parts[1]));
        String issuer = claims.path("iss").asText();
        PublicKey key = m_keys.get(issuer);
        if (null == key || !issuer.equals(claims.path("sub").asText()) || (null != clientId && !clientId.equals(issuer))
            || !m_keyIds.get(issuer).equals(header.path("kid").asText())
            || !getUrl("/token").equals(claims.path("aud").asText())
            || claims.path("exp").asLong() <= System.currentTimeMillis() / 1000
            || !m_usedJtis.add(claims.path("jti").asText()))
        {
            return null;
        }
        String alg = header.path("alg").asText();
        String hash = alg.substring(2);
        Signature signature = Signature.getInstance(
            alg.startsWith("ES") ? "SHA" + hash + "withECDSAinP1363Format" : "SHA" + hash + "withRSA");
        signature.initVerify(key);
        signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        return signature.verify(decoder.decode(parts[2])) ? issuer : null;
    }

    private Answer authorize(HttpExchange exchange, Map<String, String> params) throws Exception
    {
        Thread.sleep(m_signInDelayMillis);
        String clientId = params.get("client_id");
        String redirectUri = String.valueOf(params.get("redirect_uri"));
        String challenge = params.get("code_challenge");
        String method = params.getOrDefault("code_challenge_method", "plain");
        if (!"code".equals(params.get("response_type")) || null == clientId || !m_secrets.containsKey(clientId)
            || !(redirectUri.startsWith("http://localhost:") || redirectUri.startsWith("http://127.0.0.1:"))
            || null == challenge || !("S256".equals(method) || "plain".equals(method)))
        {
            return error(400, "invalid_request", "bad authorization request");
        }
        m_authorizeCount.incrementAndGet();
        String code = UUID.randomUUID().toString();
        m_codes.put(code, new String[] {clientId, redirectUri, challenge, method});
        String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code + "&state="
            + URLEncoder.encode(String.valueOf(params.get("state")), StandardCharsets.UTF_8);
        return new Answer(302, "", location);
    }

    private Answer samlSignIn(HttpExchange exchange, Map<String, String> params)
    {
        int port = Integer.parseInt(String.valueOf(params.get("port")));
        return m_samlTokenDelivery
            ? new Answer(302, "", "http://127.0.0.1:" + port + "/?status=true&token=" + issueAccessToken())
            : json(200, "{}");
    }

    private Answer managedIdentity(HttpExchange exchange, Map<String, String> params)
    {
        if (!"true".equals(exchange.getRequestHeaders().getFirst("Metadata")) || null == params.get("resource"))
        {
            return error(400, "invalid_request", "Metadata header or resource missing");
        }
        Map<String, Long> tokens = MANAGEMENT_RESOURCE.equals(params.get("resource")) ? m_managementTokens : m_tokens;
        String token = issueToken(tokens);
        return json(200, "{\"access_token\":\"" + token + "\",\"refresh_token\":\"\",\"expires_in\":\""
            + TOKEN_LIFETIME_SECONDS + "\",\"expires_on\":\"" + (tokens.get(token) / 1000) + "\",\"resource\":\""
            + params.get("resource") + "\",\"token_type\":\"Bearer\"}");
    }

    private Answer discovery(HttpExchange exchange, Map<String, String> params)
    {
        return json(200, "{\"issuer\":\"" + getUrl("") + "\",\"authorization_endpoint\":\"" + getUrl("/authorize")
            + "\",\"token_endpoint\":\"" + getUrl("/token") + "\"}");
    }

    private Answer issueWithRefresh(String clientId)
    {
        String refreshToken = UUID.randomUUID().toString();
        m_refreshTokens.put(refreshToken, clientId);
        return json(200, tokenJson(issueAccessToken(), refreshToken));
    }

    private String tokenJson(String accessToken, String refreshToken)
    {
        return "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"Bearer\",\"expires_in\":"
            + TOKEN_LIFETIME_SECONDS + (null == refreshToken ? "" : ",\"refresh_token\":\"" + refreshToken + "\"")
            + "}";
    }

    /** @return a new valid access token, JWT-shaped with an "exp" claim, as a client would get from this stand-in. */
    public String issueAccessToken()
    {
        return issueToken(m_tokens);
    }

    private String issueToken(Map<String, Long> tokens)
    {
        long expiry = System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000;
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String token = encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
            + "." + encoder.encodeToString(("{\"exp\":" + expiry / 1000 + ",\"jti\":\"" + UUID.randomUUID() + "\""
                + (null == m_issuer ? "" : ",\"iss\":\"" + m_issuer + "\"") + "}")
                .getBytes(StandardCharsets.UTF_8))
            + "." + encoder.encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        tokens.put(token, expiry);
        return token;
    }
}
