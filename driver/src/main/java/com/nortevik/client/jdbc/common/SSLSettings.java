package com.nortevik.client.jdbc.common;

/**
 * SSL settings of one endpoint, read from the connection properties.
 */
public class SSLSettings {

    /** Whether the connection uses SSL ("ssl"). */
    public boolean m_enableSSL;

    /** Whether a CA-issued certificate may name another host ("CAIssuedCertNamesMismatch", "AllowAllHostNames"). */
    public boolean m_certNamesMismatch;

    /** Whether a self-signed certificate is accepted ("AllowSelfSignedCerts"). */
    public boolean m_allowSelfSigned;

    /** Whether the host name must be among the subject alternative names ("SubjectAlternativeNamesHostNames"). */
    public boolean m_hostNameInSAN;

    public String m_sslKeyStore;

    public String m_sslKeyStorePwd;

    public String m_sslTrustStore;

    public String m_sslTrustStorePwd;
}
