package com.nortevik.client.jdbc.common;

/**
 * The OAuth 2.0 flows, by their "Auth_Flow" connection property number.
 */
public enum OAuthFlow {
    TOKEN_PASSTHROUGH(0),
    CLIENT_CREDENTIALS(1),
    BROWSER(2),
    AZURE_Managed_Identity(3);

    private final int m_value;

    OAuthFlow(int value) {
        m_value = value;
    }

    /**
     * @return the flow with the given "Auth_Flow" number, or null if there is none
     */
    public static OAuthFlow getOAuthFlow(int value) {
        for (OAuthFlow flow : values()) {
            if (flow.m_value == value) {
                return flow;
            }
        }
        return null;
    }
}
