package com.nortevik.client.dsi.dataengine.impl;

import com.nortevik.client.dsi.dataengine.interfaces.IColumn;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.List;

/**
 * A result set that carries only its column metadata (e.g. a prepared statement not executed yet).
 */
public class DSIMetadataOnlyResultSet {

    private final List<? extends IColumn> m_columns;

    public DSIMetadataOnlyResultSet(List<? extends IColumn> columns) {
        m_columns = columns;
    }

    /**
     * @return the live column list: changes to it change this result's metadata.
     * @throws ErrorException declared for implementations that fetch the metadata.
     */
    public List<? extends IColumn> getSelectColumns() throws ErrorException {
        return m_columns;
    }
}
