/*
 * Pairs one parameter's metadata with the DataWrapper holding its value; both are kept by
 * reference, so later setters on the wrapper change what this input carries.
 */
package com.nortevik.client.dsi.dataengine.utilities;

/**
 * One bound input parameter: its metadata and its value.
 */
public class ParameterInputValue {

    private final ParameterMetadata m_metadata;
    private final DataWrapper m_data;

    public ParameterInputValue(ParameterMetadata metadata, DataWrapper data) {
        m_metadata = metadata;
        m_data = data;
    }

    public ParameterMetadata getMetadata() {
        return m_metadata;
    }

    public DataWrapper getData() {
        return m_data;
    }
}
