package com.nortevik.client.jdbc.common;

/**
 * OAuth 2.0 settings of a connection, read from the connection properties.
 */
public class OAuthSettings {

    /**
     * The cloud whose identity provider issues the tokens.
     */
    public enum OAuthSource {
        AZURE,
        AWS
    }

    /** The flow ("Auth_Flow"); null until read. */
    public OAuthFlow m_authFlow;

    public OAuthSource m_authSource;

    public String m_accessToken;

    public String m_refreshToken;

    public boolean m_maskClientInfoAccessToken = true;

    public String m_authClientID;

    public String m_authClientSecret;

    public String m_authScope;

    /** SSL settings for the identity provider's endpoints. */
    public SSLSettings m_tokenEndpointSSLSettings;

    public String m_Oauth2AuthorizeEndpoint;

    public String m_Oauth2TokenEndpoint;

    public boolean m_EnableOIDCDiscovery;

    public String m_OIDCDiscoveryEndpoint;

    public String m_OAuth2CodeChallengeMethod;

    /** Seconds the browser flow waits for the redirect. */
    public int m_OAuthWebServerTimeout;

    public boolean m_OAuthWebServerTimeoutTakesPrecedence;

    /** Seconds a read from the browser's redirect socket may take. */
    public int m_OAuthBrowserSocketTimeout;

    public String m_azureResourceId;

    public boolean m_enableMandatoryTokenExchange;

    public String m_IdentityFederationClientId;

    public boolean m_OAuthUseJWTAssertion;

    public String m_OAuth2KeyID;

    public String m_OAuth2KeyFilePath;

    public String m_OAuthJWTAssertionAlgorithm;

    public String m_OAuth2KeyPassphrase;

    /** Seconds before the token's expiry at which it counts as expired. */
    public int m_tokenExpiryBuffer;

    /** When the current access token expires, in epoch milliseconds. */
    public long m_expiryTime;

    public boolean m_Oauth2ConfigValueTest;

    public boolean m_OAuthEmulatePortException;
}
