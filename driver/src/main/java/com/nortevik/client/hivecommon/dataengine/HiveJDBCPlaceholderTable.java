package com.nortevik.client.hivecommon.dataengine;

import com.nortevik.client.hivecommon.dataengine.metadata.HiveCommonColumnMetadata;

import java.util.ArrayList;

/**
 * A table known only by its columns, as the server describes them.
 */
public class HiveJDBCPlaceholderTable {
    private final ArrayList<HiveCommonColumnMetadata> m_columns;

    public HiveJDBCPlaceholderTable(ArrayList<HiveCommonColumnMetadata> columns) {
        m_columns = columns;
    }

    public ArrayList<HiveCommonColumnMetadata> getColumns() {
        return m_columns;
    }
}
