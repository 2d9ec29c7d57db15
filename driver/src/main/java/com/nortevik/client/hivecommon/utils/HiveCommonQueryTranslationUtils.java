package com.nortevik.client.hivecommon.utils;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.LogUtilities;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Query rewriting shared by the Hive-based drivers.
 */
public final class HiveCommonQueryTranslationUtils {
    /** Keywords after which a name is a table name. */
    private static final Set<String> TABLE_KEYWORDS =
            new HashSet<String>(Arrays.asList("FROM", "JOIN", "INTO", "UPDATE", "TABLE"));
    /** Keywords that end a FROM list. */
    private static final Set<String> CLAUSE_KEYWORDS = new HashSet<String>(Arrays.asList("WHERE", "GROUP", "ORDER",
            "HAVING", "LIMIT", "UNION", "ON", "USING", "SELECT", "SET", "VALUES", "WINDOW", "CLUSTER", "SORT"));

    private HiveCommonQueryTranslationUtils() {
    }

    /**
     * Removes the catalog from qualified names: from table names catalog.schema.table (names after FROM, JOIN,
     * INTO, UPDATE or TABLE, and in FROM lists) and from column names catalog.schema.table.column. Quoted
     * strings, quoted identifiers' contents and comments are left as they are.
     *
     * @return the query without catalog names
     */
    public static String stripCatalogName(String sql, ILogger logger, HiveJDBCSettings settings,
            IWarningListener listener) {
        LogUtilities.logFunctionEntrance(logger, sql);
        StringBuilder out = new StringBuilder(sql.length());
        // Holds the last significant token: an upper-cased one-part name, "." after a dotted name,
        // "'" after a quoted string, or else the punctuation character itself. Comments and
        // whitespace leave it unchanged.
        String previous = "";
        boolean inFromList = false;
        // Whether each enclosing parenthesis was opened in a FROM list.
        Deque<Boolean> outerFromLists = new ArrayDeque<Boolean>();
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                int end = skipQuoted(sql, i, c);
                out.append(sql, i, end);
                previous = "'";
                i = end;
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                int end = sql.indexOf('\n', i);
                end = (end < 0) ? n : end;
                out.append(sql, i, end);
                i = end;
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int end = sql.indexOf("*/", i + 2);
                end = (end < 0) ? n : end + 2;
                out.append(sql, i, end);
                i = end;
            } else if (c == '`' || isWordChar(c)) {
                // A name made of parts separated by dots.
                List<int[]> parts = new ArrayList<int[]>();
                int end = i;
                while (true) {
                    // A backtick part may hold dots, and inside backticks a backslash is not an
                    // escape.
                    int partEnd = (sql.charAt(end) == '`') ? skipQuoted(sql, end, '`') : skipWord(sql, end);
                    parts.add(new int[] { end, partEnd });
                    end = partEnd;
                    // A dot joins only when a name part follows it, so "c.s.t.*" has three parts
                    // and the ".*" is copied as punctuation.
                    if (end + 1 < n && sql.charAt(end) == '.'
                            && (sql.charAt(end + 1) == '`' || isWordChar(sql.charAt(end + 1)))) {
                        end++;
                    } else {
                        break;
                    }
                }
                boolean tableName = TABLE_KEYWORDS.contains(previous) || (inFromList && ",".equals(previous));
                // Four or more parts always lose the first one, and three only in a table
                // position. "FROM c.s.t" becomes "FROM s.t" and "SELECT c.s.t.col" becomes "SELECT
                // s.t.col", but "SELECT s.t.col" is kept.
                if (parts.size() >= 4 || (parts.size() == 3 && tableName)) {
                    out.append(sql, parts.get(1)[0], end);
                } else {
                    out.append(sql, i, end);
                }
                // Locale.ROOT keeps keyword matching independent of the default locale.
                previous = (parts.size() == 1) ? sql.substring(i, end).toUpperCase(Locale.ROOT) : ".";
                if ("FROM".equals(previous)) {
                    inFromList = true;
                } else if (CLAUSE_KEYWORDS.contains(previous)) {
                    inFromList = false;
                }
                i = end;
            } else {
                out.append(c);
                if (!Character.isWhitespace(c)) {
                    previous = String.valueOf(c);
                    // Each "(" saves the FROM-list state and the matching ")" restores it. In
                    // "FROM (SELECT a FROM b WHERE x) q, c.s.t" the name after the comma is still
                    // a table name. An unmatched ")" leaves the FROM list.
                    if (c == '(') {
                        outerFromLists.push(inFromList);
                    } else if (c == ')') {
                        inFromList = !outerFromLists.isEmpty() && outerFromLists.pop();
                    }
                }
                i++;
            }
        }
        LogUtilities.logDebug("Query without catalog names: " + out, logger);
        return out.toString();
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    private static int skipWord(String sql, int start) {
        int i = start;
        while (i < sql.length() && isWordChar(sql.charAt(i))) {
            i++;
        }
        return i;
    }

    /**
     * @return the index after the closing quote (a doubled quote or a backslash escape does not close)
     */
    private static int skipQuoted(String sql, int start, char quote) {
        // Returns the text length when the quote is never closed. Inside ' or " a backslash skips
        // the next character, and a doubled quote, as in 'it''s', stays inside the string.
        int i = start + 1;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            if (c == '\\' && quote != '`') {
                i += 2;
            } else if (c == quote) {
                if (i + 1 < sql.length() && sql.charAt(i + 1) == quote) {
                    i += 2;
                } else {
                    return i + 1;
                }
            } else {
                i++;
            }
        }
        return sql.length();
    }
}
