package com.nortevik.client.dsi.core.utilities;

/**
 * One JDBC client-info property: its name and value. The maximum length and description given to the
 * constructor are not kept: nothing reports them.
 */
public class ClientInfoData {

    private final String m_name;
    private String m_value;

    public ClientInfoData(String name, int maxLength, String value, String description) {
        m_name = name;
        m_value = value;
    }

    public String getName() {
        return m_name;
    }

    public String getValue() {
        return m_value;
    }

    public void setValue(String value) {
        m_value = value;
    }
}
