package com.nortevik.client.jdbc.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager for the server's certificate:
 * <ul>
 * <li>the chain must be trusted by the configured trust store, or by the JVM's default one when none
 * is configured;</li>
 * <li>otherwise, when self-signed certificates are allowed, a self-signed server certificate that is
 * within its validity period is accepted, whatever host it names;</li>
 * <li>a trusted (CA-issued) certificate must name the host, unless names may mismatch: a subject
 * alternative name (DNS name, or IP address for an IP host) must match, or, unless the host name must
 * be among the subject alternative names, the common name. A leading "*." matches one label.</li>
 * </ul>
 */
public class DSTrustManager implements X509TrustManager {

    private static final int SAN_DNS_NAME = 2;
    private static final int SAN_IP_ADDRESS = 7;

    private final X509TrustManager m_trustManager;
    private final SSLTransportParameters m_params;
    private final String m_host;

    /**
     * @param params the SSL parameters: trust store, self-signed and host name rules
     * @param host the host the connection is made to, or null to skip the host name check
     * @throws GeneralSecurityException if the trust store cannot be used
     * @throws IOException if the trust store cannot be read
     */
    public DSTrustManager(SSLTransportParameters params, String host) throws GeneralSecurityException, IOException {
        m_params = params;
        m_host = host;
        KeyStore trustStore = null;
        if (null != params.getTrustStore()) {
            trustStore = KeyStore.getInstance(params.getKeyStoreType());
            String pwd = params.getTrustStorePwd();
            try (InputStream in = new FileInputStream(params.getTrustStore())) {
                trustStore.load(in, (null == pwd) ? null : pwd.toCharArray());
            }
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trustStore);
        m_trustManager = (X509TrustManager) factory.getTrustManagers()[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        m_trustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            m_trustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            if (!m_params.isSelfSignedAllowed() || !isSelfSigned(chain[0])) {
                throw e;
            }
            chain[0].checkValidity();
            return;
        }
        if (!m_params.isCertNamesMismatchAllowed() && null != m_host) {
            checkHostName(chain[0]);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return m_trustManager.getAcceptedIssuers();
    }

    private static boolean isSelfSigned(X509Certificate cert) {
        if (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
            return false;
        }
        try {
            cert.verify(cert.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private void checkHostName(X509Certificate cert) throws CertificateException {
        String host = m_host.toLowerCase(Locale.ROOT);
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        boolean isIp = isIpLiteral(host);
        List<String> names = new ArrayList<String>();
        Collection<List<?>> sans = cert.getSubjectAlternativeNames();
        if (null != sans) {
            for (List<?> san : sans) {
                int type = ((Integer) san.get(0)).intValue();
                if ((isIp ? SAN_IP_ADDRESS : SAN_DNS_NAME) == type) {
                    names.add(san.get(1).toString());
                    if (matches(host, san.get(1).toString(), isIp)) {
                        return;
                    }
                }
            }
        }
        if (!m_params.isHostNameInSAN()) {
            String cn = commonName(cert);
            if (null != cn && matches(host, cn, isIp)) {
                return;
            }
            names.add(cn);
        }
        throw new CertificateException("The host name " + m_host + " matches none of the certificate's names "
                + names + ".");
    }

    private static boolean matches(String host, String name, boolean isIp) {
        String pattern = name.toLowerCase(Locale.ROOT);
        if (isIp) {
            if (!isIpLiteral(pattern)) {
                return false;
            }
            try {
                return InetAddress.getByName(host).equals(InetAddress.getByName(pattern));
            } catch (UnknownHostException e) {
                return false;
            }
        }
        if (pattern.startsWith("*.")) {
            int dot = host.indexOf('.');
            return dot > 0 && host.substring(dot).equals(pattern.substring(1));
        }
        return host.equals(pattern);
    }

    private static boolean isIpLiteral(String host) {
        return host.contains(":") || host.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+");
    }

    private static String commonName(X509Certificate cert) throws CertificateException {
        try {
            for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return rdn.getValue().toString();
                }
            }
            return null;
        } catch (InvalidNameException e) {
            throw new CertificateException(e);
        }
    }
}
