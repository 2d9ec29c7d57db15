/*
 * Holds one row of schema metadata, a catalog and schema pair fixed at construction and returned
 * unchanged by the two getters.
 */
package com.nortevik.client.hivecommon.dataengine.metadata;

/**
 * One row of the schemas metadata.
 */
public class HiveCommonSchemasMetadataSourceRow {
    private final String m_catalog;
    private final String m_schema;

    public HiveCommonSchemasMetadataSourceRow(String catalog, String schema) {
        m_catalog = catalog;
        m_schema = schema;
    }

    public String getCatalog() {
        return m_catalog;
    }

    public String getSchema() {
        return m_schema;
    }
}
