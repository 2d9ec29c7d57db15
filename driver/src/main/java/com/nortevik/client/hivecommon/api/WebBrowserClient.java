package com.nortevik.client.hivecommon.api;

import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.IOException;
import java.util.Locale;

/**
 * Opens the system web browser, used by the browser sign-in flows.
 */
public class WebBrowserClient
{
    /**
     * The operating systems the browser can be opened on.
     */
    public enum OsType
    {
        WINDOWS,
        UNIX,
        MAC,
        OTHER
    }

    /**
     * Gets the type of the operating system the driver runs on.
     *
     * @return the operating system type.
     */
    public static OsType getOperatingSystem()
    {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win"))
        {
            return OsType.WINDOWS;
        }
        if (os.contains("mac") || os.contains("darwin"))
        {
            return OsType.MAC;
        }
        if (os.contains("nux") || os.contains("nix") || os.contains("bsd") || os.contains("sunos") || os.contains("aix"))
        {
            return OsType.UNIX;
        }
        return OsType.OTHER;
    }

    /**
     * Opens the given URL in the system browser.
     *
     * @param url    the URL to open.
     * @param logger the logger.
     * @throws ErrorException if the operating system is not supported or the browser cannot be started.
     */
    public static void openUrl(String url, ILogger logger) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(logger, url);
        String[] command;
        switch (getOperatingSystem())
        {
            case WINDOWS:
                command = new String[] {"rundll32", "url.dll,FileProtocolHandler", url};
                break;
            case MAC:
                command = new String[] {"open", url};
                break;
            case UNIX:
                command = new String[] {"xdg-open", url};
                break;
            default:
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.SSO_UNSUPPORTED_OS.name(), System.getProperty("os.name"));
        }
        try
        {
            new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.INHERIT)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        }
        catch (IOException e)
        {
            ErrorException err = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.SSO_OPEN_BROWSER_ERR.name(), e.getMessage());
            err.initCause(e);
            throw err;
        }
    }
}
