package com.nortevik.client.hivecommon;

/**
 * The authentication mechanisms, numbered as the AuthMech connection property gives them.
 */
public enum AuthMech {
    NOAUTH(0, "No Authentication"),
    SASL_KERBEROS(1, "Kerberos"),
    SASL_PLAIN_UID(2, "User Name"),
    UIDPWD(3, "User Name And Password"),
    NOAUTH_SSL(5, "No Authentication (SSL)"),
    SASL_PLAIN_UIDPWD_SSL(6, "User Name And Password (SSL)"),
    MAPRSASL(7, "MapR SASL"),
    OAUTH_2(11, "OAuth 2.0"),
    SAML_2_0(12, "SAML 2.0"),
    JWT(13, "JWT"),
    OAUTH_CLIENT_CREDENTIALS(14, "OAuth 2.0 Client Credentials");

    private final int m_value;
    private final String m_displayName;

    private AuthMech(int value, String displayName) {
        m_value = value;
        m_displayName = displayName;
    }

    /**
     * @param value the AuthMech connection property value
     * @return the mechanism with that number, or null if there is none
     */
    public static AuthMech getAuthMech(int value) {
        for (AuthMech mech : values()) {
            if (mech.m_value == value) {
                return mech;
            }
        }
        return null;
    }

    /**
     * @return the name of the mechanism for messages
     */
    public String getDisplayName() {
        return m_displayName;
    }
}
