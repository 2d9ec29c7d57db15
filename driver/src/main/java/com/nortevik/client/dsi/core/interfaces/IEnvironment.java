package com.nortevik.client.dsi.core.interfaces;

/**
 * The DSI environment a connection is created in.
 */
public interface IEnvironment {
}
