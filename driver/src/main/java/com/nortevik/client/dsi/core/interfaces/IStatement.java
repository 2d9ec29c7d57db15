package com.nortevik.client.dsi.core.interfaces;

/**
 * A DSI statement created by a connection.
 */
public interface IStatement {
}
