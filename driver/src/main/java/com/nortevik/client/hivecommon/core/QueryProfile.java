package com.nortevik.client.hivecommon.core;

/**
 * Names of the kinds of operation a statement runs, as the server's operation type prints them.
 */
public class QueryProfile {

    /**
     * The operation type names.
     */
    public static final class QueryTypes {
        public static final String EXECUTE_STATEMENT = "EXECUTE_STATEMENT";

        private QueryTypes() {
        }
    }
}
