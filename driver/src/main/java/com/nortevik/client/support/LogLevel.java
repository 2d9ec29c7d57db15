package com.nortevik.client.support;

/**
 * Log levels, from OFF (nothing is logged) to TRACE (everything is logged). The ordinal is the number
 * used by the LogLevel connection property.
 */
public enum LogLevel {
    OFF,
    FATAL,
    ERROR,
    WARNING,
    INFO,
    DEBUG,
    TRACE;

    /**
     * Maps the LogLevel property, given as a number 0-6 or a level name, to a level.
     *
     * @return the level, or OFF when the value is not recognised.
     */
    public static LogLevel getLogLevel(String value) {
        if (null == value) {
            return OFF;
        }
        String v = value.trim();
        try {
            int n = Integer.parseInt(v);
            return (n >= 0 && n < values().length) ? values()[n] : OFF;
        } catch (NumberFormatException e) {
            for (LogLevel level : values()) {
                if (level.name().equalsIgnoreCase(v)) {
                    return level;
                }
            }
            return OFF;
        }
    }
}
