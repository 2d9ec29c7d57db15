package com.nortevik.client.hivecommon;

/**
 * The kind of Hive server (HiveServerType property: 1 or 2).
 */
public enum HiveServerType {
    HiveServer1,
    HiveServer2
}
