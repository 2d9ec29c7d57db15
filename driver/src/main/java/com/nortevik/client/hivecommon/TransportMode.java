package com.nortevik.client.hivecommon;

/**
 * The Thrift transport (transportMode property: binary, sasl or http).
 */
public enum TransportMode {
    BINARY,
    SASL,
    HTTP
}
