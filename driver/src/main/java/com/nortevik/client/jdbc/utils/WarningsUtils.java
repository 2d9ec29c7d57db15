package com.nortevik.client.jdbc.utils;

import com.nortevik.client.dsi.core.impl.DSIDriverSingleton;
import com.nortevik.client.jdbc.core.DSDriver;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.Warning;

/**
 * Helpers for posting warnings.
 */
public final class WarningsUtils {

    /** Value of the "suppress warning as debug log" flag that posts the warning. */
    public static final boolean DO_NOT_SUPPRESS_WARNING_AS_DEBUG_LOG = false;

    private WarningsUtils() {
    }

    /**
     * Posts the warning to the listener (if any) and logs it as a warning or, when it is suppressed
     * as a debug log, only logs it at debug level.
     *
     * @param in_warning the warning
     * @param in_listener the listener, may be null
     * @param in_logger the logger, may be null
     * @param in_suppressAsDebugLog whether the warning is only logged at debug level
     */
    public static void postWarning(Warning in_warning, IWarningListener in_listener, ILogger in_logger,
            boolean in_suppressAsDebugLog) {
        DSDriver driver = DSIDriverSingleton.getInstance();
        String text = (null == driver) ? in_warning.getMessage(null, null)
                : in_warning.getMessage(driver.getMessageSource(), driver.getLocale());
        if (in_suppressAsDebugLog) {
            LogUtilities.logDebug(text, in_logger);
            return;
        }
        if (null != in_listener) {
            in_listener.postWarning(in_warning);
        }
        LogUtilities.logWarning(text, in_logger);
    }
}
