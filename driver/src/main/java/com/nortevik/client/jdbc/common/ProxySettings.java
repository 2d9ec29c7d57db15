package com.nortevik.client.jdbc.common;

import java.util.List;

/**
 * HTTP proxy settings, read from the connection properties.
 */
public class ProxySettings {

    /** Whether a proxy is used ("UseProxy"). */
    public boolean m_useProxy;

    public String m_proxyHost;

    public int m_proxyPort;

    /** The proxy user and password; null unless "ProxyAuth" is 1. */
    public String m_proxyUID;

    public String m_proxyPWD;

    /** Hosts reached without the proxy ("ProxyIgnoreList"); null if none is given. */
    public List<String> m_proxyIgnoreList;

    /** Whether the server host is in the ignore list, set by the connection. */
    public boolean m_isHostInProxyIgnoreList;
}
