package com.nortevik.client.hivecommon.exceptions;

import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;

/**
 * Helpers for handling exceptions.
 */
public final class HiveJDBCExceptionUtils
{
    private HiveJDBCExceptionUtils()
    {
    }

    /**
     * Logs the exception, with its message and stack, as an error.
     *
     * @param e The exception to log.
     * @param logger The logger; nothing is logged when it is null.
     */
    public static void logException(Exception e, ILogger logger)
    {
        LogUtilities.logError(e, logger);
    }
}
