/*
 * Holds one row of table metadata as five strings, set once by the constructor and returned
 * unchanged by the getters.
 */
package com.nortevik.client.hivecommon.dataengine.metadata;

/**
 * One row of the tables metadata.
 */
public class HiveCommonTablesMetadataSourceRow {
    private final String m_catalog;
    private final String m_schema;
    private final String m_tableName;
    private final String m_tableType;
    private final String m_remarks;

    /**
     * @param remarks the table comment, may be null
     */
    public HiveCommonTablesMetadataSourceRow(String catalog, String schema, String tableName, String tableType,
            String remarks) {
        // No argument is checked, so any of them, not only remarks, may be null and is handed back
        // as null by its getter.
        m_catalog = catalog;
        m_schema = schema;
        m_tableName = tableName;
        m_tableType = tableType;
        m_remarks = remarks;
    }

    public String getCatalog() {
        return m_catalog;
    }

    public String getSchema() {
        return m_schema;
    }

    public String getTableName() {
        return m_tableName;
    }

    public String getTableType() {
        return m_tableType;
    }

    public String getRemarks() {
        return m_remarks;
    }
}
