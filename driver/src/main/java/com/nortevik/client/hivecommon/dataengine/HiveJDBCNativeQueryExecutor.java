package com.nortevik.client.hivecommon.dataengine;

import com.nortevik.client.hivecommon.api.HiveExecutionContext;
import com.nortevik.client.hivecommon.api.IExecutorUtility;
import com.nortevik.client.hivecommon.core.HiveJDBCStatement;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkParameter;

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
     * Nothing to keep: the statement receives the context as the result of the execution.
     */
    @Override
    public void setExeContext(HiveExecutionContext context) {
    }

    /**
     * @return True if the query modifies rows and answers with a row count instead of a result set: it begins
     *         with a DML keyword and with none of the NonRowcountQueryPrefixes.
     */
    public boolean isRowCountQuery() {
        String upper = m_query.trim().toUpperCase(Locale.ROOT);
        for (String prefix : m_statement.getConnection().getSettings().m_nonRowcountQueryPrefixes) {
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
        return false;
    }
}
