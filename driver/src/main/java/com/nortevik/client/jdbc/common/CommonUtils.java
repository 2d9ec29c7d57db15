/*
 * Turns an SSLSettings object into Apache HTTP client socket factories for encrypted connections,
 * and checks whether a request's host is on a proxy bypass list. Both public factory methods copy
 * the settings into SSLTransportParameters, build an SSLContext from them, and wrap that context
 * in a socket factory. The context gets key managers from an optional key store file and a single
 * DSTrustManager tied to the target host. When either self-signed certificates or certificate name
 * mismatches are allowed, the factory is given a hostname verifier that accepts any host.
 */
package com.nortevik.client.jdbc.common;

import com.nortevik.client.jdbc.core.DSDriver;
import com.nortevik.client.jdbc.exceptions.CommonJDBCMessageKey;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpUriRequest;
import com.nortevik.client.jdbc42.internal.apache.http.conn.ssl.NoopHostnameVerifier;
import com.nortevik.client.jdbc42.internal.apache.http.conn.ssl.SSLConnectionSocketFactory;
import com.nortevik.client.jdbc42.internal.apache.http.conn.ssl.SSLSocketFactory;
import com.nortevik.client.jdbc42.internal.apache.http.ssl.SSLContexts;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;

public class CommonUtils {

    /**
     * Matched against upper-cased protocol names, so "SSLv3" and "SSLv2Hello" are dropped while
     * "TLSv1.2" is kept.
     */
    static final private String PROTOCOL_SSL = "SSL";

    /**
     * Unlike getSSLConnectionSocketFactory, this always builds a custom context from the settings
     * and does not look at m_enableSSL.
     */
    public static SSLSocketFactory getSocketFactory(String host, SSLSettings sslSettings)
            throws ErrorException {
        SSLTransportParameters parms = null;

        parms = createSSLTransportParams(sslSettings);

        if (null == parms) {
            throw DSDriver.s_CommonMessages.createGeneralException(
                CommonJDBCMessageKey.CONN_SSL_PARAMS_NOT_SET.name());
        }

        SSLContext sslCtx = createSSLContext(parms, host);
        SSLSocketFactory sslSocketFactory = null;
        // Either flag turns off the hostname comparison in the factory itself. Certificate checks
        // still go through the DSTrustManager inside sslCtx.
        if (sslSettings.m_certNamesMismatch || sslSettings.m_allowSelfSigned) {
            sslSocketFactory = new SSLSocketFactory(
                sslCtx, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
        } else {
            sslSocketFactory = new SSLSocketFactory(sslCtx);
        }
        return sslSocketFactory;
    }

    public static SSLConnectionSocketFactory getSSLConnectionSocketFactory(String host,
            SSLSettings sslSettings) throws ErrorException {
        SSLTransportParameters parms = null;

        SSLContext sslCtx = null;
        // With SSL disabled, the JVM's default context is used, but the hostname verifier below is
        // still chosen from the same two flags.
        if (sslSettings.m_enableSSL) {
            parms = createSSLTransportParams(sslSettings);
            sslCtx = createSSLContext(parms, host);
        } else {
            sslCtx = SSLContexts.createSystemDefault();
        }
        SSLConnectionSocketFactory sslSocketFactory = null;
        if (sslSettings.m_certNamesMismatch || sslSettings.m_allowSelfSigned) {
            sslSocketFactory = new SSLConnectionSocketFactory(
                sslCtx, NoopHostnameVerifier.INSTANCE);
        } else {
            sslSocketFactory = new SSLConnectionSocketFactory(sslCtx);
        }
        return sslSocketFactory;
    }

    /**
     * The key store and trust store are set only when their paths are non-null, so a password
     * given without a path is ignored. Client authentication is always requested off.
     */
    private static SSLTransportParameters createSSLTransportParams(SSLSettings sslSettings) {
        SSLTransportParameters parms = new SSLTransportParameters();

        if (null != sslSettings.m_sslKeyStore) {
            parms.setKeyStore(sslSettings.m_sslKeyStore,
                              sslSettings.m_sslKeyStorePwd);
        }

        if (null != sslSettings.m_sslTrustStore) {
            parms.setTrustStore(sslSettings.m_sslTrustStore,
                                sslSettings.m_sslTrustStorePwd);
        }

        parms.requireClientAuth(false);
        parms.allowSelfSigned(sslSettings.m_allowSelfSigned);
        parms.certNamesMismatch(sslSettings.m_certNamesMismatch);
        parms.hostNameInSAN(sslSettings.m_hostNameInSAN);

        return parms;
    }

    private static SSLContext createSSLContext(SSLTransportParameters params,
                                               String host) throws ErrorException {
        try {
            SSLContext ctx = SSLContext.getInstance(params.getProtocol());

            KeyManager[] kms = null;
            // With no key store, kms stays null and SSLContext.init falls back to its default key
            // managers.
            if (params.isKeyStoreSet) {
                KeyManagerFactory kmf =
                    KeyManagerFactory.getInstance(params.getKeyManagerType());
                KeyStore ks = KeyStore.getInstance(params.getKeyStoreType());

                // The same char array is used to open the store and to unlock its keys, so the
                // private keys must share the store password. A null password is passed through
                // when none is set.
                char[] keyPass = null;
                if (null != params.getKeyPass()) {
                    keyPass = params.getKeyPass().toCharArray();
                }
                ks.load(new FileInputStream(params.getKeyStore()), keyPass);
                kmf.init(ks, keyPass);
                kms = kmf.getKeyManagers();
            }

            TrustManager[] trustManagers = null;
            // The trust manager receives both the parameters and the host name. The null
            // SecureRandom passed to init makes the context use its default source.
            trustManagers = new TrustManager[]{new DSTrustManager(params, host)};
            ctx.init(kms, trustManagers, null);

            SSLEngine engine = ctx.createSSLEngine();
            // Keeps only the non-SSL protocols on this engine, for example {"TLSv1.2","SSLv3"}
            // becomes {"TLSv1.2"}.
            engine.setEnabledProtocols(removeSSLProtocols(engine.getEnabledProtocols()));

            return ctx;
        } catch (Exception ex) {
            // Any failure, such as an unknown algorithm, a missing store file or a wrong password,
            // is reported as one ErrorException. It carries the original message and keeps the
            // exception as its cause.
            ErrorException errEx = DSDriver.s_CommonMessages.createGeneralException(
                CommonJDBCMessageKey.CONN_CREATE_AUTHENTICATION_TRANSPORT_ERR.name(), ex.getMessage());
            errEx.initCause(ex);
            throw errEx;
        }
    }

    private static String[] removeSSLProtocols(String[] enabeldProtocols) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Input protocols = '");
        List<String> filteredProtocols = new ArrayList<String>();
        for (String p : enabeldProtocols) {
            buffer.append(p);
            buffer.append(",");

            // Null entries are skipped, and kept entries keep their original order.
            if (null != p && !p.toUpperCase().contains(PROTOCOL_SSL)) {
                filteredProtocols.add(p);
            }
        }
        buffer.append("', enabled protocols = '");

        for (String p : filteredProtocols) {
            buffer.append(p);
            buffer.append(",");
        }
        buffer.append("'");

        return filteredProtocols.toArray(new String[filteredProtocols.size()]);
    }

    /**
     * Checks whether the host of the request matches an entry of the proxy bypass list.
     * @param proxySettings The setting of proxy including bypass list.
     * @param uriRequest The uri which is requested
     * @return True if host exists in proxy bypass list, false otherwise.
     */
    public static boolean isHostInProxyBypassList(ProxySettings proxySettings, HttpUriRequest uriRequest) {
        // Matching is by substring: a bypass entry "corp.local" matches the host "db.corp.local".
        // A null or empty list always gives false.
        String host = uriRequest.getURI().getHost();
        if (proxySettings.m_proxyIgnoreList != null &&
            proxySettings.m_proxyIgnoreList.size() > 0) {
            for(String bypassHost: proxySettings.m_proxyIgnoreList) {
                if (host.contains(bypassHost)) {
                    return true;
                }
            }
        }
        return false;
    }
}
