package com.nortevik.client.hivecommon.api;

/**
 * Settings of browser single sign-on.
 */
public class SSOSettings
{
    /**
     * Milliseconds the browser page that reports a successful sign-on stays open before it closes itself
     * (AuthSuccessBrowserAutoCloseWaitTimeMs).
     */
    public int m_browserCloseWaitTime = 0;

    /**
     * The loopback port the SAML sign-in response is received on (SSOResponsePort); 0 for any free port.
     */
    public int m_responsePort = 0;

    /**
     * Seconds to wait for the SAML sign-in response (SSOResponseTimeout).
     */
    public int m_responseTimeoutSecs = 120;
}
