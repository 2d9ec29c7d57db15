package com.nortevik.client.jdbc.common;

import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;

/**
 * SSL transport configuration handed to the SSL context and the trust manager.
 */
public class SSLTransportParameters {

    /**
     * Passed to SSLContext.getInstance. Which TLS versions are enabled is left to the provider's
     * defaults for that name.
     */
    private static final String PROTOCOL = "TLS";

    /** Whether a key store for the client's own certificate is configured. */
    public boolean isKeyStoreSet = false;

    private String m_keyStore;
    private String m_keyStorePwd;
    private String m_trustStore;
    private String m_trustStorePwd;
    private boolean m_allowSelfSigned;
    private boolean m_certNamesMismatch;
    private boolean m_hostNameInSAN;

    /**
     * Sets the store (path and password) holding the client's own certificate and key.
     */
    public void setKeyStore(String path, String password) {
        m_keyStore = path;
        m_keyStorePwd = password;
        isKeyStoreSet = true;
    }

    /**
     * Sets the store (path and password) holding the certificates to trust.
     */
    public void setTrustStore(String path, String password) {
        m_trustStore = path;
        // There is no flag for the trust store: a null path means none is set.
        m_trustStorePwd = password;
    }

    /**
     * Client authentication is required by a server, not by a client: there is nothing to apply here.
     */
    public void requireClientAuth(boolean require) {
    }

    public void allowSelfSigned(boolean allow) {
        m_allowSelfSigned = allow;
    }

    public void certNamesMismatch(boolean allow) {
        m_certNamesMismatch = allow;
    }

    public void hostNameInSAN(boolean inSAN) {
        m_hostNameInSAN = inSAN;
    }

    public String getProtocol() {
        return PROTOCOL;
    }

    public String getKeyManagerType() {
        // Uses the JVM's default key manager algorithm.
        return KeyManagerFactory.getDefaultAlgorithm();
    }

    public String getKeyStoreType() {
        // Uses the JVM's default key store type, so the key store file must be of that type.
        return KeyStore.getDefaultType();
    }

    public String getKeyStore() {
        return m_keyStore;
    }

    public String getKeyPass() {
        return m_keyStorePwd;
    }

    public String getTrustStore() {
        return m_trustStore;
    }

    public String getTrustStorePwd() {
        return m_trustStorePwd;
    }

    public boolean isSelfSignedAllowed() {
        return m_allowSelfSigned;
    }

    public boolean isCertNamesMismatchAllowed() {
        return m_certNamesMismatch;
    }

    public boolean isHostNameInSAN() {
        return m_hostNameInSAN;
    }
}
