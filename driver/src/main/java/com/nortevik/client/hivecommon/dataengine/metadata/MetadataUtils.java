package com.nortevik.client.hivecommon.dataengine.metadata;

import com.nortevik.client.support.exceptions.DiagState;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * Helpers for the catalog (metadata) calls.
 */
public final class MetadataUtils {
    /** The characters that are wildcards in catalog function patterns. */
    public static final String CATALOG_FUNC_WILDCARD_CHARS = "%_";

    /** Positions of the filters in the pattern list of a catalog call (catalog, schema, table or function, column). */
    public static final int CATALOG_PATTERN_IDX = 0;
    public static final int SCHEMA_PATTERN_IDX = 1;
    public static final int TABLE_PATTERN_IDX = 2;
    public static final int COLUMN_PATTERN_IDX = 3;
    public static final int FUNCTION_PATTERN_IDX = 2;

    private MetadataUtils() {
    }

    /**
     * @return true if the exception is an ErrorException for a lost connection to the server
     */
    public static boolean checkForCommunicationLinkFailure(Exception e) {
        return (e instanceof ErrorException)
                && DiagState.DIAG_COMM_LINK_FAILURE == ((ErrorException) e).getDiagState();
    }

    /**
     * Escapes the wildcard characters in a name so that a pattern matches the name exactly.
     *
     * @param value the name
     * @param wildcards the wildcard characters
     * @param escapeChar the character put before each wildcard
     * @return the escaped name
     */
    public static String EscapeWildCard(String value, String wildcards, char escapeChar) {
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (wildcards.indexOf(c) >= 0) {
                sb.append(escapeChar);
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
