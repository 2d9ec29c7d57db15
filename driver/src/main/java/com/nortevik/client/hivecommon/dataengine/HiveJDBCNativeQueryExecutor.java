package com.nortevik.client.hivecommon.dataengine;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.HiveExecutionContext;
import com.nortevik.client.hivecommon.api.IExecutorUtility;
import com.nortevik.client.hivecommon.core.HiveJDBCStatement;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkParameter;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Executes one query of a statement natively on the server, with its parameters and query timeout.
 */
public class HiveJDBCNativeQueryExecutor implements IExecutorUtility {

    private static final Pattern FIRST_KEYWORD = Pattern.compile("^(?:\\s|--[^\\n]*\\n?|/\\*.*?\\*/)*(\\w+)",
        Pattern.DOTALL);

    private static final String[] ROW_COUNT_KEYWORDS = { "INSERT", "UPDATE", "DELETE", "MERGE" };

    /**
     * First keywords of the queries known to return rows, besides SET and WITH; other statements are
     * unrecognized.
     */
    private static final List<String> QUERY_KEYWORDS =
        Arrays.asList("SELECT", "SHOW", "DESCRIBE", "DESC", "EXPLAIN", "VALUES");

    /**
     * USE [CATALOG | SCHEMA | DATABASE] name, the name plain or quoted with backticks.
     */
    private static final Pattern USE_STATEMENT = Pattern.compile(
        "\\s*USE\\s+(?:(CATALOG)\\s+|(?:SCHEMA|DATABASE)\\s+)?(?:`((?:[^`]|``)+)`|(\\w+))\\s*;?\\s*",
        Pattern.CASE_INSENSITIVE);

    private final HiveJDBCStatement m_statement;

    private final String m_query;

    private final List<TSparkParameter> m_parameters;

    private final int m_queryTimeoutMillis;

    /**
     * @param statement The statement running the query.
     * @param query The query text.
     * @param parameters The parameters sent with the query, or null when it has none.
     * @param queryTimeoutMillis The query timeout in milliseconds; 0 for none.
     */
    public HiveJDBCNativeQueryExecutor(HiveJDBCStatement statement, String query, List<TSparkParameter> parameters,
        int queryTimeoutMillis) {
        m_statement = statement;
        m_query = query;
        m_parameters = parameters;
        m_queryTimeoutMillis = queryTimeoutMillis;
    }

    public String getQuery() {
        return m_query;
    }

    public List<TSparkParameter> getParameterList() {
        return m_parameters;
    }

    @Override
    public int getQueryTimeout() {
        return m_queryTimeoutMillis;
    }

    @Override
    public HiveJDBCStatement getStatement() {
        return m_statement;
    }

    /**
     * Hands the context of the operation to the statement, which keeps it for the query log.
     */
    @Override
    public void setExeContext(HiveExecutionContext context) {
        m_statement.setExeContext(context);
    }

    /**
     * @return True if the query answers with a row count instead of a result set: it begins with none of the
     *         NonRowcountQueryPrefixes, and with a DML keyword, or is SET key=value without
     *         SetKeyValueQueryResultSet, a WITH query without CteReturnsQueryResultSet, or an unrecognized
     *         statement without UnrecognizedStmtReturnsQueryResult.
     */
    public boolean isRowCountQuery() {
        String upper = m_query.trim().toUpperCase(Locale.ROOT);
        HiveJDBCSettings settings = m_statement.getConnection().getSettings();
        for (String prefix : settings.m_nonRowcountQueryPrefixes) {
            if (upper.startsWith(prefix)) {
                return false;
            }
        }
        Matcher m = FIRST_KEYWORD.matcher(upper);
        if (!m.find()) {
            return false;
        }
        for (String keyword : ROW_COUNT_KEYWORDS) {
            if (keyword.equals(m.group(1))) {
                return true;
            }
        }
        if ("SET".equals(m.group(1))) {
            return upper.contains("=") && !settings.m_setKeyValueQueryResultSet;
        }
        if ("WITH".equals(m.group(1))) {
            return !settings.m_cteQueryResultSet;
        }
        return !QUERY_KEYWORDS.contains(m.group(1)) && !settings.m_unrecognizedStmtReturnsQueryResult;
    }

    /**
     * Keeps the catalog or schema a USE statement switched the session to as the current one, when the
     * connection tracks the catalog from queries. Called once the statement succeeded.
     */
    public void trackCatalogAndSchema() {
        HiveJDBCSettings settings = m_statement.getConnection().getSettings();
        Matcher m = USE_STATEMENT.matcher(m_query);
        if (!settings.m_trackCatalogFromQueries || !m.matches()) {
            return;
        }
        String name = (null == m.group(2)) ? m.group(3) : m.group(2).replace("``", "`");
        synchronized (settings) {
            if (null == m.group(1)) {
                settings.m_Schema = name;
            } else {
                settings.m_catalog = name;
            }
        }
    }
}
