package com.nortevik.client.hivecommon;

/**
 * The server product name and version, as reported by the server.
 */
public class DatabaseMetadataInfo {
    private final String m_dbmsName;
    private final String m_dbmsVersion;

    public DatabaseMetadataInfo(String dbmsName, String dbmsVersion) {
        m_dbmsName = dbmsName;
        m_dbmsVersion = dbmsVersion;
    }

    public String getDbmsName() {
        return m_dbmsName;
    }

    public String getDbmsVersion() {
        return m_dbmsVersion;
    }
}
