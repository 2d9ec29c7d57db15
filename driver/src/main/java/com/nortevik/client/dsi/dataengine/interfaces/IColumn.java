/*
 * Read-only view of a result column: its name and SQL type.
 */
package com.nortevik.client.dsi.dataengine.interfaces;

import com.nortevik.client.dsi.dataengine.utilities.TypeMetadata;

/**
 * A result column.
 */
public interface IColumn {

    String getName();

    TypeMetadata getTypeMetadata();
}
