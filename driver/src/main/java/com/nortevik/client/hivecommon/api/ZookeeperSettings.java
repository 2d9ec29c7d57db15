package com.nortevik.client.hivecommon.api;

/**
 * Settings of ZooKeeper service discovery. The driver offers no service discovery, so the connection reads
 * none into it.
 */
public class ZookeeperSettings
{
}
