package com.nortevik.client.hivecommon;

/**
 * How the server is found (ServiceDiscoveryMode property, matched by name ignoring case).
 */
public enum ServiceDiscoveryMode {
    NO_SERVICE_DISCOVERY,
    ZOOKEEPER,
    AOSS
}
