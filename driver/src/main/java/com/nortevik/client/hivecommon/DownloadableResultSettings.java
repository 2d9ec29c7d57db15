package com.nortevik.client.hivecommon;

/**
 * Settings for results the server hands out as downloadable files (with Arrow).
 */
public class DownloadableResultSettings {
    /** Value of m_maxBytesPerFile when MaxBytesPerFile is not given: the server default applies. */
    public static final long MAX_BYTES_PER_FILE_IS_NOT_SET = -1L;

    public boolean m_isEnableQueryResultDownload = true;

    public long m_maxBytesPerFile = MAX_BYTES_PER_FILE_IS_NOT_SET;
}
