package com.nortevik.client.hivecommon.utils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.ietf.jgss.GSSCredential;

/**
 * Hands a GSSCredential given in the JDBC connection properties to the connection, whose settings hold only
 * strings: the credential is registered under a new id and the id travels in the settings.
 */
public final class HiveCommonGSSCredentialMap {
    private static final Map<String, GSSCredential> s_credentials = new ConcurrentHashMap<String, GSSCredential>();

    private HiveCommonGSSCredentialMap() {
    }

    /**
     * @return the id the credential is registered under
     */
    public static String put(GSSCredential credential) {
        String id = UUID.randomUUID().toString();
        s_credentials.put(id, credential);
        return id;
    }

    /**
     * @return the credential registered under the id, or null
     */
    public static GSSCredential get(String id) {
        return s_credentials.get(id);
    }

    public static GSSCredential remove(String id) {
        return s_credentials.remove(id);
    }
}
