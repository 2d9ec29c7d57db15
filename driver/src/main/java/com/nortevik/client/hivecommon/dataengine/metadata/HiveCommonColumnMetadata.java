package com.nortevik.client.hivecommon.dataengine.metadata;

import com.nortevik.client.dsi.dataengine.utilities.ColumnMetadata;
import com.nortevik.client.dsi.dataengine.utilities.TypeMetadata;

/**
 * The metadata of a column as the server describes it.
 */
public class HiveCommonColumnMetadata extends ColumnMetadata {

    public HiveCommonColumnMetadata(TypeMetadata typeMetadata) {
        super(typeMetadata);
    }
}
