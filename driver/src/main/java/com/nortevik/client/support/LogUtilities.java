package com.nortevik.client.support;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static logging helpers. Every method does nothing when the logger is null or its level excludes the
 * message.
 */
public final class LogUtilities {

    private LogUtilities() {
    }

    /**
     * Logs the entry into the calling method, with its arguments, at TRACE level.
     */
    public static void logFunctionEntrance(ILogger logger, Object... args) {
        if (!isEnabled(logger, LogLevel.TRACE)) {
            return;
        }
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        StringBuilder sb = new StringBuilder(caller.getClassName()).append('.').append(caller.getMethodName())
                .append('(');
        for (int i = 0; null != args && i < args.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(args[i]);
        }
        logger.log(LogLevel.TRACE, sb.append(')').toString());
    }

    public static void logTrace(String message, ILogger logger) {
        log(LogLevel.TRACE, message, logger);
    }

    public static void logDebug(String message, ILogger logger) {
        log(LogLevel.DEBUG, message, logger);
    }

    public static void logInfo(String message, ILogger logger) {
        log(LogLevel.INFO, message, logger);
    }

    public static void logWarning(String message, ILogger logger) {
        log(LogLevel.WARNING, message, logger);
    }

    /**
     * Logs the exception's message and stack trace at WARNING level.
     */
    public static void logWarning(Throwable t, ILogger logger) {
        if (isEnabled(logger, LogLevel.WARNING)) {
            logger.log(LogLevel.WARNING, describe(t));
        }
    }

    /**
     * Logs the exception's message and stack trace at ERROR level.
     */
    public static void logError(Throwable t, ILogger logger) {
        if (isEnabled(logger, LogLevel.ERROR)) {
            logger.log(LogLevel.ERROR, describe(t));
        }
    }

    private static void log(LogLevel level, String message, ILogger logger) {
        if (isEnabled(logger, level)) {
            logger.log(level, message);
        }
    }

    private static boolean isEnabled(ILogger logger, LogLevel level) {
        if (null == logger) {
            return false;
        }
        LogLevel current = logger.getLogLevel();
        return null != current && current != LogLevel.OFF && level.ordinal() <= current.ordinal();
    }

    private static String describe(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println(null == t ? "null" : t.getMessage());
        if (null != t) {
            t.printStackTrace(pw);
        }
        pw.flush();
        return sw.toString();
    }
}
