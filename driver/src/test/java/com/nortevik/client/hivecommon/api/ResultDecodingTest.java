/*
 * Checks that typed values and NULLs read back the same whether the driver decodes column-based or
 * row-based results. The columnar case uses the shared endpoint over HTTP. The row-based case
 * starts its own SparkEndpointStandIn on the binary port, reporting HIVE protocol V5. Both cases
 * run readTypedRows, which compares every column of the ten rows against values computed from the
 * row number.
 */
package com.nortevik.client.hivecommon.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.TestConnections;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TProtocolVersion;
import com.nortevik.stubs.SparkEndpointStandIn;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Rows as the client buffers decode them (column-based with NULL bitmaps from HIVE protocol V6 on, row-based
 * before, from an older server the session negotiates down to), behind the licence check.
 */
class ResultDecodingTest
{
    /** Ten rows, so the NULL of row 9 is in the second byte of a column's NULL bitmap. */
    private static final String TYPED_ROWS = "SELECT X AS id"
        + ", CASE WHEN X IN (2, 9) THEN NULL ELSE X * 10 END AS n"
        + ", CASE WHEN X IN (2, 9) THEN NULL ELSE CAST(X * 0.25 AS DECIMAL(10,2)) END AS d"
        + ", CASE WHEN X IN (2, 9) THEN NULL ELSE MOD(X, 2) = 0 END AS b"
        + ", CASE WHEN X IN (2, 9) THEN NULL ELSE DATEADD('DAY', X, DATE '2024-01-01') END AS dt"
        + ", CASE WHEN X IN (2, 9) THEN NULL ELSE TIMESTAMP '2024-01-01 10:00:00.5' END AS ts"
        + ", CASE WHEN X IN (2, 9) THEN NULL ELSE X'4142' END AS bin"
        + ", CASE WHEN X IN (2, 9) THEN NULL ELSE CAST(X AS DOUBLE) / 4 END AS r"
        + " FROM SYSTEM_RANGE(1, 10) ORDER BY X";

    /**
     * Runs once per boolean, and the name shows which decoding path a failure came from.
     */
    @ParameterizedTest(name = "columnar={0}")
    @ValueSource(booleans = { true, false })
    void typedValuesAndNullsDecodeAlike(boolean columnar) throws Exception
    {
        if (columnar)
        {
            // The shared endpoint is not closed here because other tests keep using it.
            readTypedRows(TestConnections.httpUrl(""));
            return;
        }
        // This server is separate because its protocol and version are changed, and
        // try-with-resources closes it after the rows are read. No user or password is given,
        // which matches AuthMech=0 in the URL.
        try (SparkEndpointStandIn older = new SparkEndpointStandIn(null, null))
        {
            // Set before start(), so the session opened by the query works at V5 and gets
            // row-based results.
            older.setProtocolVersion(TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V5);
            older.setProductVersion("2.4.0");
            older.start();
            readTypedRows("jdbc:spark://127.0.0.1:" + older.getBinaryPort() + "/default;transportMode=binary;ssl=0;AuthMech=0");
        }
    }

    private static void readTypedRows(String url) throws Exception
    {
        try (Connection connection = TestConnections.connect(url);
            Statement statement = connection.createStatement();
            ResultSet rs = statement.executeQuery(TYPED_ROWS))
        {
            for (int x = 1; x <= 10; x++)
            {
                assertTrue(rs.next());
                assertEquals(x, rs.getLong("id"));
                if (2 == x || 9 == x)
                {
                    // Columns 2 to 8 are n, d, b, dt, ts, bin and r; each must be NULL through
                    // getObject and set wasNull.
                    for (int c = 2; c <= 8; c++)
                    {
                        assertNull(rs.getObject(c), "row " + x + " column " + c);
                        assertTrue(rs.wasNull());
                    }
                    continue;
                }
                assertEquals(x * 10L, rs.getLong("n"));
                // For x = 3 the query gives CAST(0.75 AS DECIMAL(10,2)), and
                // BigDecimal.valueOf(75, 2) is 0.75 with the same scale of 2, which
                // BigDecimal.equals requires.
                assertEquals(BigDecimal.valueOf(x * 25L, 2), rs.getBigDecimal("d"));
                assertEquals(0 == x % 2, rs.getBoolean("b"));
                assertEquals(Date.valueOf(LocalDate.of(2024, 1, 1).plusDays(x)), rs.getDate("dt"));
                assertEquals(Timestamp.valueOf("2024-01-01 10:00:00.5"), rs.getTimestamp("ts"));
                assertArrayEquals(new byte[] { 'A', 'B' }, rs.getBytes("bin"));
                assertEquals(x / 4.0, rs.getDouble("r"));
                // This covers only the last getter, getDouble, showing that a non-NULL r is not
                // flagged.
                assertFalse(rs.wasNull());
            }
            // Exactly ten rows, with nothing after the last.
            assertFalse(rs.next());
        }
    }
}
