package com.nortevik.client.jdbc.utils;

/**
 * Thrown when the server does not offer the primary key or cross reference calls, so that callers
 * can fall back to another way of answering.
 */
public class HivePkFkAPINotSupportedException extends Exception {

    private static final long serialVersionUID = 1L;

    public HivePkFkAPINotSupportedException() {
        super("The server does not support the primary key and foreign key calls.");
    }
}
