package com.nortevik.client.dsi.core.impl;

import com.nortevik.client.jdbc.core.DSDriver;

/**
 * Holds the one DSI driver of the process.
 */
public final class DSIDriverSingleton {

    private static volatile DSDriver s_driver;

    private DSIDriverSingleton() {
    }

    public static DSDriver getInstance() {
        return s_driver;
    }

    public static void setInstance(DSDriver driver) {
        s_driver = driver;
    }
}
