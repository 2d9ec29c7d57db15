package com.nortevik.client.hivecommon;

/**
 * How result set column names are cased (LowerCaseResultSetColumnName).
 */
public enum HiveJDBCCasePreservingAlias {
    SERVER_DETERMINED,
    PRESERVE_CASE,
    LOWERCASE
}
