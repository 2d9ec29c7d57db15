package com.nortevik.client.hivecommon.utils;

import com.nortevik.client.dsi.core.utilities.ConnSettingRequestMap;
import com.nortevik.client.dsi.core.utilities.Variant;
import com.nortevik.client.hivecommon.DownloadableResultSettings;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.HttpErrorEmulationSettings;
import com.nortevik.client.hivecommon.HttpRetrySettings;
import com.nortevik.client.hivecommon.api.ZookeeperSettings;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc.common.SSLSettings;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.Warning;
import com.nortevik.client.support.WarningCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Readers of connection properties shared by the Hive-based connections. A value that cannot be used is
 * reported as a warning (and in the log) and the default is kept.
 */
public final class HiveCommonConnectionUtils {
    private HiveCommonConnectionUtils() {
    }

    /**
     * Adds a retry setting for each retry type the driver supports that is enabled (property "...Retry", 0 or
     * 1, default 1), with its timeout in seconds (property "...RetryTimeout").
     */
    public static void readHttpRetrySettings(ConnSettingRequestMap requestMap,
            Set<HttpRetrySettings.RetryType> supportedTypes, ArrayList<HttpRetrySettings> retrySettings,
            IWarningListener listener) {
        for (HttpRetrySettings.RetryType type : supportedTypes) {
            if (readFlag(requestMap, type.m_enableKey, true, null, listener)) {
                int timeoutSecs = readOptionalPositiveIntegerSetting(requestMap, type.m_timeoutKey,
                        type.m_defaultTimeoutSecs, null, listener);
                retrySettings.add(new HttpRetrySettings(type.m_httpCode, timeoutSecs * 1000L));
            }
        }
    }

    /**
     * When EnableHttpErrorTesting is 1, reads the HTTP errors to emulate from HttpEmulatedError, entries
     * "apiCall:httpCode[:message]" separated by ';', into the map keyed by API call.
     */
    public static void readHttpErrorEmulationSettings(ConnSettingRequestMap requestMap,
            Map<String, HttpErrorEmulationSettings> emulationSettings, IWarningListener listener) {
        Variant errors = requestMap.getProperty("HttpEmulatedError");
        if (!readFlag(requestMap, "EnableHttpErrorTesting", false, null, listener) || null == errors) {
            return;
        }
        for (String entry : errors.getString().split(";")) {
            if (entry.trim().isEmpty()) {
                continue;
            }
            String[] parts = entry.split(":", 3);
            try {
                emulationSettings.put(parts[0].trim(),
                        new HttpErrorEmulationSettings(Integer.parseInt(parts[1].trim()), (parts.length > 2) ? parts[2] : null));
            } catch (RuntimeException e) {
                warn(listener, null, entry, "HttpEmulatedError", null);
            }
        }
    }

    /**
     * Reads the ZooKeeper discovery settings. The driver offers no service discovery and ZookeeperSettings
     * holds nothing, so no property is read.
     */
    public static void readZookeeperSettings(ConnSettingRequestMap requestMap, ZookeeperSettings zkSettings,
            IWarningListener listener, ILogger logger) {
        LogUtilities.logFunctionEntrance(logger);
    }

    /**
     * Reads the SAML single sign-on settings. Nothing is read: the response comes back to a free loopback port, and
     * the wait for it is the socket timeout, which the login timeout bounds while connecting.
     */
    public static void readSSOSAMLSettings(ConnSettingRequestMap requestMap, HiveJDBCSettings settings,
            Map<String, Boolean> definedSettings, ILogger logger, int loginTimeoutSecs) {
        LogUtilities.logFunctionEntrance(logger, loginTimeoutSecs);
    }

    /**
     * Reads the downloadable result settings: EnableQueryResultDownload (0 or 1) and MaxBytesPerFile (bytes).
     */
    public static void readDownloadableResultSettings(ConnSettingRequestMap requestMap,
            DownloadableResultSettings resultSettings, Map<String, Boolean> definedSettings, SSLSettings serverSSL,
            ILogger logger, IWarningListener listener) {
        LogUtilities.logFunctionEntrance(logger);
        definedSettings.put("EnableQueryResultDownload", true);
        resultSettings.m_isEnableQueryResultDownload = readFlag(requestMap, "EnableQueryResultDownload",
                resultSettings.m_isEnableQueryResultDownload, logger, listener);
        definedSettings.put("MaxBytesPerFile", true);
        resultSettings.m_maxBytesPerFile = readOptionalPositiveLongSetting(requestMap, "MaxBytesPerFile",
                resultSettings.m_maxBytesPerFile, logger, listener);
    }

    /**
     * @return the integer value of the property, or the default if it is absent or not an integer
     */
    public static int readOptionalIntegerSetting(ConnSettingRequestMap requestMap, String name, int defaultValue,
            ILogger logger, IWarningListener listener) {
        return (int) readInRange(requestMap, name, defaultValue, Integer.MIN_VALUE, Integer.MAX_VALUE, logger, listener);
    }

    /**
     * @return the value of the property, or the default if it is absent or not an integer greater than 0
     */
    public static int readOptionalPositiveIntegerSetting(ConnSettingRequestMap requestMap, String name,
            int defaultValue, ILogger logger, IWarningListener listener) {
        return (int) readInRange(requestMap, name, defaultValue, 1, Integer.MAX_VALUE, logger, listener);
    }

    /**
     * @return the value of the property, or the default if it is absent or not an integer greater than 0
     */
    public static long readOptionalPositiveLongSetting(ConnSettingRequestMap requestMap, String name,
            long defaultValue, ILogger logger, IWarningListener listener) {
        return readInRange(requestMap, name, defaultValue, 1, Long.MAX_VALUE, logger, listener);
    }

    /**
     * @return the value of the property, or the default if it is absent or not an integer from min to max
     */
    private static long readInRange(ConnSettingRequestMap requestMap, String name, long defaultValue, long min,
            long max, ILogger logger, IWarningListener listener) {
        Variant value = requestMap.getProperty(name);
        if (null == value) {
            return defaultValue;
        }
        try {
            long result = value.getLong();
            if (min <= result && result <= max) {
                return result;
            }
        } catch (Exception e) {
            // reported below
        }
        warn(listener, logger, value.getString(), name, String.valueOf(defaultValue));
        return defaultValue;
    }

    /**
     * Reads the ports the OAuth browser flow may listen on for the redirect, OAuth2RedirectUrlPort: a port or a
     * comma-separated list tried in order (0 lets the system choose). Without a usable port the default is used.
     */
    public static void readPortRetrySettings(HiveJDBCSettings settings, ConnSettingRequestMap requestMap,
            int defaultPort, ILogger logger) {
        LogUtilities.logFunctionEntrance(logger, defaultPort);
        List<Integer> ports = new ArrayList<Integer>();
        Variant value = requestMap.getProperty("OAuth2RedirectUrlPort");
        if (null != value) {
            for (String item : value.getString().split(",")) {
                try {
                    int port = Integer.parseInt(item.trim());
                    if (port < 0 || port > 65535) {
                        throw new NumberFormatException(item);
                    }
                    ports.add(port);
                } catch (NumberFormatException e) {
                    LogUtilities.logWarning("Ignoring invalid OAuth2RedirectUrlPort entry \"" + item + "\".", logger);
                }
            }
        }
        if (ports.isEmpty()) {
            ports.add(defaultPort);
        }
        settings.m_oAuthRedirectPorts = ports;
    }

    /**
     * Reads the addresses and address ranges ("a-b") accepted for OAuth endpoints, OAuthEnabledIPAddressRanges,
     * a comma-separated list.
     */
    public static void readEnableOAuthIPRangeSettings(HiveJDBCSettings settings, ConnSettingRequestMap requestMap,
            ILogger logger) {
        LogUtilities.logFunctionEntrance(logger);
        List<String> ranges = new ArrayList<String>();
        Variant value = requestMap.getProperty("OAuthEnabledIPAddressRanges");
        if (null != value) {
            for (String item : value.getString().split(",")) {
                if (!item.trim().isEmpty()) {
                    ranges.add(item.trim());
                }
            }
            LogUtilities.logDebug("OAuth enabled IP address ranges: " + ranges, logger);
        }
        settings.m_oAuthEnabledIPAddressRanges = ranges;
    }

    /**
     * @return the flag (0 or 1) value of the property, or the default if it is absent or another value
     */
    private static boolean readFlag(ConnSettingRequestMap requestMap, String name, boolean defaultValue,
            ILogger logger, IWarningListener listener) {
        Variant value = requestMap.getProperty(name);
        if (null == value) {
            return defaultValue;
        }
        try {
            int flag = value.getInt();
            if (0 == flag || 1 == flag) {
                return 1 == flag;
            }
        } catch (Exception e) {
            // reported below
        }
        warn(listener, logger, value.getString(), name, String.valueOf(defaultValue));
        return defaultValue;
    }

    /**
     * Reports an unusable property value, of which the default (if given) is kept.
     */
    private static void warn(IWarningListener listener, ILogger logger, String value, String name,
            String defaultValue) {
        LogUtilities.logWarning("Invalid value \"" + value + "\" for " + name
                + ((null == defaultValue) ? "; ignored." : "; using " + defaultValue + "."), logger);
        if (null != listener) {
            listener.postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
                    HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR.name(), (null == defaultValue)
                            ? new String[] { value, name } : new String[] { value, name, defaultValue }));
        }
    }
}
