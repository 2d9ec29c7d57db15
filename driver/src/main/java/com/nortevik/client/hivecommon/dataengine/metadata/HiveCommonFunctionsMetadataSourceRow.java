/*
 * Holds one row of function metadata as fixed values: the constructor sets all six fields once and
 * each getter returns its field unchanged.
 */
package com.nortevik.client.hivecommon.dataengine.metadata;

/**
 * One row of the functions metadata.
 */
public class HiveCommonFunctionsMetadataSourceRow {
    private final String m_catalog;
    private final String m_schema;
    private final String m_functionName;
    private final String m_remarks;
    private final int m_functionType;
    private final String m_specificName;

    /**
     * @param functionType one of the DatabaseMetaData.function* result kinds
     */
    public HiveCommonFunctionsMetadataSourceRow(String catalog, String schema, String functionName, String remarks,
            int functionType, String specificName) {
        // Arguments are stored as given with no checks, so a null name or remarks comes back as
        // null from its getter.
        m_catalog = catalog;
        m_schema = schema;
        m_functionName = functionName;
        m_remarks = remarks;
        m_functionType = functionType;
        m_specificName = specificName;
    }

    public String getCatalog() {
        return m_catalog;
    }

    public String getSchema() {
        return m_schema;
    }

    public String getFunctionName() {
        return m_functionName;
    }

    public String getRemarks() {
        return m_remarks;
    }

    /**
     * The kind number is returned exactly as passed; nothing checks it against the
     * DatabaseMetaData constants.
     */
    public int getFunctionType() {
        return m_functionType;
    }

    public String getSpecificName() {
        return m_specificName;
    }
}
