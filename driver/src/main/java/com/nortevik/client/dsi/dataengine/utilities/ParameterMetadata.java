package com.nortevik.client.dsi.dataengine.utilities;

/**
 * Metadata of one bound parameter: its 1-based number and its SQL type.
 */
public class ParameterMetadata {

    private final int m_parameterNumber;
    private final TypeMetadata m_typeMetadata;

    public ParameterMetadata(int parameterNumber, TypeMetadata typeMetadata) {
        m_parameterNumber = parameterNumber;
        m_typeMetadata = typeMetadata;
    }

    public int getParameterNumber() {
        return m_parameterNumber;
    }

    public TypeMetadata getTypeMetadata() {
        return m_typeMetadata;
    }
}
