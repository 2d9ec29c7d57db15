/*
 * Builds the client-authentication part of a client credentials token request as a signed JWT
 * assertion instead of a secret. The authenticateClient override appends client_id, the assertion
 * type and an assertion from createAssertion to the request form. createAssertion chooses the
 * algorithm, builds the header and claims, signs them with the key that readKey loads, and for EC
 * keys reshapes the signature through toConcatenated. All settings come from the inherited
 * m_oAuthSettings.
 */
package com.nortevik.client.spark.oauth;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.jdbc.oauth.ClientCredentialOAuthProvider;
import com.nortevik.client.jdbc42.internal.apache.http.NameValuePair;
import com.nortevik.client.jdbc42.internal.apache.http.message.BasicNameValuePair;
import com.nortevik.client.jdbc42.internal.fasterxml.jackson.databind.ObjectMapper;
import com.nortevik.client.jdbc42.internal.fasterxml.jackson.databind.node.ObjectNode;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The client credentials grant with the client authenticating by a JWT assertion (RFC 7523 section 2.2) signed with
 * the private key of Auth_JWT_Key_File (PKCS#8 PEM, encrypted with Auth_JWT_Key_Passphrase if it is set), the key
 * id Auth_KID and the algorithm Auth_JWT_Alg (RS256, RS384, RS512, ES256, ES384 or ES512; RS256 by default).
 */
public class ClientCredential_JWT_OAuthProvider extends ClientCredentialOAuthProvider
{
    private static final String ASSERTION_TYPE = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";
    private static final String DEFAULT_ALGORITHM = "RS256";
    /**
     * The expiry is iat plus 300, so an assertion made at second 1000 carries exp 1300.
     */
    private static final long ASSERTION_LIFETIME_SECONDS = 300;

    public ClientCredential_JWT_OAuthProvider(HiveJDBCSettings settings, ILogger logger) throws ErrorException
    {
        super(settings, logger);
    }

    @Override
    protected String authenticateClient(List<NameValuePair> form, String tokenEndpoint) throws ErrorException
    {
        form.add(new BasicNameValuePair(CLIENT_ID, m_oAuthSettings.m_authClientID));
        form.add(new BasicNameValuePair("client_assertion_type", ASSERTION_TYPE));
        // The assertion is built for each request, so every request gets a fresh iat, exp and jti.
        form.add(new BasicNameValuePair("client_assertion", createAssertion(tokenEndpoint)));
        return null;
    }

    /**
     * Creates the signed assertion: issuer and subject are the client id, the audience is the token endpoint.
     */
    private String createAssertion(String audience) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, audience);
        // A null setting falls back to RS256. Otherwise the value is upper-cased with Locale.ROOT,
        // so "es256" becomes "ES256" whatever the default locale is.
        String algorithm = (null == m_oAuthSettings.m_OAuthJWTAssertionAlgorithm)
            ? DEFAULT_ALGORITHM : m_oAuthSettings.m_OAuthJWTAssertionAlgorithm.toUpperCase(Locale.ROOT);
        // Only RS or ES followed by 256, 384 or 512 passes. For example, "HS256" or "PS256" throws
        // before the key file is read.
        if (!algorithm.matches("[RE]S(256|384|512)"))
        {
            throw createTokenFetchError("Unsupported Auth_JWT_Alg " + algorithm, null);
        }
        // For "ES384", isEC is true and hash is "384", which selects SHA384withECDSA and an EC key
        // below.
        boolean isEC = algorithm.startsWith("ES");
        String hash = algorithm.substring(2);
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode header = mapper.createObjectNode().put("alg", algorithm).put("typ", "JWT");
        // kid is added only when Auth_KID is set and not empty.
        if (null != m_oAuthSettings.m_OAuth2KeyID && !m_oAuthSettings.m_OAuth2KeyID.isEmpty())
        {
            header.put("kid", m_oAuthSettings.m_OAuth2KeyID);
        }
        // NumericDate in whole seconds; iat and nbf are both this value.
        long now = System.currentTimeMillis() / 1000;
        ObjectNode claims = mapper.createObjectNode()
            .put("iss", m_oAuthSettings.m_authClientID)
            .put("sub", m_oAuthSettings.m_authClientID)
            .put("aud", audience)
            .put("iat", now)
            .put("nbf", now)
            .put("exp", now + ASSERTION_LIFETIME_SECONDS)
            .put("jti", UUID.randomUUID().toString());
        // JWS compact form: base64url(header JSON) "." base64url(claims JSON); the signature is
        // appended after a second dot.
        String signingInput = base64Url(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
            + base64Url(claims.toString().getBytes(StandardCharsets.UTF_8));
        try
        {
            Signature signature = Signature.getInstance("SHA" + hash + "with" + (isEC ? "ECDSA" : "RSA"));
            signature.initSign(readKey(isEC ? "EC" : "RSA"));
            // Base64url characters and the dot are all ASCII, so this encoding matches the bytes
            // of the string.
            signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
            byte[] signed = signature.sign();
            if (isEC)
            {
                // JCA returns ECDSA signatures in DER, but JWS needs r and s of fixed size. That
                // size is 32 bytes for 256, 48 for 384, and 66 for 512, because P-521 values take
                // 521 bits, which is 66 bytes rather than 64.
                signed = toConcatenated(signed, hash.equals("512") ? 66 : Integer.parseInt(hash) / 8);
            }
            return signingInput + "." + base64Url(signed);
        }
        catch (GeneralSecurityException | IOException | RuntimeException e)
        {
            // RuntimeException is caught as well, for example malformed Base64 in the key file.
            // Every failure becomes a token-fetch error with the original cause attached.
            throw createTokenFetchError(
                "Cannot sign with the key of Auth_JWT_Key_File " + m_oAuthSettings.m_OAuth2KeyFilePath + ": " + e, e);
        }
    }

    /**
     * Reads the PKCS#8 private key from the PEM key file, decrypting it with the passphrase if it is encrypted.
     */
    private PrivateKey readKey(String keyAlgorithm) throws GeneralSecurityException, IOException
    {
        String pem = new String(
            Files.readAllBytes(Paths.get(m_oAuthSettings.m_OAuth2KeyFilePath)), StandardCharsets.US_ASCII);
        // Every -----BEGIN ...----- and -----END ...----- marker is removed. The MIME decoder then
        // skips the line breaks left in the body.
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]*-----", ""));
        PKCS8EncodedKeySpec spec;
        // Encryption is detected by the PEM label alone.
        if (pem.contains("ENCRYPTED PRIVATE KEY"))
        {
            if (null == m_oAuthSettings.m_OAuth2KeyPassphrase)
            {
                throw new GeneralSecurityException("the key is encrypted and Auth_JWT_Key_Passphrase is not set");
            }
            EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
            // For PBES2 the parameters name the actual scheme, e.g. PBEWithHmacSHA256AndAES_256.
            String scheme = "PBES2".equals(info.getAlgName()) ? info.getAlgParameters().toString() : info.getAlgName();
            // The cipher and the secret key factory are both named by the scheme. Salt and
            // iteration count come from the file's own parameters.
            Cipher cipher = Cipher.getInstance(scheme);
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeyFactory.getInstance(scheme)
                    .generateSecret(new PBEKeySpec(m_oAuthSettings.m_OAuth2KeyPassphrase.toCharArray())),
                info.getAlgParameters());
            // getKeySpec decrypts the data and returns the plain PKCS#8 spec.
            spec = info.getKeySpec(cipher);
        }
        else
        {
            spec = new PKCS8EncodedKeySpec(der);
        }
        // The key type must match the algorithm family. An RSA key used with ES256 fails here and
        // ends up as the token-fetch error above.
        return KeyFactory.getInstance(keyAlgorithm).generatePrivate(spec);
    }

    /**
     * Turns a DER encoded ECDSA signature (a sequence of the integers r and s) into r and s of the given length
     * each, one after the other, as JWS needs (RFC 7518 section 3.4).
     */
    private static byte[] toConcatenated(byte[] der, int length) throws GeneralSecurityException
    {
        byte[] result = new byte[2 * length];
        // The DER SEQUENCE starts with 0x30 and a length byte. When that length is 128 or more it
        // uses long form (0x81 nn), so the first INTEGER starts at 3 instead of 2.
        int offset = (0 != (der[1] & 0x80)) ? 3 : 2;
        for (int i = 0; i < 2; i++)
        {
            // Each INTEGER is tag 0x02, a one-byte length, then the value bytes.
            int size = der[offset + 1];
            int start = offset + 2;
            // DER adds a leading 0x00 when the top bit is set, so a 33-byte r with length 32 skips
            // one byte.
            int skip = Math.max(0, size - length);
            if (2 != der[offset] || size - skip > length)
            {
                throw new GeneralSecurityException("Invalid ECDSA signature");
            }
            // Values are right-aligned in their half. With length 32, a 33-byte r fills
            // result[0..31], and a 31-byte s lands at result[33..63] with result[32] left zero.
            System.arraycopy(der, start + skip, result, (i + 1) * length - (size - skip), size - skip);
            offset = start + size;
        }
        return result;
    }
}
