package com.nortevik.client.support.exceptions;

/**
 * Static helpers for locating message resources.
 */
public final class ExceptionUtilities {

    private ExceptionUtilities() {
    }

    /**
     * @return the package name of the class, e.g. "com.nortevik.client.hivecommon.core".
     */
    public static String getPackageName(Class<?> c) {
        String name = c.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(0, dot);
    }
}
