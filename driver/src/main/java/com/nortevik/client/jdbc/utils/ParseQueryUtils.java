package com.nortevik.client.jdbc.utils;

import java.util.Map;

/**
 * Helpers for the text of SQL queries.
 */
public final class ParseQueryUtils {

    private ParseQueryUtils() {
    }

    /**
     * Removes the "--" line comments and the (possibly nested) block comments of one query. Text
     * between an opening quote character and its closing one is left alone; a backslash there escapes
     * the next character. A removed block comment leaves one space so that the tokens around it stay
     * apart; a line comment leaves its line end.
     *
     * @param in_sql the query
     * @param in_keepHints whether hint comments ("/*+ ... *&#47;") are kept
     * @param in_quoteChars opening quote characters mapped to their closing ones
     * @return the query without comments
     */
    public static String parseCommentsOnSingleQuery(String in_sql, boolean in_keepHints,
            Map<Character, Character> in_quoteChars) {
        if (null == in_sql) {
            return null;
        }
        StringBuilder out = new StringBuilder(in_sql.length());
        int len = in_sql.length();
        int i = 0;
        while (i < len) {
            char c = in_sql.charAt(i);
            Character close = in_quoteChars.get(Character.valueOf(c));
            if (null != close) {
                int end = i + 1;
                while (end < len && in_sql.charAt(end) != close.charValue()) {
                    end += (in_sql.charAt(end) == '\\') ? 2 : 1;
                }
                end = Math.min(end + 1, len);
                out.append(in_sql, i, end);
                i = end;
            } else if (c == '-' && i + 1 < len && in_sql.charAt(i + 1) == '-') {
                while (i < len && in_sql.charAt(i) != '\n' && in_sql.charAt(i) != '\r') {
                    i++;
                }
            } else if (c == '/' && i + 1 < len && in_sql.charAt(i + 1) == '*') {
                int end = i + 2;
                int depth = 1;
                while (end < len && depth > 0) {
                    if (in_sql.startsWith("/*", end)) {
                        depth++;
                        end += 2;
                    } else if (in_sql.startsWith("*/", end)) {
                        depth--;
                        end += 2;
                    } else {
                        end++;
                    }
                }
                if (in_keepHints && i + 2 < len && in_sql.charAt(i + 2) == '+') {
                    out.append(in_sql, i, end);
                } else {
                    out.append(' ');
                }
                i = end;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }
}
