package com.nortevik.client.dsi.core.utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings a connection reports back after reading the request: the required ones that are missing, and the
 * optional ones that were not given and take their defaults.
 */
public class ConnSettingResponseMap {

    private final List<String> m_missingRequired = new ArrayList<String>();

    private final List<String> m_missingOptional = new ArrayList<String>();

    public void addMissingRequired(String key) {
        m_missingRequired.add(key);
    }

    public void addMissingOptional(String key) {
        m_missingOptional.add(key);
    }

    public List<String> getMissingRequired() {
        return m_missingRequired;
    }

    public List<String> getMissingOptional() {
        return m_missingOptional;
    }
}
