package com.nortevik.client.jdbc.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.TestConnections;
import com.nortevik.client.dsi.dataengine.utilities.DataWrapper;
import com.nortevik.client.dsi.dataengine.utilities.ParameterInputValue;
import com.nortevik.client.dsi.dataengine.utilities.ParameterMetadata;
import com.nortevik.client.dsi.dataengine.utilities.TypeMetadata;
import com.nortevik.client.hivecommon.core.CoreUtils;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TProtocolVersion;
import com.nortevik.stubs.SparkEndpointStandIn;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The JDBC API over the endpoint stand-in, behind the licence check: a table written with prepared inserts
 * and read back with its types, prepared batches, catalog calls, a schema switch, a cancelled and a timed-out
 * query, the query log and query ids of a statement, and the errors the API reports.
 */
@Timeout(60)
class JdbcApiTest {

    /**
     * A cross join of two ranges of 100000 rows, 10^10 pairs, keeps the server busy long enough to
     * be cancelled or timed out.
     */
    private static final String LONG_QUERY =
        "SELECT COUNT(*) FROM SYSTEM_RANGE(1, 100000) a, SYSTEM_RANGE(1, 100000) b";

    /**
     * Only the settings differ between connections; httpUrl adds them to the shared base URL.
     */
    private static Connection connect(String settings) throws Exception {
        return TestConnections.connect(TestConnections.httpUrl(settings));
    }

    /**
     * The result set is consumed and closed, so callers can't use it afterwards. Values come in
     * row order, with null for SQL NULL as getString returns it.
     */
    private static List<String> column(ResultSet rs, String label) throws SQLException {
        List<String> values = new ArrayList<>();
        while (rs.next()) {
            values.add(rs.getString(label));
        }
        rs.close();
        return values;
    }

    @Test
    void tableWrittenWithPreparedInsertsReadsBackTyped() throws Exception {
        // With two rows per block, the five rows arrive in three fetches, so reading crosses block
        // boundaries.
        try (Connection c = connect("RowsFetchedPerBlock=2"); Statement st = c.createStatement()) {
            // DDL reports an update count of 0.
            assertEquals(0, st.executeUpdate("CREATE TABLE api_typed (id INT, name VARCHAR(20), amount DECIMAL(10,2),"
                + " flag BOOLEAN, born DATE, ts TIMESTAMP, big BIGINT, ratio DOUBLE)"));
            PreparedStatement insert = c.prepareStatement("INSERT INTO api_typed VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
            for (int i = 1; i <= 5; i++) {
                insert.setInt(1, i);
                insert.setString(2, "row " + i);
                // amount is 1.25 times i: 1.25, 2.50, 3.75, 5.00, 6.25, all with scale 2.
                insert.setObject(3, new BigDecimal("1.25").multiply(BigDecimal.valueOf(i)));
                insert.setBoolean(4, 0 == i % 2);
                // A single-digit day, and below a single-digit second, only form valid values
                // while i stays at 9 or below.
                insert.setDate(5, Date.valueOf("2024-03-0" + i));
                insert.setTimestamp(6, Timestamp.valueOf("2024-03-01 10:00:0" + i + ".5"));
                // 10^10 times i is beyond the int range, so the value has to travel as a BIGINT.
                insert.setLong(7, 10_000_000_000L * i);
                // The last row stores NULL in the double column, to check wasNull when reading
                // back.
                if (5 == i) {
                    insert.setNull(8, Types.DOUBLE);
                } else {
                    insert.setDouble(8, 0.5 * i);
                }
                assertEquals(1, insert.executeUpdate());
            }

            ResultSet rs = st.executeQuery("SELECT * FROM api_typed ORDER BY id");
            ResultSetMetaData md = rs.getMetaData();
            int[] types = new int[md.getColumnCount()];
            for (int i = 0; i < types.length; i++) {
                types[i] = md.getColumnType(i + 1);
            }
            assertArrayEquals(new int[] { Types.INTEGER, Types.VARCHAR, Types.DECIMAL, Types.BOOLEAN, Types.DATE,
                Types.TIMESTAMP, Types.BIGINT, Types.DOUBLE }, types);
            assertEquals("amount", md.getColumnLabel(3));
            assertEquals(2, md.getScale(3));
            for (int i = 1; i <= 5; i++) {
                assertTrue(rs.next());
                assertEquals(i, rs.getInt("id"));
                assertEquals("row " + i, rs.getString(2));
                // BigDecimal.equals compares scale too, so the server must keep scale 2: 2.50
                // passes, but 2.5 would fail.
                assertEquals(new BigDecimal("1.25").multiply(BigDecimal.valueOf(i)), rs.getBigDecimal("amount"));
                assertEquals(0 == i % 2, rs.getBoolean(4));
                assertEquals(Date.valueOf("2024-03-0" + i), rs.getDate(5));
                assertEquals(Timestamp.valueOf("2024-03-01 10:00:0" + i + ".5"), rs.getTimestamp(6));
                // getObject must return a Long, since the boxed expected value is a Long.
                assertEquals(10_000_000_000L * i, rs.getObject(7));
                // getDouble gives 0.0 for NULL, so only wasNull tells the fifth row apart.
                assertEquals(5 == i ? 0.0 : 0.5 * i, rs.getDouble(8));
                assertEquals(5 == i, rs.wasNull());
            }
            assertFalse(rs.next());
            rs.close();

            // With maxRows of 2, only the first two ordered rows come back.
            st.setMaxRows(2);
            assertEquals(List.of("row 1", "row 2"), column(st.executeQuery("SELECT name FROM api_typed ORDER BY id"), "name"));
        }
    }

    @Test
    void parametersGoNativelyToServersThatTakeThem() throws Exception {
        // The name contains an apostrophe, which must survive whether the value is sent as a
        // parameter or put into the text.
        try (Connection c = connect("UseNativeQuery=1"); Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE api_people (id INT, name VARCHAR(20))");
            PreparedStatement insert = c.prepareStatement("INSERT INTO api_people VALUES (?, ?)");
            insert.setInt(1, 1);
            insert.setString(2, "O'Brien");
            assertEquals(1, insert.executeUpdate());
            PreparedStatement select = c.prepareStatement("SELECT name FROM api_people WHERE id = ?");
            select.setObject(1, 1);
            assertEquals("name", select.getMetaData().getColumnName(1));
            assertEquals(List.of("O'Brien"), column(select.executeQuery(), "name"));
            // Parameter metadata stays available after column has closed the result set.
            assertEquals("name", select.getMetaData().getColumnName(1), "after the result set was closed");
        }
    }

    @Test
    void quotesAndSmallDecimalsReachTheServerSubstitutedAndNatively() throws Exception {
        // The empty setting substitutes values into the SQL text, while UseNativeQuery=1 sends
        // them as parameters. Both must give the same results.
        for (String settings : new String[] { "", "UseNativeQuery=1" }) {
            try (Connection c = connect(settings);
                PreparedStatement ps = c.prepareStatement("SELECT ? AS name, CAST(? AS DECIMAL(10,2)) AS amount")) {
                ps.setString(1, "O'Brien");
                // A small negative decimal checks that the sign and the leading zero survive
                // either path.
                ps.setBigDecimal(2, new BigDecimal("-0.01"));
                ResultSet rs = ps.executeQuery();
                assertTrue(rs.next(), settings);
                assertEquals("O'Brien", rs.getString("name"), settings);
                assertEquals(new BigDecimal("-0.01"), rs.getBigDecimal("amount"), settings);
            }
        }
        // The substitution helper is called directly: the bytes 0x0a and 0xff become the hex
        // literal X'0aff' in place of the marker.
        DataWrapper bytes = new DataWrapper();
        bytes.setBinary(new byte[] { 0x0a, (byte) 0xff });
        ArrayList<ParameterInputValue> binary = new ArrayList<>(List.of(new ParameterInputValue(
            new ParameterMetadata(1, TypeMetadata.createTypeMetadata(Types.BINARY)), bytes)));
        assertEquals("SELECT X'0aff'", CoreUtils.buildBaseParameterQuery("SELECT ?", binary, List.of(7), 8));
    }

    @Test
    void batchOfPreparedInsertsRunsEverySet() throws Exception {
        for (String settings : new String[] { "", "UseNativeQuery=1" }) {
            // Without direct results the operation, and so its query log, stays open until the next execution.
            try (Connection c = connect("EnableDirectResults=0;" + settings); Statement st = c.createStatement()) {
                st.executeUpdate("CREATE TABLE api_batch (id INT, name VARCHAR(20))");
                PreparedStatement insert = c.prepareStatement("INSERT INTO api_batch VALUES (?, ?)");
                assertTrue(c.getMetaData().supportsBatchUpdates());
                for (int i = 1; i <= 3; i++) {
                    insert.setInt(1, i);
                    insert.setString(2, "set " + i);
                    insert.addBatch();
                }
                // Each of the three sets reports one row.
                assertArrayEquals(new int[] { 1, 1, 1 }, insert.executeBatch(), settings);
                // The log belongs to the last execution. Substituted mode logs the third set's
                // values, and native mode logs the markers.
                assertEquals("INFO  : Compiling statement: INSERT INTO api_batch VALUES "
                    + (settings.isEmpty() ? "(3, 'set 3')" : "(?, ?)"),
                    insert.unwrap(SStatement.class).getQueryLog(false, 1).get(0));
                // executeBatch clears the batch, so a second call runs nothing and returns an
                // empty array.
                assertArrayEquals(new int[0], insert.executeBatch(), "the batch was cleared");
                assertEquals(List.of("set 1", "set 2", "set 3"),
                    column(st.executeQuery("SELECT name FROM api_batch ORDER BY id"), "name"));
                // The table is dropped so the next loop pass can create it again under the same
                // name.
                st.executeUpdate("DROP TABLE api_batch");
            }
        }
    }

    @Test
    void connectionSettingsShapeResultsAndStatements() throws Exception {
        try (Connection c = connect("LowerCaseResultSetColumnName=1;BinaryColumnLength=100;IdleHttpConnectionExpiry=-1");
            Statement st = c.createStatement()) {
            // The label is quoted, so the server keeps its case. LowerCaseResultSetColumnName then
            // turns Bytes into bytes.
            ResultSetMetaData md = st.executeQuery("SELECT X'0102' AS \"Bytes\"").getMetaData();
            assertEquals("bytes", md.getColumnLabel(1));
            // The reported precision is the BinaryColumnLength of 100, not the two bytes of the
            // literal.
            assertEquals(100, md.getPrecision(1));
            st.execute("CREATE TABLE api_bytes (b BINARY(4))");
            ResultSet columns = c.getMetaData().getColumns(null, "default", "api_bytes", null);
            assertTrue(columns.next());
            // Catalog calls apply the same length, even to a column declared BINARY(4).
            assertEquals(100, columns.getInt("COLUMN_SIZE"));
            // SET produces no result set, so execute returns false.
            assertFalse(st.execute("SET api.key=value"));
            st.execute("CREATE SCHEMA api_hr");
            st.execute("USE api_hr");
            assertEquals("api_hr", c.getSchema());
            // This connection records a warning. The second connection sets
            // SuppressWarningsAsDebugLog, and there getWarnings returns null.
            assertNotNull(c.getWarnings());
        }
        try (Connection c = connect("UpperCaseResultSetColName=1;SuppressWarningsAsDebugLog=1;IdleHttpConnectionExpiry=-1");
            Statement st = c.createStatement()) {
            assertEquals("ONE", st.executeQuery("SELECT 1 AS one").getMetaData().getColumnLabel(1));
            assertNull(c.getWarnings());
        }
    }

    @Test
    void batchStopsAtTheSetThatFails() throws Exception {
        try (Connection c = connect(""); Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE api_batch_keyed (id INT PRIMARY KEY)");
            PreparedStatement insert = c.prepareStatement("INSERT INTO api_batch_keyed VALUES (?)");
            // Set one succeeds and set two repeats the key. The check at the end shows that set
            // three never runs.
            for (int id : new int[] { 1, 1, 3 }) {
                insert.setInt(1, id);
                insert.addBatch();
            }
            BatchUpdateException failed = assertThrows(BatchUpdateException.class, insert::executeBatch);
            // Only the first set's count is reported, one row.
            assertArrayEquals(new int[] { 1 }, failed.getUpdateCounts());
            // Class 23 in SQLSTATE is integrity constraint violation; 23505 marks the duplicate
            // key.
            assertEquals("23505", failed.getSQLState(), failed.getMessage());
            assertEquals(List.of("1"), column(st.executeQuery("SELECT id FROM api_batch_keyed"), "id"));
        }
    }

    @Test
    void queryLogAndQueryIdsOfAnUpdateAndAQuery() throws Exception {
        // Turning direct results off keeps each operation open, so its log can still be read after
        // the call returns.
        try (Connection c = connect("EnableDirectResults=0"); Statement st = c.createStatement()) {
            SStatement statement = st.unwrap(SStatement.class);
            st.executeUpdate("CREATE TABLE api_logged (id INT)");
            assertEquals(1, st.executeUpdate("INSERT INTO api_logged VALUES (7)"));
            List<String> updateIds = statement.getQueryIds();
            assertEquals(1, updateIds.size());
            // fromString throws if the id is not in UUID form.
            UUID.fromString(updateIds.get(0));
            assertEquals(List.of("INFO  : Compiling statement: INSERT INTO api_logged VALUES (7)"),
                statement.getQueryLog(false, 1));
            assertTrue(statement.hasMoreLogs());
            // The first line returned here is the one after the line already read, so the two
            // calls walk through the same log.
            assertEquals("INFO  : Executing statement: INSERT INTO api_logged VALUES (7)",
                statement.getQueryLog(true, 10).get(0));

            ResultSet rs = st.executeQuery("SELECT id FROM api_logged");
            List<String> queryIds = statement.getQueryIds();
            assertEquals(1, queryIds.size());
            // Each execution gets a new id, and getQueryIds holds only the latest one.
            assertNotEquals(updateIds, queryIds);
            // The log now follows the new query, starting again from its compiling line.
            assertEquals("INFO  : Compiling statement: SELECT id FROM api_logged", statement.getQueryLog(false, 10).get(0));
            assertEquals(List.of("7"), column(rs, "id"));
        }
    }

    @Test
    void catalogCallsListWhatWasCreated() throws Exception {
        try (Connection c = connect(""); Statement st = c.createStatement()) {
            st.execute("CREATE SCHEMA api_shop");
            st.execute("CREATE TABLE api_shop.customers (id INT PRIMARY KEY, name VARCHAR(30))");
            st.execute("CREATE TABLE api_shop.orders (id INT PRIMARY KEY, customer INT REFERENCES api_shop.customers(id))");
            DatabaseMetaData md = c.getMetaData();

            assertEquals("Spark SQL", md.getDatabaseProductName());
            assertEquals(TestConnections.endpoint().getProductVersion(), md.getDatabaseProductVersion());
            assertEquals("DatabricksJDBC", md.getDriverName());
            // The driver reports a fixed version string.
            assertEquals("02.07.03.1010", md.getDriverVersion());
            assertEquals("`", md.getIdentifierQuoteString());
            assertEquals(1, column(md.getCatalogs(), "TABLE_CAT").size());
            assertTrue(column(md.getSchemas(), "TABLE_SCHEM").contains("api_shop"));
            // The tables come back in name order.
            assertEquals(List.of("customers", "orders"), column(md.getTables(null, "api_shop", "%", null), "TABLE_NAME"));
            ResultSet columns = md.getColumns(null, "api_shop", "customers", null);
            assertTrue(columns.next());
            assertEquals("id", columns.getString("COLUMN_NAME"));
            assertEquals(Types.INTEGER, columns.getInt("DATA_TYPE"));
            assertTrue(columns.next());
            assertEquals("name", columns.getString("COLUMN_NAME"));
            assertEquals(Types.VARCHAR, columns.getInt("DATA_TYPE"));
            assertEquals(30, columns.getInt("COLUMN_SIZE"));
            assertEquals(2, columns.getInt("ORDINAL_POSITION"));
            assertFalse(columns.next());
            assertEquals(List.of("id"), column(md.getPrimaryKeys(null, "api_shop", "customers"), "COLUMN_NAME"));
            assertEquals(List.of("customer"), column(md.getImportedKeys(null, "api_shop", "orders"), "FKCOLUMN_NAME"));
            assertEquals(List.of("orders"), column(md.getExportedKeys(null, "api_shop", "customers"), "FKTABLE_NAME"));
            // The alias registers a function in the schema, which getFunctions then lists.
            st.execute("CREATE ALIAS api_shop.twice FOR \"java.lang.Math.abs(int)\"");
            assertEquals(List.of("twice"), column(md.getFunctions(null, "api_shop", "%"), "FUNCTION_NAME"));
        }
    }

    @Test
    void catalogAnswersFollowSettingsAndConnection() throws Exception {
        // With EnablePKFK=0, key calls return no rows but still use the standard JDBC column
        // layout.
        try (Connection c = connect("EnablePKFK=0;PushdownCatalogFunctionFilters=0"); Statement st = c.createStatement()) {
            st.execute("CREATE SCHEMA api_meta");
            st.execute("CREATE TABLE api_meta.t_parent (id INT PRIMARY KEY, born DATE, note VARCHAR(10))");
            // The unescaped underscore wildcard would match this table too, which is what the
            // escaped pattern at the end rules out.
            st.execute("CREATE TABLE api_meta.tXparent (id INT)");
            DatabaseMetaData md = c.getMetaData();

            ResultSet note = md.getColumns(null, "api_meta", "t_parent", "note");
            assertTrue(note.next());
            // Filtering by column name returns only note, still at its table position 3.
            assertEquals(3, note.getInt("ORDINAL_POSITION"));
            assertFalse(note.next());
            ResultSet keys = md.getPrimaryKeys(null, "api_meta", "t_parent");
            assertFalse(keys.next());
            // PK_NAME is the sixth column of the JDBC getPrimaryKeys layout.
            assertEquals("PK_NAME", keys.getMetaData().getColumnLabel(6));
            ResultSet imported = md.getImportedKeys(null, "api_meta", "t_parent");
            assertFalse(imported.next());
            // The JDBC getImportedKeys layout has 14 columns, with FKCOLUMN_NAME in eighth place.
            assertEquals(14, imported.getMetaData().getColumnCount());
            assertEquals("FKCOLUMN_NAME", imported.getMetaData().getColumnLabel(8));
            assertEquals(List.of(c.getCatalog()), column(md.getCatalogs(), "TABLE_CAT"));
            assertEquals(3, md.getDatabaseMajorVersion());
            assertEquals(5, md.getDatabaseMinorVersion());
            assertEquals(TestConnections.UID, md.getUserName());
            // t followed by the escape string and _parent matches a literal underscore only, so
            // tXparent drops out.
            assertEquals(List.of("t_parent"),
                column(md.getTables(null, "api_meta", "t" + md.getSearchStringEscape() + "_parent", null), "TABLE_NAME"));
        }
        try (SparkEndpointStandIn older = new SparkEndpointStandIn(null, null)) {
            older.setProtocolVersion(TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V3);
            older.start();
            try (Connection c = TestConnections.connect("jdbc:spark://127.0.0.1:" + older.getBinaryPort()
                + "/default;transportMode=binary;ssl=0;AuthMech=0")) {
                assertEquals(List.of("default"), column(c.getMetaData().getSchemas(), "TABLE_SCHEM"));
            }
        }
    }

    @Test
    void schemaSwitchAppliesToLaterStatements() throws Exception {
        try (Connection c = connect(""); Statement st = c.createStatement()) {
            assertEquals("default", c.getSchema());
            st.execute("CREATE SCHEMA api_other");
            c.setSchema("api_other");
            assertEquals("api_other", c.getSchema());
            // The unqualified name lands in the schema set just before.
            st.executeUpdate("CREATE TABLE placed (x INT)");
            assertEquals(List.of("placed"), column(c.getMetaData().getTables(null, "api_other", "%", null), "TABLE_NAME"));
        }
    }

    @Test
    void longQueryIsCancelledOrTimedOut() throws Exception {
        try (Connection c = connect(""); Statement st = c.createStatement()) {
            AtomicBoolean done = new AtomicBoolean();
            // Cancelling every 300 ms until done covers a cancel that lands before the query has
            // started.
            Thread canceller = new Thread(() -> {
                try {
                    while (!done.get()) {
                        Thread.sleep(300);
                        st.cancel();
                    }
                } catch (Exception e) {
                    // Rethrowing only ends this thread; the main thread's assertions decide the
                    // test.
                    throw new IllegalStateException(e);
                }
            });
            canceller.start();
            SQLException cancelled = assertThrows(SQLException.class, () -> st.executeQuery(LONG_QUERY));
            // The thread is stopped and joined before asserting, so no late cancel hits the
            // queries that follow.
            done.set(true);
            canceller.join();
            // HY008 is the SQLSTATE for an operation cancelled.
            assertEquals("HY008", cancelled.getSQLState(), cancelled.getMessage());

            st.setQueryTimeout(1);
            // A one-second timeout ends the query with SQLTimeoutException and state HYT00.
            SQLException timedOut = assertThrows(SQLTimeoutException.class, () -> st.executeQuery(LONG_QUERY));
            assertEquals("HYT00", timedOut.getSQLState(), timedOut.getMessage());

            // A timeout of 0 means no limit, and the statement is still usable after both
            // failures.
            st.setQueryTimeout(0);
            assertEquals(List.of("1"), column(st.executeQuery("SELECT 1 AS one"), "one"));
        }
    }

    @Test
    void errorsCarryMessageAndState() throws Exception {
        try (Connection c = connect("")) {
            Statement st = c.createStatement();
            SQLException failed = assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM api_missing"));
            // A 42S state is in the class for a missing base table or view.
            assertTrue(failed.getSQLState().startsWith("42S"), failed.getSQLState());
            assertTrue(failed.getMessage().contains("Table \"api_missing\" not found"), failed.getMessage());

            PreparedStatement ps = c.prepareStatement("SELECT ? AS v");
            // The query has one marker, so index 2 gives 07009, invalid descriptor index.
            assertEquals("07009", assertThrows(SQLException.class, () -> ps.setInt(2, 1)).getSQLState());

            st.close();
            // A closed statement, and below a closed connection, both report HY010, function
            // sequence error.
            assertEquals("HY010", assertThrows(SQLException.class, () -> st.executeQuery("SELECT 1")).getSQLState());
            c.close();
            assertTrue(c.isClosed());
            // The try block closes the connection again at its end; by the JDBC contract, closing
            // a connection that is already closed does nothing.
            assertEquals("HY010", assertThrows(SQLException.class, c::createStatement).getSQLState());
        }
    }
}
