package com.nortevik.client.jdbc.common;

import com.nortevik.client.dsi.core.utilities.ConnSettingRequestMap;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;

/**
 * Helpers shared by the connections.
 */
public final class CommonCoreUtils {

    private CommonCoreUtils() {
    }

    /**
     * Logs the start of establishing a connection: the driver version and the connection settings, with
     * hidden values, passwords, secrets, passphrases and the delegation token masked.
     */
    public static void logConnectionFunctionEntrance(ILogger in_log, ConnSettingRequestMap in_requestMap,
            int in_major, int in_minor, int in_hotFix, int in_build) {
        in_requestMap.setHiddenKey("Auth_Client_Secret", "TokenCachePassPhrase", "Auth_JWT_Key_Passphrase",
                "DelegationToken");
        LogUtilities.logInfo(String.format("Establishing a connection, driver version %02d.%02d.%02d.%04d, settings %s",
                in_major, in_minor, in_hotFix, in_build, in_requestMap), in_log);
    }
}
