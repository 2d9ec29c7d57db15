package com.nortevik.client.jdbc.common;

/**
 * Custom network hooks given in the connection properties: a socket factory class and a DNS
 * resolver class, each with an argument for its constructor.
 */
public class CustomNetworkHooksSettings {

    public String m_socketFactory;

    public String m_socketFactoryArg;

    public String m_dnsResolver;

    public String m_dnsResolverArg;
}
