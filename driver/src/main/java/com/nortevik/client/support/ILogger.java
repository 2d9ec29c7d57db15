package com.nortevik.client.support;

/**
 * A log sink. LogUtilities checks the level before handing a message to it.
 */
public interface ILogger {

    /**
     * @return the level up to which messages are written; OFF writes nothing.
     */
    LogLevel getLogLevel();

    /**
     * Writes one message at the given level.
     */
    void log(LogLevel level, String message);
}
