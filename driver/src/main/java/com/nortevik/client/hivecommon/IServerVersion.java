package com.nortevik.client.hivecommon;

/**
 * A server version known to the driver. Implemented by enums: name() is "AUTO" or S_major_minor[_patch].
 */
public interface IServerVersion {
    String name();
}
