/*
 * Answers JDBC metadata calls for one SConnection. Catalog calls ask the connection's HS2Client,
 * passing the catalog as an exact filter and the schema and name patterns as search patterns. The
 * returned rows are copied into object arrays and handed, with the column names and types of the
 * matching constant tables, to result, which builds an SForwardResultSet. Patterns the server does
 * not apply are applied here by matches. The key calls read a server operation through
 * readServerRows, or return an empty result when keys are off. Other answers come from driver or
 * connection properties, fixed values, or SQLFeatureNotSupportedException.
 */
package com.nortevik.client.jdbc.common;

import com.nortevik.client.dsi.core.impl.DSIDriverSingleton;
import com.nortevik.client.dsi.core.utilities.Variant;
import com.nortevik.client.dsi.dataengine.utilities.ColumnMetadata;
import com.nortevik.client.dsi.dataengine.utilities.DataWrapper;
import com.nortevik.client.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortevik.client.dsi.dataengine.utilities.Nullable;
import com.nortevik.client.dsi.dataengine.utilities.TypeMetadata;
import com.nortevik.client.hivecommon.api.HS2Client;
import com.nortevik.client.hivecommon.api.HiveOperationContext;
import com.nortevik.client.hivecommon.api.HiveServer2BaseBuffer;
import com.nortevik.client.hivecommon.api.RowsetBuffer;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonConnection;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.dataengine.metadata.HiveCommonColumnMetadata;
import com.nortevik.client.hivecommon.dataengine.metadata.HiveCommonFunctionsMetadataSourceRow;
import com.nortevik.client.hivecommon.dataengine.metadata.HiveCommonSchemasMetadataSourceRow;
import com.nortevik.client.hivecommon.dataengine.metadata.HiveCommonTablesMetadataSourceRow;
import com.nortevik.client.jdbc.utils.HivePkFkAPINotSupportedException;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The metadata of the server and its catalog, from the client's catalog calls and the driver and connection
 * properties.
 */
public class SDatabaseMetaData implements DatabaseMetaData {

    /** Driver property: the driver name. */
    private static final int DRIVER_NAME_PROPERTY = 3;

    /** Driver property: the driver version. */
    private static final int DRIVER_VERSION_PROPERTY = 5;

    /** Connection property: the identifier quote string. */
    private static final int IDENTIFIER_QUOTE_PROPERTY = 58;

    /** Connection property: "Y" if the data source is read-only, "N" if not. */
    private static final int READ_ONLY_PROPERTY = 80;

    /** Connection property: the vendor's term for a schema. */
    private static final int SCHEMA_TERM_PROPERTY = 139;

    /**
     * Column names of the getTables result; each row that getTables builds has 10 values in this
     * order, with all the type and reference columns left null.
     */
    private static final String[] TABLE_COLUMNS = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE",
        "REMARKS", "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION" };

    /**
     * Column names of the getColumns result; it is parallel to COLUMN_TYPES, 24 entries each, and
     * each row of getColumns fills the same 24 positions.
     */
    private static final String[] COLUMN_COLUMNS = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME",
        "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE",
        "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION",
        "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE", "IS_AUTOINCREMENT",
        "IS_GENERATEDCOLUMN" };

    /**
     * Entry i is the SQL type of COLUMN_COLUMNS[i], so the two arrays must change together; for
     * example SOURCE_DATA_TYPE is SMALLINT at index 21.
     */
    private static final int[] COLUMN_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
        Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER,
        Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR,
        Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.VARCHAR, Types.VARCHAR };

    /**
     * Column names of the getFunctions result, parallel to FUNCTION_TYPES.
     */
    private static final String[] FUNCTION_COLUMNS = { "FUNCTION_CAT", "FUNCTION_SCHEM", "FUNCTION_NAME",
        "REMARKS", "FUNCTION_TYPE", "SPECIFIC_NAME" };

    /**
     * FUNCTION_TYPE is SMALLINT, which is why getFunctions casts the server's value to short.
     */
    private static final int[] FUNCTION_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
        Types.SMALLINT, Types.VARCHAR };

    /**
     * Used only for the empty primary key result; rows that come from the server carry the columns
     * the server describes.
     */
    private static final String[] PRIMARY_KEY_COLUMNS = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME",
        "KEY_SEQ", "PK_NAME" };

    private static final int[] PRIMARY_KEY_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
        Types.SMALLINT, Types.VARCHAR };

    /**
     * Used only for the empty cross-reference result; rows that come from the server carry the
     * columns the server describes.
     */
    private static final String[] FOREIGN_KEY_COLUMNS = { "PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME",
        "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE",
        "DELETE_RULE", "FK_NAME", "PK_NAME", "DEFERRABILITY" };

    /**
     * Parallel to FOREIGN_KEY_COLUMNS, 14 entries each.
     */
    private static final int[] FOREIGN_KEY_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
        Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.SMALLINT, Types.SMALLINT,
        Types.VARCHAR, Types.VARCHAR, Types.SMALLINT };

    /**
     * The connection whose session, client and properties every answer is drawn from.
     */
    private final SConnection m_connection;

    /**
     * Package access: SConnection creates one for getMetaData and isReadOnly.
     */
    SDatabaseMetaData(SConnection connection) {
        m_connection = connection;
    }

    private HiveJDBCCommonConnection getDSIConnection() {
        return m_connection.getDSIConnection();
    }

    private HS2Client getClient() {
        // The client is cast to HS2Client, so every call that uses it requires the connection's
        // client to be one.
        return (HS2Client) getDSIConnection().getHiveClient();
    }

    private String getConnectionProperty(int key) {
        // A property the connection lacks gives null instead of throwing.
        Variant value = getDSIConnection().getProperty(key);
        return null == value ? null : value.getString();
    }

    /*
     * Makes a result set of rows given as a list, with columns of the given names and SQL types.
     */
    private static ResultSet result(String[] names, int[] types, List<Object[]> rows) throws SQLException {
        // Names and types are read by the same index, so the types array needs at least as many
        // entries as the names; every column is marked nullable.
        List<ColumnMetadata> columns = new ArrayList<ColumnMetadata>(names.length);
        try {
            for (int i = 0; i < names.length; i++) {
                ColumnMetadata column = new ColumnMetadata(TypeMetadata.createTypeMetadata(types[i]));
                column.setName(names[i]);
                column.setLabel(names[i]);
                column.setNullable(Nullable.NULLABLE);
                columns.add(column);
            }
        } catch (ErrorException e) {
            // TypeMetadata creation can fail with an ErrorException, which is converted to
            // SQLException like the other errors here.
            throw SConnection.toSQLException(e);
        }
        // The rows are not checked against the columns; each row must already hold one value per
        // name in the same order.
        return new SForwardResultSet(columns, rows);
    }

    /**
     * For results whose columns are all text; for example varchars(2) gives two VARCHAR types.
     */
    private static int[] varchars(int count) {
        int[] types = new int[count];
        Arrays.fill(types, Types.VARCHAR);
        return types;
    }

    /*
     * The injected filter of a catalog call: the catalog, an exact name.
     */
    private static Map<MetadataSourceColumnTag, String> catalogFilter(String catalog) {
        Map<MetadataSourceColumnTag, String> filters = new HashMap<MetadataSourceColumnTag, String>();
        // The catalog is stored as given, including null; the catalog is never passed as a search
        // pattern.
        filters.put(MetadataSourceColumnTag.CATALOG_NAME, catalog);
        return filters;
    }

    /*
     * The search patterns of a catalog call, in the order of MetadataUtils: catalog (given as a filter), schema,
     * table or function, column.
     */
    private static ArrayList<String> patterns(String schemaPattern, String namePattern, String columnPattern) {
        // Index 0 stays null because the catalog goes in the filter map; a null column pattern
        // means the server is not asked to filter columns.
        return new ArrayList<String>(Arrays.asList(null, schemaPattern, namePattern, columnPattern));
    }

    /*
     * True if the name matches the JDBC search pattern: % any text, _ any character, \ escapes; null matches all.
     */
    private static boolean matches(String pattern, String name) {
        // A null pattern means no filter, so every name matches, even a null one.
        if (null == pattern) {
            return true;
        }
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // A backslash quotes the next character literally; a backslash at the very end has
            // nothing to escape and is matched as itself.
            if ('\\' == c && i + 1 < pattern.length()) {
                regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else if ('%' == c) {
                regex.append(".*");
            } else if ('_' == c) {
                regex.append('.');
            } else {
                // Every other character is quoted, so regex characters such as a dot or a bracket
                // in a name match only themselves.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // Matching is case-insensitive and DOTALL lets % span line breaks; a null name never
        // matches a non-null pattern. For example "a\_b%" becomes a literal a, a literal _, a
        // literal b and then .*, so it matches "A_bc" but not "axbc".
        return null != name && Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
            .matcher(name).matches();
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Returns the SConnection this object was made from, not the DSI connection.
        return m_connection;
    }

    /**
     * With PushdownCatalogFunctionFilters off, only the current catalog is listed.
     */
    @Override
    public ResultSet getCatalogs() throws SQLException {
        LogUtilities.logFunctionEntrance(getDSIConnection().getConnectionLog());
        try {
            List<Object[]> rows = new ArrayList<Object[]>();
            // With pushdown on, the server lists every catalog; with it off, the single row is the
            // client's current catalog.
            for (String catalog : getClient().m_settings.m_pushdownCatalogFunctionFilters ? getClient().getCatalogs(null)
                : Arrays.asList(getClient().getCurrentCatalog())) {
                rows.add(new Object[] { catalog });
            }
            // A one-column result whose single column is TABLE_CAT.
            return result(new String[] { "TABLE_CAT" }, varchars(1), rows);
        } catch (ErrorException e) {
            throw SConnection.toSQLException(e);
        }
    }

    @Override
    public ResultSet getSchemas() throws SQLException {
        // Null catalog and null pattern: every schema the server returns is listed.
        return getSchemas(null, null);
    }

    /**
     * The server lists every schema of the catalog; the schema pattern is applied here.
     */
    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        LogUtilities.logFunctionEntrance(getDSIConnection().getConnectionLog());
        try {
            List<Object[]> rows = new ArrayList<Object[]>();
            // Only the catalog goes to the server; no patterns are passed, so the schema filter
            // below does all the narrowing.
            for (HiveCommonSchemasMetadataSourceRow row : getClient().getSchemas(catalogFilter(catalog), null, null)) {
                if (matches(schemaPattern, row.getSchema())) {
                    // TABLE_SCHEM comes before TABLE_CATALOG, the JDBC order for this result.
                    rows.add(new Object[] { row.getSchema(), row.getCatalog() });
                }
            }
            return result(new String[] { "TABLE_SCHEM", "TABLE_CATALOG" }, varchars(2), rows);
        } catch (ErrorException e) {
            throw SConnection.toSQLException(e);
        }
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
        throws SQLException {
        LogUtilities.logFunctionEntrance(getDSIConnection().getConnectionLog());
        try {
            List<Object[]> rows = new ArrayList<Object[]>();
            // The server applies the schema and table patterns; the table types are filtered
            // below.
            for (HiveCommonTablesMetadataSourceRow row : getClient().getTables(catalogFilter(catalog),
                patterns(schemaPattern, tableNamePattern, null), null)) {
                // A null types array keeps every table; the match is exact and case-sensitive
                // through List.contains, and an empty array keeps no tables.
                if (null == types || Arrays.asList(types).contains(row.getTableType())) {
                    rows.add(new Object[] { row.getCatalog(), row.getSchema(), row.getTableName(), row.getTableType(),
                        row.getRemarks(), null, null, null, null, null });
                }
            }
            return result(TABLE_COLUMNS, varchars(TABLE_COLUMNS.length), rows);
        } catch (ErrorException e) {
            throw SConnection.toSQLException(e);
        }
    }

    /**
     * The server lists every column of the tables, so ORDINAL_POSITION counts the table's own columns; the column
     * pattern is applied here.
     */
    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
        String columnNamePattern) throws SQLException {
        LogUtilities.logFunctionEntrance(getDSIConnection().getConnectionLog());
        List<HiveCommonColumnMetadata> columns;
        try {
            // Columns are fetched for every matching table with no column pattern, so the ordinal
            // position can count all of a table's columns before filtering.
            columns = getClient().getColumns(catalogFilter(catalog),
                patterns(schemaPattern, tableNamePattern, null), null);
        } catch (Exception e) {
            // Any exception is converted here, not only ErrorException; a non-driver exception
            // gets the default SQLSTATE.
            throw SConnection.toSQLException(e);
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        String table = null;
        int position = 0;
        for (HiveCommonColumnMetadata column : columns) {
            // A null name part becomes the text "null", which still compares equal across the
            // columns of the same table.
            String qualifiedTable = column.getCatalogName() + '.' + column.getSchemaName() + '.' + column.getTableName();
            // The count restarts at 1 whenever the qualified name changes, relying on each table's
            // columns arriving together; for example columns a, b of db.s.t1 then c of db.s.t2 get
            // 1, 2, 1.
            position = qualifiedTable.equals(table) ? position + 1 : 1;
            table = qualifiedTable;
            // Filtering after counting keeps positions table-relative: with pattern "c" on columns
            // a, b, c, only c is listed and it keeps position 3.
            if (!matches(columnNamePattern, column.getName())) {
                continue;
            }
            TypeMetadata type = column.getTypeMetadata();
            // Signed types count as numeric: they get a scale as DECIMAL_DIGITS and 10 as
            // NUM_PREC_RADIX, while TIMESTAMP also gets its scale.
            boolean isNumeric = type.isSigned();
            boolean isText = Types.CHAR == type.getType() || Types.VARCHAR == type.getType();
            // A missing nullability is reported as Nullable.UNKNOWN, whose int value then drives
            // both NULLABLE and IS_NULLABLE.
            int nullable = (null == column.getNullable() ? Nullable.UNKNOWN : column.getNullable()).getIntValue();
            // The (int) cast boxes DATA_TYPE as Integer, the Java type of its INTEGER column.
            // COLUMN_SIZE is the client's binary column size for BINARY columns and the column
            // length otherwise. CHAR_OCTET_LENGTH is given only for CHAR and VARCHAR columns.
            // IS_NULLABLE is "YES" or "NO" for the two known states and "" for anything else, and
            // IS_AUTOINCREMENT and IS_GENERATEDCOLUMN are always "NO".
            rows.add(new Object[] { column.getCatalogName(), column.getSchemaName(), column.getTableName(),
                column.getName(), (int) type.getType(), type.getTypeName(),
                Types.BINARY == type.getType() ? getClient().getBinaryColumnSize() : column.getColumnLength(), null,
                isNumeric || Types.TIMESTAMP == type.getType() ? Integer.valueOf(type.getScale()) : null,
                isNumeric ? Integer.valueOf(10) : null, nullable, column.getComment(), null, null, null,
                isText ? Integer.valueOf(column.getColumnLength()) : null, position,
                columnNullable == nullable ? "YES" : (columnNoNulls == nullable ? "NO" : ""), null, null, null,
                null, "NO", "NO" });
        }
        return result(COLUMN_COLUMNS, COLUMN_TYPES, rows);
    }

    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern)
        throws SQLException {
        LogUtilities.logFunctionEntrance(getDSIConnection().getConnectionLog());
        try {
            List<Object[]> rows = new ArrayList<Object[]>();
            // The server applies the schema and function patterns; every returned row is kept.
            for (HiveCommonFunctionsMetadataSourceRow row : getClient().getFunctions(catalogFilter(catalog),
                patterns(schemaPattern, functionNamePattern, null), null)) {
                rows.add(new Object[] { row.getCatalog(), row.getSchema(), row.getFunctionName(), row.getRemarks(),
                    (short) row.getFunctionType(), row.getSpecificName() });
            }
            return result(FUNCTION_COLUMNS, FUNCTION_TYPES, rows);
        } catch (ErrorException e) {
            throw SConnection.toSQLException(e);
        }
    }

    /**
     * With EnablePKFK off, or a server without the key calls, there are no keys: an empty result with the JDBC
     * columns, and no server call.
     */
    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        LogUtilities.logFunctionEntrance(getDSIConnection().getConnectionLog());
        try {
            // Both the EnablePKFK setting and the server's support are checked before any key
            // request is sent; either one missing gives an empty result with the JDBC columns.
            if (!getClient().m_settings.m_enablePKFK || !getClient().IsSupportPrimaryKeysForeignKeys()) {
                return result(PRIMARY_KEY_COLUMNS, PRIMARY_KEY_TYPES, new ArrayList<Object[]>());
            }
            // The list order is catalog, schema, table; the rows and their columns come from the
            // server operation.
            return readServerRows(getClient().GetPrimaryKeys(new ArrayList<String>(Arrays.asList(catalog, schema,
                table)), null));
        } catch (ErrorException e) {
            throw SConnection.toSQLException(e);
        } catch (HivePkFkAPINotSupportedException e) {
            // A server that rejects the key request is treated like one without the key calls:
            // empty result, no error.
            return result(PRIMARY_KEY_COLUMNS, PRIMARY_KEY_TYPES, new ArrayList<Object[]>());
        }
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        // Imported keys are the ones held by the given table, so it fills the foreign side and the
        // parent side is left null.
        return getCrossReference(null, null, null, catalog, schema, table);
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        // Exported keys are the ones referring to the given table, so it fills the parent side and
        // the foreign side is left null.
        return getCrossReference(catalog, schema, table, null, null, null);
    }

    /**
     * With EnablePKFK off, or a server without the key calls, there are no keys: an empty result with the JDBC
     * columns, and no server call.
     */
    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
        String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        LogUtilities.logFunctionEntrance(getDSIConnection().getConnectionLog());
        try {
            if (!getClient().m_settings.m_enablePKFK || !getClient().IsSupportPrimaryKeysForeignKeys()) {
                return result(FOREIGN_KEY_COLUMNS, FOREIGN_KEY_TYPES, new ArrayList<Object[]>());
            }
            // The six names go in one list: parent catalog, schema and table, then foreign
            // catalog, schema and table.
            return readServerRows(getClient().GetForeignKeys(new ArrayList<String>(Arrays.asList(parentCatalog,
                parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable)), null));
        } catch (ErrorException e) {
            throw SConnection.toSQLException(e);
        } catch (HivePkFkAPINotSupportedException e) {
            return result(FOREIGN_KEY_COLUMNS, FOREIGN_KEY_TYPES, new ArrayList<Object[]>());
        }
    }

    /*
     * Reads every row of a metadata operation of the server, with the columns the server describes.
     */
    private ResultSet readServerRows(HiveOperationContext context) throws ErrorException, SQLException {
        // The operation is closed in the finally block whether reading succeeds or fails, so the
        // server never keeps it open after this call.
        HS2Client client = getClient();
        try {
            // An operation still running is polled to completion first; its metadata and rows are
            // read only afterwards.
            if (!context.m_isExecutionComplete) {
                context = client.pollForOperationCompletion(context);
            }
            List<ColumnMetadata> columns = client.getResultSetMetadata(context);
            RowsetBuffer<HiveServer2BaseBuffer> buffer = client.makeRowsetBuffer(context);
            List<Object[]> rows = new ArrayList<Object[]>();
            DataWrapper data = new DataWrapper();
            // Each pass fetches one batch into the same buffer; a batch reported as having no rows
            // ends the loop even if the server claims more.
            do {
                client.fetchRows(context, buffer);
                if (!buffer.m_bufferHasMoreRows) {
                    break;
                }
                for (int r = 0; r < buffer.getNumRows(); r++) {
                    Object[] row = new Object[columns.size()];
                    for (int c = 0; c < row.length; c++) {
                        // Values are read cell by cell through the one DataWrapper, using each
                        // column's SQL type from the server's metadata.
                        buffer.getBuffer().getData(c, 0, 0, data, r, columns.get(c).getTypeMetadata().getType(),
                            context.m_operation, client.m_settings);
                        // The value is copied out at once, because the next getData call
                        // overwrites the wrapper.
                        row[c] = data.getObject();
                    }
                    rows.add(row);
                }
            } while (context.m_serverHasMoreRows);
            return new SForwardResultSet(columns, rows);
        } finally {
            client.closeOperation(context);
        }
    }

    @Override
    public String getDatabaseProductName() throws SQLException {
        // Comes from the database information the client holds for its session.
        return getClient().getDatabaseMetadataInfo().getDbmsName();
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException {
        return getClient().getDatabaseMetadataInfo().getDbmsVersion();
    }

    @Override
    public String getDriverName() throws SQLException {
        // Read from the driver's properties; this requires a driver instance to exist.
        return DSIDriverSingleton.getInstance().getProperty(DRIVER_NAME_PROPERTY).getString();
    }

    @Override
    public String getDriverVersion() throws SQLException {
        return DSIDriverSingleton.getInstance().getProperty(DRIVER_VERSION_PROPERTY).getString();
    }

    @Override
    public int getDriverMajorVersion() {
        // Fixed at build time by the common driver class, not read from any property.
        return HiveJDBCCommonDriver.DRIVER_MAJOR_VERSION;
    }

    @Override
    public int getDriverMinorVersion() {
        return HiveJDBCCommonDriver.DRIVER_MINOR_VERSION;
    }

    @Override
    public String getIdentifierQuoteString() throws SQLException {
        // Null when the connection does not have this property.
        return getConnectionProperty(IDENTIFIER_QUOTE_PROPERTY);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        // Any value other than "Y", including a missing property, gives false.
        return "Y".equals(getConnectionProperty(READ_ONLY_PROPERTY));
    }

    @Override
    public String getSchemaTerm() throws SQLException {
        return getConnectionProperty(SCHEMA_TERM_PROPERTY);
    }

    @Override
    public boolean supportsTransactions() throws SQLException {
        // The connection's claim setting decides this, independent of getAutoCommit and commit.
        return getDSIConnection().isClaimTransactionSupport();
    }

    @Override
    public int getDefaultTransactionIsolation() throws SQLException {
        // Matches the isolation that SConnection reports and the only level it accepts.
        return Connection.TRANSACTION_NONE;
    }

    /**
     * The server keeps the names of schemas, tables and columns in lower case.
     */
    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException {
        return true;
    }

    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException {
        return false;
    }

    @Override
    public String getSQLKeywords() throws SQLException {
        return "";
    }

    @Override
    public String getExtraNameCharacters() throws SQLException {
        return "";
    }

    /**
     * The major part of the server version the session read, major[.minor[.patch]].
     */
    @Override
    public int getDatabaseMajorVersion() throws SQLException {
        // Takes the part before the first dot; for example "3.1.2" gives 3. A version whose first
        // part is not a number throws NumberFormatException.
        return Integer.parseInt(getDatabaseProductVersion().split("\\.")[0]);
    }

    /**
     * The minor part of the server version the session read; 0 if it has none.
     */
    @Override
    public int getDatabaseMinorVersion() throws SQLException {
        return Integer.parseInt((getDatabaseProductVersion() + ".0").split("\\.")[1]);
    }

    /**
     * The UID setting of the connection.
     */
    @Override
    public String getUserName() throws SQLException {
        // Returns the user name from the client's settings as configured, without asking the
        // server.
        return getClient().m_settings.m_username;
    }

    /**
     * The escape of the patterns of the catalog calls, which matches() honours.
     */
    @Override
    public String getSearchStringEscape() throws SQLException {
        // A single backslash, the same escape that matches honours in the patterns it applies
        // here.
        return "\\";
    }

    /**
     * Each of these throws whenever it is called; none of them asks the server or checks whether
     * the connection is open.
     */
    public boolean allProceduresAreCallable() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean allTablesAreSelectable() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public String getURL() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean nullsAreSortedHigh() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean nullsAreSortedLow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean nullsAreSortedAtStart() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean nullsAreSortedAtEnd() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean usesLocalFiles() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean usesLocalFilePerTable() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsMixedCaseIdentifiers() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean storesMixedCaseIdentifiers() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public String getNumericFunctions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public String getStringFunctions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public String getSystemFunctions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public String getTimeDateFunctions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsAlterTableWithAddColumn() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsAlterTableWithDropColumn() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsColumnAliasing() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean nullPlusNonNullIsNull() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsConvert() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsConvert(int fromType, int toType) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsTableCorrelationNames() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsExpressionsInOrderBy() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsOrderByUnrelated() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsGroupBy() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsGroupByUnrelated() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsGroupByBeyondSelect() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsLikeEscapeClause() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsMultipleResultSets() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsMultipleTransactions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsNonNullableColumns() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsMinimumSQLGrammar() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsCoreSQLGrammar() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsExtendedSQLGrammar() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsANSI92EntryLevelSQL() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsANSI92IntermediateSQL() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsANSI92FullSQL() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsIntegrityEnhancementFacility() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsOuterJoins() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsFullOuterJoins() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsLimitedOuterJoins() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public String getProcedureTerm() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public String getCatalogTerm() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean isCatalogAtStart() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public String getCatalogSeparator() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsSchemasInDataManipulation() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsSchemasInProcedureCalls() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsSchemasInTableDefinitions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsSchemasInIndexDefinitions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsCatalogsInDataManipulation() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsPositionedDelete() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsPositionedUpdate() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsSelectForUpdate() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsStoredProcedures() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsSubqueriesInComparisons() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsSubqueriesInExists() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsSubqueriesInIns() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsSubqueriesInQuantifieds() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsCorrelatedSubqueries() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsUnion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsUnionAll() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxBinaryLiteralLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxCharLiteralLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxColumnNameLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxColumnsInGroupBy() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxColumnsInIndex() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxColumnsInOrderBy() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxColumnsInSelect() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxColumnsInTable() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxConnections() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxCursorNameLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxIndexLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxSchemaNameLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxProcedureNameLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxCatalogNameLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxRowSize() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxStatementLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxStatements() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxTableNameLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxTablesInSelect() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxUserNameLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getTableTypes() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getTypeInfo() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsResultSetType(int type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean ownUpdatesAreVisible(int type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean ownDeletesAreVisible(int type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean ownInsertsAreVisible(int type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean othersUpdatesAreVisible(int type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean othersDeletesAreVisible(int type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean othersInsertsAreVisible(int type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean updatesAreDetected(int type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean deletesAreDetected(int type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean insertsAreDetected(int type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The only member of this block that returns a value instead of throwing.
     */
    public boolean supportsBatchUpdates() throws SQLException { return true; }
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsSavepoints() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsNamedParameters() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsMultipleOpenResults() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsGetGeneratedKeys() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsResultSetHoldability(int holdability) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getResultSetHoldability() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getSQLStateType() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean locatorsUpdateCopy() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsStatementPooling() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public RowIdLifetime getRowIdLifetime() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getClientInfoProperties() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean generatedKeyAlwaysReturned() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getJDBCMajorVersion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getJDBCMinorVersion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Unlike SConnection, this metadata object cannot be unwrapped; both wrapper methods always
     * throw.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
