package com.nortevik.client.jdbc.common;

import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;

/**
 * SSL transport configuration handed to the SSL context and the trust manager.
 */
public class SSLTransportParameters {

    private static final String PROTOCOL = "TLS";

    /** Whether a key store for the client's own certificate is configured. */
    public boolean isKeyStoreSet = false;

    private String m_trustStore;
    private String m_trustStorePwd;
    private boolean m_allowSelfSigned;
    private boolean m_certNamesMismatch;
    private boolean m_hostNameInSAN;

    /**
     * Sets the store (path and password) holding the certificates to trust.
     */
    public void setTrustStore(String path, String password) {
        m_trustStore = path;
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
        return KeyManagerFactory.getDefaultAlgorithm();
    }

    public String getKeyStoreType() {
        return KeyStore.getDefaultType();
    }

    /**
     * @return the one store these parameters hold, the one given to setTrustStore
     */
    public String getKeyStore() {
        return m_trustStore;
    }

    public String getKeyPass() {
        return m_trustStorePwd;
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
