package com.nortevik.client.dsi.core.impl;

import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A logger appending to the file "name.log" in the log path (the working directory when no path is set).
 * The file is opened for each message, so no handle stays open; at level OFF nothing is written and no file
 * is created.
 */
public class DSILogger implements ILogger {

    private final String m_logName;
    private final String m_logPath;
    private volatile LogLevel m_level;

    /**
     * Creates the driver log, named by the given log name, at level OFF.
     */
    public DSILogger(String logName) {
        this(logName, LogLevel.OFF, null);
    }

    public DSILogger(String logName, LogLevel level, String logPath) {
        m_logName = logName;
        m_level = null == level ? LogLevel.OFF : level;
        m_logPath = logPath;
    }

    @Override
    public LogLevel getLogLevel() {
        return m_level;
    }

    @Override
    public synchronized void log(LogLevel level, String message) {
        if (LogLevel.OFF == m_level || LogLevel.OFF == level || level.ordinal() > m_level.ordinal()) {
            return;
        }
        File dir = new File(null == m_logPath || m_logPath.isEmpty() ? "." : m_logPath);
        dir.mkdirs();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, m_logName + ".log"), true),
                StandardCharsets.UTF_8)) {
            w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + level + " "
                    + Thread.currentThread().getName() + " " + message + System.lineSeparator());
        } catch (IOException e) {
            // A log that cannot be written must not fail the driver: logging stops.
            m_level = LogLevel.OFF;
        }
    }
}
