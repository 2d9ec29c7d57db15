package com.nortevik.client.hivecommon.api;

import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc42.internal.apache.http.NameValuePair;
import com.nortevik.client.jdbc42.internal.apache.http.client.utils.URLEncodedUtils;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Opens the system web browser and takes the browser's answer on a loopback listener, for the browser sign-in flows.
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

    /**
     * Answers the browser's requests on a loopback listener until one brings the result of the sign-in (parameters in
     * its query or form body) and returns them. The page shown closes itself after closeWaitMillis.
     *
     * @param timeoutMillis     how long to wait for the result; 0 for no limit.
     * @param readTimeoutMillis how long a browser that has connected may take to send its request.
     * @param success           the parameter that a successful sign-in brings.
     * @return the parameters, or null if no result came in time.
     */
    public static Map<String, String> awaitSignInResult(
        ServerSocket server,
        long timeoutMillis,
        int readTimeoutMillis,
        String success,
        int closeWaitMillis,
        ILogger logger) throws IOException
    {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true)
        {
            long remaining = deadline - System.currentTimeMillis();
            if (0 < timeoutMillis && 0 >= remaining)
            {
                return null;
            }
            server.setSoTimeout((0 < timeoutMillis) ? (int) remaining : 0);
            try (Socket socket = server.accept())
            {
                socket.setSoTimeout(readTimeoutMillis);
                Map<String, String> params = readParameters(socket);
                if (params.isEmpty())
                {
                    respond(socket, "404 Not Found", "");
                    continue;
                }
                String value = params.get(success);
                respond(socket, "200 OK", "<html><body>"
                    + ((null == value || value.isEmpty()) ? "Sign-in failed." : "Signed in.")
                    + " You can close this window.<script>setTimeout(function(){window.close();},"
                    + closeWaitMillis + ");</script></body></html>");
                return params;
            }
            catch (SocketTimeoutException e)
            {
                LogUtilities.logDebug("No sign-in result yet: " + e.getMessage(), logger);
            }
        }
    }

    /**
     * Reads one HTTP request and returns the parameters of its query and of its form body.
     */
    private static Map<String, String> readParameters(Socket socket) throws IOException
    {
        BufferedReader reader =
            new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String[] requestLine = String.valueOf(reader.readLine()).split(" ");
        int length = 0;
        for (String line = reader.readLine(); null != line && !line.isEmpty(); line = reader.readLine())
        {
            String[] header = line.split(":", 2);
            if ("Content-Length".equalsIgnoreCase(header[0].trim()) && header[1].trim().matches("\\d{1,7}"))
            {
                length = Integer.parseInt(header[1].trim());
            }
        }
        char[] body = new char[length];
        int read = 0;
        for (int n = 0; read < length && 0 <= n; n = reader.read(body, read, length - read))
        {
            read += n;
        }
        String target = (1 < requestLine.length) ? requestLine[1] : "";
        String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
        Map<String, String> params = new HashMap<String, String>();
        for (NameValuePair param : URLEncodedUtils.parse(query + "&" + new String(body, 0, read), StandardCharsets.UTF_8))
        {
            params.put(param.getName(), param.getValue());
        }
        return params;
    }

    private static void respond(Socket socket, String status, String page) throws IOException
    {
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
            + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }
}
