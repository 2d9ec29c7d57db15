package com.nortevik.client.dsi.dataengine.utilities;

/**
 * Names the metadata columns that catalog-function filters apply to.
 */
public enum MetadataSourceColumnTag {
    CATALOG_NAME,
    SCHEMA_NAME,
    TABLE_NAME,
    COLUMN_NAME,
    PROCEDURE_NAME
}
