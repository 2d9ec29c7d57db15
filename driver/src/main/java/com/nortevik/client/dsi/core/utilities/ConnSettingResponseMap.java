package com.nortevik.client.dsi.core.utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings a connection reports back after reading the request: the required ones that are missing.
 * Optional settings that were not given take their defaults, so they are not kept.
 */
public class ConnSettingResponseMap {

    private final List<String> m_missingRequired = new ArrayList<String>();

    public void addMissingRequired(String key) {
        m_missingRequired.add(key);
    }

    public void addMissingOptional(String key) {
    }

    public List<String> getMissingRequired() {
        return m_missingRequired;
    }
}
