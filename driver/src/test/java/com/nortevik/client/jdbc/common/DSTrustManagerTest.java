/*
 * Uses the JDK keytool to generate two self-signed EC key pairs into one PKCS12 store in a
 * temporary directory. One entry names localhost as a DNS subject alternative name; the other is
 * named only in its common name. check builds SSLTransportParameters from four flags and runs
 * DSTrustManager's server check on a one-certificate chain, so each rule test states which flag
 * combinations accept or reject a certificate for a host. A separate test runs a real TLS
 * handshake over loopback with client authentication required, showing that the socket factory
 * presents a certificate from the configured key store.
 */
package com.nortevik.client.jdbc.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The trust rules of DSTrustManager: trust store, self-signed certificates and host names; the client's key store.
 */
class DSTrustManagerTest {

    /**
     * The password for the store and for both entries, passed to keytool as the store password.
     */
    private static final String PWD = "changeit";

    @TempDir
    static Path s_dir;

    private static String s_store;
    private static KeyStore s_keyStore;
    private static X509Certificate s_sanCert;
    private static X509Certificate s_cnCert;

    @BeforeAll
    static void makeCertificates() throws Exception {
        // Both aliases go into the same file; the second keytool run adds its entry to the store
        // the first one created.
        s_store = s_dir.resolve("certs.p12").toString();
        // Only the first entry gets a subject alternative name. The second relies on its common
        // name alone.
        keytool("san", "CN=localhost", "-ext", "san=dns:localhost");
        keytool("cn", "CN=cnonly.test");
        s_keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(s_store)) {
            s_keyStore.load(in, PWD.toCharArray());
        }
        s_sanCert = (X509Certificate) s_keyStore.getCertificate("san");
        s_cnCert = (X509Certificate) s_keyStore.getCertificate("cn");
    }

    private static void keytool(String alias, String dname, String... ext) throws Exception {
        // The JDK's own keytool is found through java.home, so nothing depends on PATH. Validity
        // is two days, enough for a test run.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
                + File.separator + "keytool", "-genkeypair", "-alias", alias, "-keyalg", "EC", "-dname", dname,
                "-validity", "2", "-storetype", "PKCS12", "-keystore", s_store, "-storepass", PWD);
        // Any extension arguments go after the fixed ones.
        pb.command().addAll(Arrays.asList(ext));
        // stderr is merged into stdout and discarded, so the process can't stall on a full pipe.
        // An exit code other than 0 fails the setup.
        assertEquals(0, pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
    }

    /**
     * When trustStore is set, the generated store is used as the trust store, and it holds both
     * certificates. The method returns normally if the certificate is accepted and throws
     * CertificateException if it is rejected.
     */
    private static void check(X509Certificate cert, String host, boolean trustStore, boolean selfSigned,
            boolean namesMismatch, boolean hostInSAN) throws Exception {
        SSLTransportParameters params = new SSLTransportParameters();
        if (trustStore) {
            params.setTrustStore(s_store, PWD);
        }
        params.allowSelfSigned(selfSigned);
        params.certNamesMismatch(namesMismatch);
        params.hostNameInSAN(hostInSAN);
        // The auth type "EC" matches the key algorithm the pairs were generated with.
        new DSTrustManager(params, host).checkServerTrusted(new X509Certificate[] { cert }, "EC");
    }

    @Test
    void keyStoreGivesTheCertificateAServerAsksTheClientFor() throws Exception {
        // The server uses the same store for its own key and for trust, so it accepts the client's
        // certificate from that store.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(s_keyStore, PWD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(s_keyStore);
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        try (SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The server requires a client certificate, so the handshake fails unless the client's
            // key store supplies one.
            listener.setNeedClientAuth(true);
            // The accepting side runs on another thread because both ends of the handshake block.
            // An IOException is returned as a value, so the assertion message shows it.
            CompletableFuture<Object> peer = CompletableFuture.supplyAsync(() -> {
                try (SSLSocket accepted = (SSLSocket) listener.accept()) {
                    accepted.startHandshake();
                    return accepted.getSession().getPeerPrincipal();
                } catch (IOException e) {
                    return e;
                }
            });
            SSLSettings settings = new SSLSettings();
            settings.m_enableSSL = true;
            // Name mismatch is allowed so the result does not depend on which entry the server
            // presents; the cn entry does not name localhost.
            settings.m_certNamesMismatch = true;
            settings.m_sslKeyStore = s_store;
            settings.m_sslKeyStorePwd = PWD;
            settings.m_sslTrustStore = s_store;
            settings.m_sslTrustStorePwd = PWD;
            // A plain socket is connected first, then layered with TLS. The autoClose argument
            // true lets closing the TLS socket close the plain one too.
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
                    Socket tls = CommonUtils.getSocketFactory("localhost", settings)
                        .createLayeredSocket(socket, "localhost", listener.getLocalPort(), true)) {
                ((SSLSocket) tls).startHandshake();
                // A Principal means the server received a client certificate; any other value is
                // the exception from the accepting side.
                assertTrue(peer.get() instanceof Principal, String.valueOf(peer.get()));
            }
        }
    }

    @Test
    void trustedCertMustNameTheHostUnlessNamesMayMismatch() throws Exception {
        // Trusted and naming localhost through its subject alternative name: accepted. For
        // other.test it is rejected unless names may mismatch.
        check(s_sanCert, "localhost", true, false, false, false);
        assertThrows(CertificateException.class, () -> check(s_sanCert, "other.test", true, false, false, false));
        check(s_sanCert, "other.test", true, false, true, false);
    }

    @Test
    void untrustedSelfSignedCertNeedsAllowSelfSigned() throws Exception {
        // Without a trust store the self-signed certificate is rejected. With self-signed allowed
        // it is accepted even for other.test, with no name check shown.
        assertThrows(CertificateException.class, () -> check(s_sanCert, "localhost", false, false, false, false));
        check(s_sanCert, "other.test", false, true, false, false);
    }

    @Test
    void commonNameCountsUnlessHostMustBeASubjectAlternativeName() throws Exception {
        // With the default flags a common-name match is enough. When the host must be a subject
        // alternative name, this certificate, which has none, is rejected.
        check(s_cnCert, "cnonly.test", true, false, false, false);
        assertThrows(CertificateException.class, () -> check(s_cnCert, "cnonly.test", true, false, false, true));
    }
}
