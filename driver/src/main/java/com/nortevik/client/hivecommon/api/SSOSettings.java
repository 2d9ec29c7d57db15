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
}
