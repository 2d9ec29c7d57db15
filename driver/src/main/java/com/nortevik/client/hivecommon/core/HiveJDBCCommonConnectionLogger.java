package com.nortevik.client.hivecommon.core;

import com.nortevik.client.dsi.core.impl.DSILogger;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.support.LogLevel;
import com.nortevik.client.support.LogUtilities;

import java.util.Locale;

/**
 * The log of one connection: the file "logFileName.log" in the log path. When a log namespace is given, only
 * messages from classes in that package (or below) are written.
 */
public class HiveJDBCCommonConnectionLogger extends DSILogger {

    private final String m_namespace;

    public HiveJDBCCommonConnectionLogger(String logFileName, LogLevel level, String logPath, String logNamespace) {
        super(logFileName, level, logPath);
        m_namespace = (null == logNamespace) ? "" : logNamespace.trim();
    }

    /**
     * The log is written the same way whatever the locale of its connection: nothing is kept.
     */
    public void setLocale(Locale locale) {
    }

    /**
     * The log is written the same way whatever the settings of its connection: nothing is kept.
     */
    public void RegisterSettings(HiveJDBCSettings settings) {
    }

    @Override
    public void log(LogLevel level, String message) {
        if (m_namespace.isEmpty() || isFromNamespace()) {
            super.log(level, message);
        }
    }

    /**
     * @return true if the class that logs (the first caller outside the logging classes) is in the namespace
     */
    private boolean isFromNamespace() {
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            String className = frame.getClassName();
            if (!className.equals(LogUtilities.class.getName()) && !className.equals(getClass().getName())
                    && !className.equals(DSILogger.class.getName())) {
                return className.startsWith(m_namespace);
            }
        }
        return false;
    }
}
