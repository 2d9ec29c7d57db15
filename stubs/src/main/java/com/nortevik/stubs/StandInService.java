// Part of SparkEndpointStandIn (stands in for a Spark SQL endpoint): the TCLIService calls of the endpoint,
// carried out on an H2 in-memory database (one H2 connection per session), with the session statements a
// Spark SQL endpoint runs itself (USE, SET, SHOW DATABASES/TABLES, DESCRIBE, version()).
package com.nortevik.stubs;

import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.*;
import com.nortevik.client.jdbc42.internal.apache.thrift.TApplicationException;
import com.nortevik.client.jdbc42.internal.apache.thrift.TException;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.RealmCallback;

final class StandInService implements TCLIService.Iface
{
    static final String CATALOG = "spark_catalog";

    /** Set by the binary listener: OpenSession then checks the user name and password of the request. */
    static final ThreadLocal<Boolean> s_checkOpenSessionLogin = ThreadLocal.withInitial(() -> false);

    /** A name as the driver quotes it, `name`; the group holds it unquoted but for doubled backticks. */
    private static final String IDENT = "`((?:[^`]|``)+)`";
    /**
     * These session patterns match only backtick-quoted names. A statement with a plain name, such
     * as USE db, goes to H2 unchanged, whereas Spark answers both forms itself.
     */
    private static final Pattern USE_CATALOG = Pattern.compile("(?is)USE\\s+CATALOG\\s+" + IDENT);
    private static final Pattern USE = Pattern.compile("(?is)USE\\s+" + IDENT);
    private static final Pattern SET_ALL = Pattern.compile("(?is)SET\\s+-v");
    private static final Pattern SET_KEY_VALUE = Pattern.compile("(?is)SET\\s+([^=\\s]+)\\s*=\\s*(.*)");
    private static final Pattern SHOW_SCHEMAS = Pattern.compile("(?is)SHOW\\s+DATABASES");
    private static final Pattern SHOW_TABLES = Pattern.compile("(?is)SHOW\\s+TABLES\\s+IN\\s+" + IDENT);
    private static final Pattern DESCRIBE = Pattern.compile("(?is)DESCRIBE\\s+" + IDENT + "\\." + IDENT);
    private static final Pattern VERSION = Pattern.compile("(?is)SELECT\\s+VERSION\\(\\s*\\)");
    private static final Pattern DECIMAL_TYPE = Pattern.compile("(?i)DECIMAL\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)");
    private static final List<String> HIDDEN_SCHEMAS = List.of("information_schema", "public");
    private static final byte[] DELEGATION_TOKEN_KIND = "HIVE_DELEGATION_TOKEN".getBytes(StandardCharsets.UTF_8);

    private final SparkEndpointStandIn m_endpoint;
    private final String m_url;
    private final ExecutorService m_pool;
    private final Map<UUID, Session> m_sessions = new ConcurrentHashMap<>();
    private final Map<UUID, Op> m_ops = new ConcurrentHashMap<>();
    private final Set<String> m_delegationTokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom m_random = new SecureRandom();
    /** The key of the HMAC that makes a delegation token's password from its identifier. */
    private final byte[] m_delegationKey = new byte[32];

    private record Session(UUID id, Connection conn, TProtocolVersion protocol, Map<String, String> conf) {}

    private static final class Op
    {
        final Session m_session;
        final TOperationHandle m_handle;
        final String m_sql;
        final List<String> m_log = new CopyOnWriteArrayList<>();
        volatile TOperationState m_state = TOperationState.RUNNING_STATE;
        volatile Statement m_statement;
        StandInResult m_result;
        long m_modified = -1;
        /** The fetch positions in the rows and in the log. */
        final int[] m_cursors = new int[2];
        SQLException m_error;

        Op(Session session, TOperationType type, String sql)
        {
            m_session = session;
            m_handle = new TOperationHandle(newId(UUID.randomUUID()), type, true);
            m_sql = sql;
        }
    }

    StandInService(SparkEndpointStandIn endpoint, String url, ExecutorService pool)
    {
        m_endpoint = endpoint;
        m_url = url;
        m_pool = pool;
        m_random.nextBytes(m_delegationKey);
    }

    private static THandleIdentifier newId(UUID id)
    {
        ByteBuffer guid = ByteBuffer.allocate(16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
        return new THandleIdentifier(guid.flip(), ByteBuffer.wrap(UUID.randomUUID().toString().getBytes()));
    }

    private static UUID id(THandleIdentifier handle)
    {
        ByteBuffer guid = ByteBuffer.wrap(handle.getGuid());
        return new UUID(guid.getLong(), guid.getLong());
    }

    private static TStatus ok()
    {
        return new TStatus(TStatusCode.SUCCESS_STATUS);
    }

    private static TStatus error(SQLException e)
    {
        return new TStatus(TStatusCode.ERROR_STATUS).setErrorMessage(String.valueOf(e.getMessage()))
            .setSqlState(e.getSQLState()).setErrorCode(e.getErrorCode());
    }

    private interface Call<T>
    {
        T call() throws SQLException;
    }

    /** Runs the call; an SQLException becomes the answer that failed makes from its error status. */
    private static <T> T answer(Call<T> call, Function<TStatus, T> failed)
    {
        try
        {
            return call.call();
        }
        catch (SQLException e)
        {
            return failed.apply(error(e));
        }
    }

    private static boolean atLeast(Session s, TProtocolVersion v)
    {
        return s.protocol().getValue() >= v.getValue();
    }

    private Session session(TSessionHandle handle) throws SQLException
    {
        Session s = null == handle ? null : m_sessions.get(id(handle.getSessionId()));
        if (null == s)
        {
            throw new SQLException("Invalid SessionHandle", "HY000");
        }
        return s;
    }

    private Op op(TOperationHandle handle) throws SQLException
    {
        Op op = null == handle ? null : m_ops.get(id(handle.getOperationId()));
        if (null == op)
        {
            throw new SQLException("Invalid OperationHandle", "HY000");
        }
        return op;
    }

    private Op newOp(Session s, TOperationType type, String sql)
    {
        Op op = new Op(s, type, sql);
        m_ops.put(id(op.m_handle.getOperationId()), op);
        op.m_log.add("INFO  : Compiling statement: " + sql);
        return op;
    }

    private String info(TGetInfoType type)
    {
        // Every info type other than CLI_DBMS_VER gets the product name here, whatever it asks
        // for. Spark instead gives other types, such as the maximum name lengths, values of their
        // own.
        return TGetInfoType.CLI_DBMS_VER == type ? m_endpoint.getProductVersion() : SparkEndpointStandIn.PRODUCT_NAME;
    }

    @Override
    public TOpenSessionResp OpenSession(TOpenSessionReq req)
    {
        TProtocolVersion own = m_endpoint.getProtocolVersion();
        TProtocolVersion client = req.isSetClient_protocol() ? req.getClient_protocol()
            : req.isSetClient_protocol_i64() ? TProtocolVersion.findByValue((int) req.getClient_protocol_i64()) : null;
        TProtocolVersion version = null != client && client.getValue() < own.getValue() ? client : own;
        TOpenSessionResp resp = new TOpenSessionResp(ok(), version);
        Connection conn = null;
        try
        {
            if (s_checkOpenSessionLogin.get() && !m_endpoint.isLoginAccepted(req.getUsername(), req.getPassword()))
            {
                throw new SQLException("Error validating the login", "08S01");
            }
            conn = DriverManager.getConnection(m_url);
            conn.setSchema("default");
            Session s = new Session(UUID.randomUUID(), conn, version, new TreeMap<>());
            if (req.isSetConfiguration())
            {
                s.conf().putAll(req.getConfiguration());
            }
            if (atLeast(s, TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V4) && req.isSetInitialNamespace())
            {
                TNamespace ns = req.getInitialNamespace();
                if (ns.isSetCatalogName() && !CATALOG.equalsIgnoreCase(ns.getCatalogName()))
                {
                    throw new SQLException("Catalog '" + ns.getCatalogName() + "' not found", "42704");
                }
                if (ns.isSetSchemaName())
                {
                    conn.setSchema(ns.getSchemaName().toLowerCase(Locale.ROOT));
                }
            }
            if (atLeast(s, TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V1) && req.isSetGetInfos())
            {
                resp.setGetInfos(new ArrayList<>());
                for (TGetInfoType type : req.getGetInfos())
                {
                    resp.addToGetInfos(TGetInfoValue.stringValue(info(type)));
                }
            }
            if (atLeast(s, TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V4))
            {
                resp.setInitialNamespace(new TNamespace().setCatalogName(CATALOG).setSchemaName(conn.getSchema()));
                resp.setCanUseMultipleCatalogs(req.isCanUseMultipleCatalogs());
            }
            m_sessions.put(s.id(), s);
            resp.setSessionHandle(new TSessionHandle(newId(s.id())));
        }
        catch (SQLException e)
        {
            closeQuietly(conn);
            resp.setStatus(error(e));
        }
        return resp;
    }

    private static void closeQuietly(AutoCloseable c)
    {
        try
        {
            if (null != c)
            {
                c.close();
            }
        }
        catch (Exception e)
        {
            // already closed or broken; nothing is left to release
        }
    }

    @Override
    public TCloseSessionResp CloseSession(TCloseSessionReq req)
    {
        return answer(() -> {
            Session s = session(req.getSessionHandle());
            m_sessions.remove(s.id());
            for (Op op : m_ops.values())
            {
                if (op.m_session == s)
                {
                    close(op);
                }
            }
            s.conn().close();
            return new TCloseSessionResp(ok());
        }, TCloseSessionResp::new);
    }

    /** Closes every session; used when the stand-in stops. */
    void closeAll()
    {
        for (Session s : m_sessions.values())
        {
            CloseSession(new TCloseSessionReq(new TSessionHandle(newId(s.id()))));
        }
    }

    @Override
    public TGetInfoResp GetInfo(TGetInfoReq req)
    {
        return answer(() -> {
            session(req.getSessionHandle());
            return new TGetInfoResp(ok(), TGetInfoValue.stringValue(info(req.getInfoType())));
        }, status -> new TGetInfoResp(status, TGetInfoValue.stringValue("")));
    }

    @Override
    public TExecuteStatementResp ExecuteStatement(TExecuteStatementReq req)
    {
        return answer(() -> {
            Session s = session(req.getSessionHandle());
            Op op = newOp(s, TOperationType.EXECUTE_STATEMENT, req.getStatement());
            List<TSparkParameter> params = atLeast(s, TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V8)
                && req.isSetParameters() ? req.getParameters() : List.of();
            if (req.isRunAsync())
            {
                Future<?> running = m_pool.submit(() -> run(op, params));
                if (req.isSetGetDirectResults())
                {
                    try
                    {
                        running.get(100, TimeUnit.MILLISECONDS);
                    }
                    catch (Exception e)
                    {
                        // still running: the client polls the operation status
                    }
                }
            }
            else
            {
                run(op, params);
                if (TOperationState.ERROR_STATE == op.m_state)
                {
                    m_ops.remove(id(op.m_handle.getOperationId()));
                    throw op.m_error;
                }
            }
            return new TExecuteStatementResp(ok()).setOperationHandle(op.m_handle)
                .setDirectResults(direct(op, req.getGetDirectResults()));
        }, TExecuteStatementResp::new);
    }

    private void run(Op op, List<TSparkParameter> params)
    {
        try
        {
            op.m_log.add("INFO  : Executing statement: " + op.m_sql);
            String sql = op.m_sql.trim().replaceFirst(";\\s*$", "");
            StandInResult own = sessionStatement(op.m_session, sql);
            if (null != own)
            {
                op.m_result = own.m_cols.isEmpty() ? null : own;
            }
            else
            {
                runOnH2(op, h2Literals(sql), params);
            }
            synchronized (op)
            {
                if (TOperationState.RUNNING_STATE == op.m_state)
                {
                    op.m_state = TOperationState.FINISHED_STATE;
                }
            }
            op.m_log.add("INFO  : Completed executing statement: " + (null != op.m_result
                ? op.m_result.m_rows.size() + " rows" : Math.max(0, op.m_modified) + " rows affected"));
        }
        catch (SQLException e)
        {
            synchronized (op)
            {
                if (TOperationState.RUNNING_STATE == op.m_state)
                {
                    op.m_error = e;
                    op.m_state = TOperationState.ERROR_STATE;
                }
            }
            op.m_log.add("ERROR : " + e.getMessage());
        }
        finally
        {
            closeQuietly(op.m_statement);
        }
    }

    private void runOnH2(Op op, String sql, List<TSparkParameter> params) throws SQLException
    {
        PreparedStatement st = op.m_session.conn().prepareStatement(sql);
        op.m_statement = st;
        if (TOperationState.RUNNING_STATE != op.m_state)
        {
            throw new SQLException("Operation canceled", "HY008");
        }
        for (TSparkParameter p : params)
        {
            bind(st, p);
        }
        if (st.execute())
        {
            try (ResultSet rs = st.getResultSet())
            {
                op.m_result = StandInResult.of(rs);
            }
        }
        else
        {
            op.m_modified = st.getLargeUpdateCount();
        }
    }

    /** Spark's backslash escapes in quoted string literals ('O\'Brien', 'a\nb') in H2's form ('O''Brien'). */
    private static String h2Literals(String sql)
    {
        StringBuilder out = new StringBuilder(sql.length());
        boolean quoted = false;
        for (int i = 0; i < sql.length(); i++)
        {
            char c = sql.charAt(i);
            if (quoted && '\\' == c && i + 1 < sql.length())
            {
                char escaped = sql.charAt(++i);
                int special = "ntr".indexOf(escaped);
                out.append('\'' == escaped ? "''" : String.valueOf(0 <= special ? "\n\t\r".charAt(special) : escaped));
                continue;
            }
            quoted ^= '\'' == c;
            out.append(c);
        }
        return out.toString();
    }

    private static void bind(PreparedStatement ps, TSparkParameter p) throws SQLException
    {
        Matcher decimal = DECIMAL_TYPE.matcher(String.valueOf(p.getType()));
        if (decimal.matches() && Integer.parseInt(decimal.group(2)) > Integer.parseInt(decimal.group(1)))
        {
            throw new SQLException("Decimal scale (" + decimal.group(2) + ") cannot be greater than precision ("
                + decimal.group(1) + ").", "42000");
        }
        String value = p.isSetValue() ? p.getValue().getStringValue() : null;
        String type = null == p.getType() ? "STRING" : p.getType().toUpperCase(Locale.ROOT).replaceFirst("\\(.*", "");
        int i = p.getOrdinal();
        if (null == value)
        {
            ps.setObject(i, null);
            return;
        }
        switch (type)
        {
            case "BOOLEAN" -> ps.setBoolean(i, Boolean.parseBoolean(value));
            case "TINYINT", "SMALLINT", "INT", "INTEGER" -> ps.setInt(i, Integer.parseInt(value));
            case "BIGINT" -> ps.setLong(i, Long.parseLong(value));
            case "FLOAT", "DOUBLE" -> ps.setDouble(i, Double.parseDouble(value));
            case "DECIMAL" -> ps.setBigDecimal(i, new BigDecimal(value));
            default -> ps.setString(i, value);
        }
    }

    private static String unquote(String ident)
    {
        return ident.replace("``", "`");
    }

    /**
     * Carries out the statements a Spark SQL endpoint answers itself. Returns null for any other statement,
     * and a result without columns for a statement that has no result set.
     */
    private StandInResult sessionStatement(Session s, String sql) throws SQLException
    {
        Matcher m;
        if ((m = USE_CATALOG.matcher(sql)).matches())
        {
            if (!CATALOG.equals(unquote(m.group(1))))
            {
                throw new SQLException("Catalog '" + unquote(m.group(1)) + "' not found", "42704");
            }
            return new StandInResult();
        }
        if ((m = USE.matcher(sql)).matches())
        {
            s.conn().setSchema(unquote(m.group(1)));
            return new StandInResult();
        }
        // Lists only the keys this session has set, in two columns. Spark's SET -v lists every SQL
        // configuration it defines, with a column for its meaning as well.
        if (SET_ALL.matcher(sql).matches())
        {
            StandInResult r = new StandInResult().col("key", TTypeId.STRING_TYPE).col("value", TTypeId.STRING_TYPE);
            s.conf().forEach((k, v) -> r.row(k, v));
            return r;
        }
        if ((m = SET_KEY_VALUE.matcher(sql)).matches())
        {
            s.conf().put(m.group(1), m.group(2).trim());
            return new StandInResult().col("key", TTypeId.STRING_TYPE).col("value", TTypeId.STRING_TYPE)
                .row(m.group(1), m.group(2).trim());
        }
        if (SHOW_SCHEMAS.matcher(sql).matches())
        {
            StandInResult r = new StandInResult().col("databaseName", TTypeId.STRING_TYPE);
            try (ResultSet rs = s.conn().getMetaData().getSchemas())
            {
                while (rs.next())
                {
                    if (!HIDDEN_SCHEMAS.contains(rs.getString(1)))
                    {
                        r.row(rs.getString(1));
                    }
                }
            }
            return r;
        }
        if ((m = SHOW_TABLES.matcher(sql)).matches())
        {
            StandInResult r = new StandInResult().col("namespace", TTypeId.STRING_TYPE)
                .col("tableName", TTypeId.STRING_TYPE).col("isTemporary", TTypeId.BOOLEAN_TYPE);
            try (ResultSet rs = s.conn().getMetaData().getTables(null, unquote(m.group(1)), "%", null))
            {
                while (rs.next())
                {
                    // isTemporary is always false here, whereas Spark reports true for a temporary
                    // view.
                    r.row(rs.getString(2), rs.getString(3), false);
                }
            }
            return r;
        }
        if ((m = DESCRIBE.matcher(sql)).matches())
        {
            StandInResult r = new StandInResult().col("col_name", TTypeId.STRING_TYPE)
                .col("data_type", TTypeId.STRING_TYPE).col("comment", TTypeId.STRING_TYPE);
            try (ResultSet rs = s.conn().getMetaData().getColumns(null, unquote(m.group(1)), unquote(m.group(2)), null))
            {
                while (rs.next())
                {
                    r.row(rs.getString(4), StandInResult.hiveColumn("", rs.getInt(5), rs.getString(6), rs.getInt(7),
                        rs.getInt(9), true).typeName(), rs.getString(12));
                }
            }
            if (r.m_rows.isEmpty())
            {
                throw new SQLException("Table or view not found: " + unquote(m.group(2)), "42P01");
            }
            return r;
        }
        if (VERSION.matcher(sql).matches())
        {
            return new StandInResult().col("version()", TTypeId.STRING_TYPE).row(m_endpoint.getProductVersion());
        }
        return null;
    }

    /** A JDBC metadata pattern from the request: null or "*" mean all. */
    private static String pattern(String p)
    {
        return null == p || p.isEmpty() || "*".equals(p) ? "%" : p.replace('*', '%');
    }

    private static boolean catalogMatches(String catalog)
    {
        return null == catalog || catalog.isEmpty() || CATALOG.equalsIgnoreCase(catalog)
            || CATALOG.matches(catalog.replace("%", ".*").replace("*", ".*").replace('_', '.'));
    }

    private interface MetadataQuery
    {
        ResultSet run(DatabaseMetaData md) throws SQLException;
    }

    /**
     * Runs a catalog call on H2's metadata and returns its rows in the given layout ("NAME:type", type s =
     * string, i = int, h = smallint, t = tinyint), with the catalog columns naming this endpoint's catalog and
     * H2's own schemas left out.
     */
    private StandInResult catalogRows(Session s, String catalog, String layout, MetadataQuery query) throws SQLException
    {
        StandInResult r = new StandInResult();
        for (String col : layout.split(","))
        {
            String[] nt = col.split(":");
            r.col(nt[0], "i".equals(nt[1]) ? TTypeId.INT_TYPE : "h".equals(nt[1]) ? TTypeId.SMALLINT_TYPE
                : "t".equals(nt[1]) ? TTypeId.TINYINT_TYPE : TTypeId.STRING_TYPE);
        }
        if (atLeast(s, TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V4) && !catalogMatches(catalog))
        {
            return r;
        }
        try (ResultSet rs = query.run(s.conn().getMetaData()))
        {
            rows:
            while (rs.next())
            {
                Object[] row = new Object[r.m_cols.size()];
                for (int i = 0; i < row.length; i++)
                {
                    String name = r.m_cols.get(i).name();
                    Object v = TTypeId.STRING_TYPE == r.m_cols.get(i).type() ? rs.getString(i + 1) : rs.getObject(i + 1);
                    row[i] = v instanceof Number n ? Integer.valueOf(n.intValue()) : v;
                    if (null != v && (name.endsWith("_CAT") || name.equals("TABLE_CATALOG")))
                    {
                        row[i] = CATALOG;
                    }
                    if (name.endsWith("SCHEM") && null != v && HIDDEN_SCHEMAS.contains(v))
                    {
                        continue rows;
                    }
                }
                r.m_rows.add(row);
            }
        }
        return r;
    }

    private interface Producer
    {
        StandInResult produce(Session s) throws SQLException;
    }

    /** A finished metadata operation and its direct results, or the status of its failure. */
    private record Meta(TStatus status, TOperationHandle handle, TSparkDirectResults direct) {}

    /** Runs a metadata operation to completion; the request's runAsync changes nothing for these. */
    private Meta metadata(TSessionHandle handle, TSparkGetDirectResults want, TOperationType type, String what,
        Producer producer)
    {
        try
        {
            Session s = session(handle);
            StandInResult r = producer.produce(s);
            Op op = newOp(s, type, what);
            op.m_result = r;
            op.m_state = TOperationState.FINISHED_STATE;
            op.m_log.add("INFO  : Completed " + what + ": " + r.m_rows.size() + " rows");
            return new Meta(ok(), op.m_handle, direct(op, want));
        }
        catch (SQLException e)
        {
            return new Meta(error(e), null, null);
        }
    }

    @Override
    public TGetCatalogsResp GetCatalogs(TGetCatalogsReq req)
    {
        Meta m = metadata(req.getSessionHandle(), req.getGetDirectResults(), TOperationType.GET_CATALOGS,
            "GetCatalogs", s -> catalogRows(s, null, "TABLE_CAT:s", DatabaseMetaData::getCatalogs));
        return new TGetCatalogsResp(m.status()).setOperationHandle(m.handle()).setDirectResults(m.direct());
    }

    @Override
    public TGetSchemasResp GetSchemas(TGetSchemasReq req)
    {
        Meta m = metadata(req.getSessionHandle(), req.getGetDirectResults(), TOperationType.GET_SCHEMAS, "GetSchemas",
            s -> catalogRows(s, req.getCatalogName(), "TABLE_SCHEM:s,TABLE_CATALOG:s",
                md -> md.getSchemas(null, pattern(req.getSchemaName()))));
        return new TGetSchemasResp(m.status()).setOperationHandle(m.handle()).setDirectResults(m.direct());
    }

    @Override
    public TGetTablesResp GetTables(TGetTablesReq req)
    {
        Meta m = metadata(req.getSessionHandle(), req.getGetDirectResults(), TOperationType.GET_TABLES, "GetTables", s -> {
            StandInResult r = catalogRows(s, req.getCatalogName(), "TABLE_CAT:s,TABLE_SCHEM:s,TABLE_NAME:s,"
                + "TABLE_TYPE:s,REMARKS:s,TYPE_CAT:s,TYPE_SCHEM:s,TYPE_NAME:s,SELF_REFERENCING_COL_NAME:s,"
                + "REF_GENERATION:s",
                md -> md.getTables(null, pattern(req.getSchemaName()), pattern(req.getTableName()), null));
            r.m_rows.forEach(row -> row[3] = "BASE TABLE".equals(row[3]) ? "TABLE" : row[3]);
            return r;
        });
        return new TGetTablesResp(m.status()).setOperationHandle(m.handle()).setDirectResults(m.direct());
    }

    @Override
    public TGetColumnsResp GetColumns(TGetColumnsReq req)
    {
        Meta m = metadata(req.getSessionHandle(), req.getGetDirectResults(), TOperationType.GET_COLUMNS, "GetColumns", s -> {
            StandInResult r = catalogRows(s, req.getCatalogName(), "TABLE_CAT:s,TABLE_SCHEM:s,TABLE_NAME:s,"
                + "COLUMN_NAME:s,DATA_TYPE:i,TYPE_NAME:s,COLUMN_SIZE:i,BUFFER_LENGTH:t,DECIMAL_DIGITS:i,"
                + "NUM_PREC_RADIX:i,NULLABLE:i,REMARKS:s,COLUMN_DEF:s,SQL_DATA_TYPE:i,SQL_DATETIME_SUB:i,"
                + "CHAR_OCTET_LENGTH:i,ORDINAL_POSITION:i,IS_NULLABLE:s,SCOPE_CATALOG:s,SCOPE_SCHEMA:s,"
                + "SCOPE_TABLE:s,SOURCE_DATA_TYPE:h,IS_AUTO_INCREMENT:s",
                md -> md.getColumns(null, pattern(req.getSchemaName()), pattern(req.getTableName()),
                    pattern(req.getColumnName())));
            for (Object[] row : r.m_rows)
            {
                StandInResult.Col c = StandInResult.hiveColumn("", (Integer) row[4], (String) row[5],
                    (Integer) row[6], null == row[8] ? 0 : (Integer) row[8], true);
                boolean numeric = c.type().name().matches("(TINY|SMALL|BIG)?INT_TYPE|FLOAT_TYPE|DOUBLE_TYPE|DECIMAL_TYPE");
                row[4] = StandInResult.sqlType(c.type());
                row[5] = c.typeName().toUpperCase(Locale.ROOT);
                row[6] = StandInResult.columnSize(c);
                row[8] = TTypeId.DECIMAL_TYPE == c.type() ? Integer.valueOf(c.scale())
                    : TTypeId.TIMESTAMP_TYPE == c.type() ? Integer.valueOf(9) : numeric ? Integer.valueOf(0) : null;
                row[9] = numeric ? Integer.valueOf(10) : null;
            }
            return r;
        });
        return new TGetColumnsResp(m.status()).setOperationHandle(m.handle()).setDirectResults(m.direct());
    }

    @Override
    public TGetFunctionsResp GetFunctions(TGetFunctionsReq req)
    {
        Meta m = metadata(req.getSessionHandle(), req.getGetDirectResults(), TOperationType.GET_FUNCTIONS,
            "GetFunctions", s -> catalogRows(s, req.getCatalogName(), "FUNCTION_CAT:s,FUNCTION_SCHEM:s,FUNCTION_NAME:s,"
                + "REMARKS:s,FUNCTION_TYPE:i,SPECIFIC_NAME:s",
                md -> functions(md.getConnection(), pattern(req.getSchemaName()), pattern(req.getFunctionName()))));
        return new TGetFunctionsResp(m.status()).setOperationHandle(m.handle()).setDirectResults(m.direct());
    }

    /**
     * The functions the session knows (H2's getFunctions lists none), in the layout of GetFunctions; Spark leaves the
     * result type unknown.
     */
    private static ResultSet functions(Connection conn, String schemaPattern, String namePattern) throws SQLException
    {
        // Only functions created in H2 are listed, unlike Spark, whose GetFunctions also lists its
        // built-in functions such as abs.
        PreparedStatement ps = conn.prepareStatement("SELECT ROUTINE_CATALOG, ROUTINE_SCHEMA, ROUTINE_NAME, REMARKS, "
            + DatabaseMetaData.functionResultUnknown + ", SPECIFIC_NAME FROM INFORMATION_SCHEMA.ROUTINES WHERE "
            + "ROUTINE_TYPE = 'FUNCTION' AND ROUTINE_SCHEMA LIKE ? AND ROUTINE_NAME LIKE ? ORDER BY 2, 3, 6");
        ps.setString(1, schemaPattern);
        ps.setString(2, namePattern);
        ps.closeOnCompletion();
        return ps.executeQuery();
    }

    @Override
    public TGetPrimaryKeysResp GetPrimaryKeys(TGetPrimaryKeysReq req)
    {
        Meta m = metadata(req.getSessionHandle(), req.getGetDirectResults(), TOperationType.UNKNOWN, "GetPrimaryKeys",
            s -> catalogRows(s, req.getCatalogName(), "TABLE_CAT:s,TABLE_SCHEM:s,TABLE_NAME:s,COLUMN_NAME:s,"
                + "KEY_SEQ:i,PK_NAME:s", md -> md.getPrimaryKeys(null, req.getSchemaName(), req.getTableName())));
        return new TGetPrimaryKeysResp(m.status()).setOperationHandle(m.handle()).setDirectResults(m.direct());
    }

    @Override
    public TGetCrossReferenceResp GetCrossReference(TGetCrossReferenceReq req)
    {
        Meta m = metadata(req.getSessionHandle(), req.getGetDirectResults(), TOperationType.UNKNOWN, "GetCrossReference",
            s -> catalogRows(s, catalogMatches(req.getForeignCatalogName()) ? req.getParentCatalogName() : "-",
                "PKTABLE_CAT:s,PKTABLE_SCHEM:s,PKTABLE_NAME:s,PKCOLUMN_NAME:s,FKTABLE_CAT:s,FKTABLE_SCHEM:s,"
                    + "FKTABLE_NAME:s,FKCOLUMN_NAME:s,KEY_SEQ:i,UPDATE_RULE:i,DELETE_RULE:i,FK_NAME:s,PK_NAME:s,"
                    + "DEFERRABILITY:i",
                md -> null == req.getParentTableName() ? md.getImportedKeys(null, req.getForeignSchemaName(),
                    req.getForeignTableName()) : null == req.getForeignTableName() ? md.getExportedKeys(null,
                    req.getParentSchemaName(), req.getParentTableName()) : md.getCrossReference(null,
                    req.getParentSchemaName(), req.getParentTableName(), null, req.getForeignSchemaName(),
                    req.getForeignTableName())));
        return new TGetCrossReferenceResp(m.status()).setOperationHandle(m.handle()).setDirectResults(m.direct());
    }

    private TGetOperationStatusResp status(Op op)
    {
        TOperationState state = op.m_state;
        TGetOperationStatusResp resp = new TGetOperationStatusResp(ok()).setOperationState(state);
        if (TOperationState.ERROR_STATE == state)
        {
            resp.setErrorMessage(op.m_error.getMessage()).setSqlState(op.m_error.getSQLState())
                .setErrorCode(op.m_error.getErrorCode());
        }
        if (TOperationState.FINISHED_STATE == state && 0 <= op.m_modified
            && atLeast(op.m_session, TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V10))
        {
            resp.setNumModifiedRows(op.m_modified);
        }
        return resp;
    }

    @Override
    public TGetOperationStatusResp GetOperationStatus(TGetOperationStatusReq req)
    {
        return answer(() -> status(op(req.getOperationHandle())), TGetOperationStatusResp::new);
    }

    @Override
    public TCancelOperationResp CancelOperation(TCancelOperationReq req)
    {
        return answer(() -> {
            cancel(op(req.getOperationHandle()));
            return new TCancelOperationResp(ok());
        }, TCancelOperationResp::new);
    }

    private static void cancel(Op op) throws SQLException
    {
        Statement st;
        synchronized (op)
        {
            if (TOperationState.RUNNING_STATE != op.m_state)
            {
                return;
            }
            op.m_state = TOperationState.CANCELED_STATE;
            st = op.m_statement;
        }
        op.m_log.add("INFO  : Operation canceled");
        if (null != st)
        {
            st.cancel();
        }
    }

    private void close(Op op) throws SQLException
    {
        m_ops.remove(id(op.m_handle.getOperationId()));
        cancel(op);
        synchronized (op)
        {
            op.m_state = TOperationState.CLOSED_STATE;
        }
    }

    @Override
    public TCloseOperationResp CloseOperation(TCloseOperationReq req)
    {
        return answer(() -> {
            close(op(req.getOperationHandle()));
            return new TCloseOperationResp(ok());
        }, TCloseOperationResp::new);
    }

    private static void checkFinished(Op op) throws SQLException
    {
        if (TOperationState.FINISHED_STATE != op.m_state)
        {
            throw null != op.m_error ? op.m_error
                : new SQLException("Expected state FINISHED, but found " + op.m_state, "HY010");
        }
    }

    private TGetResultSetMetadataResp resultSetMetadata(Op op) throws SQLException
    {
        checkFinished(op);
        TGetResultSetMetadataResp resp = new TGetResultSetMetadataResp(ok());
        resp.setSchema(null == op.m_result ? new TTableSchema(new ArrayList<>()) : op.m_result.schema());
        if (atLeast(op.m_session, TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V1))
        {
            resp.setResultFormat(atLeast(op.m_session, TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6)
                ? TSparkRowSetType.COLUMN_BASED_SET : TSparkRowSetType.ROW_BASED_SET).setLz4Compressed(false);
        }
        return resp;
    }

    @Override
    public TGetResultSetMetadataResp GetResultSetMetadata(TGetResultSetMetadataReq req)
    {
        return answer(() -> resultSetMetadata(op(req.getOperationHandle())), TGetResultSetMetadataResp::new);
    }

    private TFetchResultsResp fetch(Op op, TFetchOrientation orientation, long maxRows, int fetchType) throws SQLException
    {
        boolean columnar = atLeast(op.m_session, TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6);
        int max = maxRows <= 0 ? Integer.MAX_VALUE : (int) Math.min(maxRows, Integer.MAX_VALUE);
        boolean log = 1 == fetchType;
        synchronized (op)
        {
            if (!log)
            {
                checkFinished(op);
            }
            StandInResult r = log ? new StandInResult().col("operation_log", TTypeId.STRING_TYPE)
                : null == op.m_result ? new StandInResult() : op.m_result;
            if (log)
            {
                op.m_log.forEach(line -> r.row(line));
            }
            int from = TFetchOrientation.FETCH_FIRST == orientation ? 0 : op.m_cursors[log ? 1 : 0];
            int to = (int) Math.min(r.m_rows.size(), (long) from + max);
            op.m_cursors[log ? 1 : 0] = to;
            return new TFetchResultsResp(ok()).setResults(r.rowSet(from, to, columnar)).setHasMoreRows(to < r.m_rows.size());
        }
    }

    @Override
    public TFetchResultsResp FetchResults(TFetchResultsReq req)
    {
        return answer(() -> fetch(op(req.getOperationHandle()), req.getOrientation(), req.getMaxRows(),
            req.getFetchType()), TFetchResultsResp::new);
    }

    /** The direct results of an operation when the request asks for them and the session's protocol has them. */
    private TSparkDirectResults direct(Op op, TSparkGetDirectResults want) throws SQLException
    {
        if (null == want || !atLeast(op.m_session, TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V1))
        {
            return null;
        }
        TGetOperationStatusResp status = status(op);
        TSparkDirectResults dr = new TSparkDirectResults().setOperationStatus(status);
        if (TOperationState.FINISHED_STATE == status.getOperationState())
        {
            TFetchResultsResp rows = fetch(op, TFetchOrientation.FETCH_NEXT, want.getMaxRows(), 0);
            dr.setResultSetMetadata(resultSetMetadata(op)).setResultSet(rows);
            if (!rows.isHasMoreRows())
            {
                close(op);
                dr.setCloseOperation(new TCloseOperationResp(ok()));
            }
        }
        return dr;
    }

    @Override
    public TGetDelegationTokenResp GetDelegationToken(TGetDelegationTokenReq req)
    {
        return answer(() -> {
            session(req.getSessionHandle());
            byte[] nonce = new byte[8];
            m_random.nextBytes(nonce);
            String token = delegationToken(writables(req.getOwner().getBytes(StandardCharsets.UTF_8),
                req.getRenewer().getBytes(StandardCharsets.UTF_8), nonce));
            m_delegationTokens.add(token);
            return new TGetDelegationTokenResp(ok()).setDelegationToken(token);
        }, TGetDelegationTokenResp::new);
    }

    @Override
    public TCancelDelegationTokenResp CancelDelegationToken(TCancelDelegationTokenReq req)
    {
        return new TCancelDelegationTokenResp(m_delegationTokens.remove(req.getDelegationToken()) ? ok()
            : error(new SQLException("Invalid delegation token", "HY000")));
    }

    @Override
    public TRenewDelegationTokenResp RenewDelegationToken(TRenewDelegationTokenReq req)
    {
        // A renewal only checks that the token is live and changes nothing, because tokens here
        // never expire. HiveServer2's tokens carry an expiry that renewal moves forward, up to a
        // maximum date.
        return new TRenewDelegationTokenResp(m_delegationTokens.contains(req.getDelegationToken()) ? ok()
            : error(new SQLException("Invalid delegation token", "HY000")));
    }

    /**
     * A delegation token in the encoded form HiveServer2 hands out: the URL-safe Base64 of its identifier (here
     * owner, renewer and a nonce), its password (the HMAC of the identifier), its kind and its (empty) service.
     */
    private String delegationToken(byte[] identifier)
    {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
            writables(identifier, delegationPassword(identifier), DELEGATION_TOKEN_KIND, new byte[0]));
    }

    private byte[] delegationPassword(byte[] identifier)
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(m_delegationKey, "HmacSHA256"));
            return mac.doFinal(identifier);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The fields as Hadoop writes them: each its size as a variable-length int (a byte up to 127), then its bytes. */
    private static byte[] writables(byte[]... fields)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] field : fields)
        {
            int sizeBytes = (field.length < 128) ? 0 : (39 - Integer.numberOfLeadingZeros(field.length)) / 8;
            out.write((0 == sizeBytes) ? field.length : -112 - sizeBytes);
            for (int shift = 8 * (sizeBytes - 1); shift >= 0; shift -= 8)
            {
                out.write(field.length >>> shift);
            }
            out.write(field, 0, field.length);
        }
        return out.toByteArray();
    }

    /** Whether the token was issued here and not cancelled. */
    boolean isDelegationTokenLive(String token)
    {
        return m_delegationTokens.contains(token);
    }

    /**
     * The server side of SASL DIGEST-MD5 with a delegation token: the user name is the Base64 identifier of a live
     * token, the password the Base64 of its password. No password is given for any other name, which refuses it.
     */
    void handleDigest(Callback[] callbacks)
    {
        byte[] identifier = null;
        for (Callback callback : callbacks)
        {
            if (callback instanceof NameCallback name)
            {
                identifier = Base64.getDecoder().decode(name.getDefaultName());
            }
            else if (callback instanceof PasswordCallback password
                && isDelegationTokenLive(delegationToken(identifier)))
            {
                password.setPassword(Base64.getEncoder().encodeToString(delegationPassword(identifier)).toCharArray());
            }
            else if (callback instanceof RealmCallback realm)
            {
                realm.setText(realm.getDefaultText());
            }
        }
    }

    /** A Spark SQL endpoint has no such method: answered as Thrift answers a method it does not know. */
    @Override
    public TCloseImpalaOperationResp CloseImpalaOperation(TCloseImpalaOperationReq req) throws TException
    {
        throw new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: 'CloseImpalaOperation'");
    }
}
