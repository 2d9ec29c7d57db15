package com.nortevik.client.hivecommon.api;

import com.nortevik.client.hivecommon.HttpRetrySettings;
import com.nortevik.client.hivecommon.exceptions.TEHttpRetryException;
import com.nortevik.client.hivecommon.exceptions.TERedirectException;
import com.nortevik.client.hivecommon.exceptions.TETokenExpirationException;
import com.nortevik.client.jdbc.http.extention.ExtendedHttpClient;
import com.nortevik.client.jdbc42.internal.apache.http.Header;
import com.nortevik.client.jdbc42.internal.apache.http.HeaderIterator;
import com.nortevik.client.jdbc42.internal.apache.http.HttpEntity;
import com.nortevik.client.jdbc42.internal.apache.http.HttpHost;
import com.nortevik.client.jdbc42.internal.apache.http.HttpResponse;
import com.nortevik.client.jdbc42.internal.apache.http.HttpStatus;
import com.nortevik.client.jdbc42.internal.apache.http.client.CookieStore;
import com.nortevik.client.jdbc42.internal.apache.http.client.HttpClient;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpPost;
import com.nortevik.client.jdbc42.internal.apache.http.cookie.Cookie;
import com.nortevik.client.jdbc42.internal.apache.http.entity.ByteArrayEntity;
import com.nortevik.client.jdbc42.internal.apache.http.impl.cookie.BasicClientCookie;
import com.nortevik.client.jdbc42.internal.apache.http.util.EntityUtils;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.THttpClient;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The TETHTTPClient is an extension of thrift's THttpClient. Allows us to
 * alter the HTTP request and response handling.
 */
public class TETHttpClient extends THttpClient
{

    // HTTP error codes from 400 up to (excluding) this bound take their error message from the response
    private static final int HTTP_THRIFT_ERR_CODE_UPPER_BOUND = 600;
    /**
     * Checked first; the second header is only a fallback when this one is absent.
     */
    private static final String THRIFT_SERVER_ERROR_HEADER = "X-ThriftServer-Error-Message";
    private static final String DATABRICKS_SERVER_ERROR_HEADER = "x-databricks-reason-phrase";

    // Predefined token error message
    private static final String TOKEN_ERR_STR = "token";
    private static final String TOKEN_EXP_HEADER_MISSING_MSG =
        "Authorization related error response returned, but no token expired message received";
    /**
     * Matching is case-sensitive: a header value counts as token expiry only if it contains
     * "expire" and either "token" or "JWT".
     */
    private static final String TOKEN_EXPIRE_ERR_STR = "expire";
    private static final String UNKNOWN_HEADER_ERR_MSG = "Unknown";
    private static final String JWT_ERR_STR = "JWT";

    /**
     * The URL.
     */
    private URL m_url = null;

    /**
     * Request buffer.
     */
    private final ByteArrayOutputStream m_requestBuffer = new ByteArrayOutputStream();

    /**
     * Response buffer.
     */
    private InputStream m_inputStream = null;

    /**
     * The connect timeout time.
     */
    private int m_connectTimeout = 0;

    /**
     * The read timeout time.
     */
    private int m_readTimeout = 0;

    /**
     * The HTTP host
     */
    private final HttpHost m_host;

    /**
     * The HTTP client
     */
    private final HttpClient m_client;

    /**
     * The HTTP settings
     */
    protected TEHTTPSettings m_settings;

    /**
     * Log Writer
     */
    private ILogger m_logger;

    /**
     * Cookie Store
     */
    private CookieStore m_cookieStore;

    public TETHttpClient(String url) throws TTransportException
    {
        super(url);

        try
        {
            // Without an HttpClient, flush uses HttpURLConnection; m_logger stays null and the
            // settings are a fresh default instance.
            m_url = new URL(url);
            m_client = null;
            m_host = null;
            m_settings = new TEHTTPSettings();
        }
        catch (IOException e)
        {
            throw new TTransportException(e);
        }
    }

    public TETHttpClient(String url, HttpClient client, TEHTTPSettings settings, ILogger logger) throws TTransportException
    {
        super(url, client);

        try
        {
            m_logger = logger;
            m_url = new URL(url);
            m_client = client;
            // getPort is -1 when the URL names no port, so the protocol default is used, e.g. 443
            // for https.
            m_host = new HttpHost(
                m_url.getHost(),
                (-1 == m_url.getPort() ? m_url.getDefaultPort() : m_url.getPort()),
                m_url.getProtocol());
            // Held by reference; any change made to these settings later applies to this client's
            // next request.
            m_settings = settings;
        }
        catch (IOException e)
        {
            throw new TTransportException(e);
        }
    }

    public TETHttpClient(String url, HttpClient client, TEHTTPSettings settings, CookieStore cookieStore, ILogger logger) throws TTransportException 
    {
        this(url, client, settings, logger);
        // The cookie store is optional; when it is null, getCookie returns null and removeCookie
        // does nothing.
        this.m_cookieStore = cookieStore;
    }

    /**
     * Closes the input stream and the client.
     * 
     */
    @Override
    public void close()
    {
        try
        {
            if (null != m_inputStream)
            {
                m_inputStream.close();
                // Cleared so a read after close throws instead of reading a closed stream.
                m_inputStream = null;
            }

            // Close the client if the HTTP client implementation supports it
            if (m_client instanceof ExtendedHttpClient)
            {
                ((ExtendedHttpClient) m_client).close();
            }
        }
        catch (IOException e)
        {
            LogUtilities.logWarning(e, m_logger);
        }
    }

    // Grabs HTTP header information on an error, if the header information doesn't exist, a default error message is given
    public String extractThriftHeaderError(HttpResponse httpResponse)
    {
        // Without the OAuth flag, a response lacking both error headers reports "Unknown".
        return extractThriftHeaderError(httpResponse, false);
    }

   // Grabs HTTP header information on an error, if the header information doesn't exist, a default error message is given
    public String extractThriftHeaderError(HttpResponse httpResponse, boolean isOAuth)
    {
        String exceptionMessage = "";
        Header errorMessageHeader = httpResponse.getFirstHeader(THRIFT_SERVER_ERROR_HEADER);
        // Check for DATABRICKS_SERVER_ERROR_HEADER if THRIFT_SERVER_ERROR_HEADER doesn't exist
        if(errorMessageHeader == null) {
            errorMessageHeader = httpResponse.getFirstHeader(DATABRICKS_SERVER_ERROR_HEADER);
        }

        if (null != errorMessageHeader)
        {
            exceptionMessage = errorMessageHeader.getValue();
        }
        else if (isOAuth) // Token request had an error but no token error message passed
        {
            exceptionMessage = TOKEN_EXP_HEADER_MISSING_MSG;
        }
        else // Unknown error
        {
            exceptionMessage = UNKNOWN_HEADER_ERR_MSG;
        }
        // Yields text such as "HTTP Response code: 503, Error message: Unknown".
        return createResponseErrorMessage(httpResponse, exceptionMessage);
    }

    /**
     * Performs the request.
     */
    @Override
    public void flush() throws TTransportException
    {
        // Which transport is used depends only on which constructor built this object.
        if (null != m_client)
        {
            flushUsingHttpClient();
        }
        else
        {
            //
            // Extract request and reset buffer
            //
            byte[] data = m_requestBuffer.toByteArray();
            // The buffer is cleared before sending, so the request bytes are gone even if the
            // request then fails and are never resent by a later flush.
            m_requestBuffer.reset();

            try
            {
                // Create connection object
                HttpURLConnection connection = (HttpURLConnection) m_url.openConnection();

                // Timeouts, only set if explicitly set by the caller
                if (m_connectTimeout > 0)
                {
                    // A value of 0 or less leaves the HttpURLConnection default in place.
                    connection.setConnectTimeout(m_connectTimeout);
                }
                if (m_readTimeout > 0)
                {
                    connection.setReadTimeout(m_readTimeout);
                }

                // Request content
                //
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-thrift");
                connection.setRequestProperty("Accept", "application/x-thrift");
                // Custom headers are set after this, so a custom "User-Agent" or "Content-Type"
                // replaces these values.
                connection.setRequestProperty("User-Agent", m_settings.m_userAgentEntry);

                // Any custom HTTP headers
                if (null != m_settings.getCustomHeaders())
                {
                    Iterator<Map.Entry<String, String>> headerIter = m_settings.getCustomHeaders().entrySet().iterator();
                    while (headerIter.hasNext())
                    {
                        Map.Entry<String, String> entry = headerIter.next();
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }

                connection.setDoOutput(true);

                //
                // Make the request
                //
                connection.connect();
                connection.getOutputStream().write(data);

                //
                // Read the response
                //
                int responseCode = connection.getResponseCode();
                // This path accepts only 200 and does not read error headers or the response body.
                if (responseCode != HttpURLConnection.HTTP_OK)
                {
                    throw new TTransportException("HTTP Response code: " + responseCode);
                }

                // The connection stream is kept until it is read or close() is called.
                m_inputStream = connection.getInputStream();
            }
            catch (IOException iox)
            {
                throw new TTransportException(iox);
            }
        }
    }

    /**
     * Add get the value of a specific HTTP cookie
     * from cookie store.
     * 
     * @param name - Name of the cookie storing the session key
     * @return Cookie - an HtttpCookie object containing the session cookie
     */
    public Cookie getCookie(String name)
    {
        if (m_cookieStore != null)
        {
            List<Cookie> cookies = m_cookieStore.getCookies();
            for (Cookie cookie : cookies)
            {
                String cookieName = cookie.getName();
                // Names match case-insensitively, and the first match in store order is returned.
                if (name.equalsIgnoreCase(cookieName))
                {
                    return cookie;
                }
            }
        }
        return null;
    }

    /**
     * Read from the input stream.
     */
    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException
    {
        if (m_inputStream == null)
        {
            // read before any successful flush, or after close, ends here.
            throw new TTransportException("Response buffer is empty, no request.");
        }

        try
        {
            int bytesRead = m_inputStream.read(buf, off, len);

            // End of stream is raised as an error because Thrift expects the exact number of
            // bytes; reading past the response is a failure.
            if (bytesRead == -1)
            {
                throw new TTransportException("No more data available.");
            }

            return bytesRead;
        }
        catch (IOException iox)
        {
            throw new TTransportException(iox);
        }
    }

    public void removeCookie(String name)
    {
        Cookie cookie = getCookie(name);
        if(cookie != null)
        {
            // Remove the cookie by setting the expiration date to the current date and clearing expired cookies.
            BasicClientCookie clientCookie = new BasicClientCookie(cookie.getName(), cookie.getName());
            clientCookie.setDomain(cookie.getDomain());
            clientCookie.setPath(cookie.getPath());
            Date expirationTime = new Date();
            clientCookie.setExpiryDate(expirationTime);
            m_cookieStore.addCookie(clientCookie);
            m_cookieStore.clearExpired(expirationTime);
        }
    }

    public String removeCustomHeader(String headerName)
    {
        return m_settings.removeCustomHeader(headerName);
    }

    /**
     * Set the connect timeout time.
     */
    @Override
    public void setConnectTimeout(int connectTimeout)
    {
        m_connectTimeout = connectTimeout;
        // Kept locally because the HttpURLConnection path applies the timeouts to each new
        // connection.
        super.setConnectTimeout(connectTimeout);
    }

    @Override
    public void setCustomHeaders(Map <String, String> customHeaders)
    {
        // Replaces the map inside the shared settings, which affects every client built with the
        // same settings object.
        m_settings.setCustomHeaders(customHeaders);
    }

    @Override
    public void setCustomHeader(String headerName, String headerValue)
    {
        m_settings.addCustomHeader(headerName, headerValue);
    }

    /**
     * Set the read timeout time.
     */
    @Override
    public void setReadTimeout(int readTimeout)
    {
        m_readTimeout = readTimeout;
        super.setReadTimeout(readTimeout);
    }

    /**
     * Write to the output stream.
     */
    @Override
    public void write(byte[] buf, int off, int len)
    {
        // Only buffers the data; nothing is sent until flush.
        m_requestBuffer.write(buf, off, len);
    }

    // Builds a POST request with all the headers set, returns the created object
    private HttpPost buildPostRequest(byte[] data)
    {
        HttpPost httpPost = null;

        // Create Post request
        httpPost = new HttpPost(m_url.getFile());
        // Request content
        httpPost.setHeader("Content-Type", "application/x-thrift");
        httpPost.setHeader("Accept", "application/x-thrift");
        httpPost.setHeader("User-Agent", m_settings.m_userAgentEntry);

        // Any custom HTTP headers
        if (null != m_settings.getCustomHeaders())
        {
            Iterator<Map.Entry<String, String>> headerIter = m_settings.getCustomHeaders().entrySet().iterator();
            while(headerIter.hasNext()){
                Map.Entry<String, String> entry = headerIter.next();
                httpPost.setHeader(entry.getKey(), entry.getValue());
            }
        }

        // The entity wraps the byte array passed in.
        ByteArrayEntity payload = new ByteArrayEntity(data);
        httpPost.setEntity(payload);
        return httpPost;
    }

    /**
     * Closes the content stream of a streaming entity.
     *
     * @param entity The entity to consume, may be null
     * @throws IOException If closing the content stream fails
     */
    private static void consume(final HttpEntity entity) throws IOException
    {
        if (entity == null)
        {
            return;
        }
 
        // Only streaming entities hold an open stream; closing it lets the Apache client release
        // the connection.
        if (entity.isStreaming())
        {
            InputStream inStream = entity.getContent();
            if (inStream != null)
            {
                inStream.close();
            }
        }
    }

    // Constructs a error message that will be put into a Exception
    private String createResponseErrorMessage(HttpResponse httpResponse, String exceptionMessage) {
        String bodyExceptionMessage = "";
        String errorMsg = exceptionMessage;
        // The body is read only when m_retrieveErrorFromBody is set, and a failure while reading
        // it leaves the header text alone. When the header text is the "Unknown" default, the body
        // replaces it entirely.
        if(m_settings.m_retrieveErrorFromBody) {
            try {
                bodyExceptionMessage = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                if (UNKNOWN_HEADER_ERR_MSG.equals(exceptionMessage))
                    errorMsg = "";
            }
            catch (IOException e) { }
        }
        // Joins both texts, e.g. body "Bad token" and header "Denied" give "Bad token. Denied".
        if(!bodyExceptionMessage.isEmpty() && !errorMsg.isEmpty()) {
            // Make sure the body Exception message ends with '.' since we are concatenating two error messages
            if (!bodyExceptionMessage.endsWith(".")) {
                bodyExceptionMessage += ".";
            }
            bodyExceptionMessage += " ";
        }
        return "HTTP Response code: " + httpResponse.getStatusLine().getStatusCode() + ", Error message: " + bodyExceptionMessage + errorMsg;
    }

    // Perform the call using a HttpClient instance.
    private void flushUsingHttpClient() throws TTransportException
    {
        if (null == m_client)
        {
            throw new TTransportException("Null HttpClient, aborting.");
        }

        //
        // Extract request and reset buffer
        //
        byte[] data = m_requestBuffer.toByteArray();
        // As in flush, the request is dropped from the buffer before sending and is not kept for a
        // retry.
        m_requestBuffer.reset();

        //
        // Make the request
        //
        HttpPost httpPost = null;
        InputStream is = null;
        HttpResponse httpResponse = null;

        try
        {
            // Emulated responses skip the network entirely; httpPost stays null, so there is
            // nothing to abort or release.
            if (null != m_settings.m_currentHttpErrorEmulationSettings)
            {
                httpResponse = m_settings.m_currentHttpErrorEmulationSettings.populateEmulatedHttpResponse();
            }
            else
            {
                httpPost = buildPostRequest(data);
                // Execute and get the response.
                httpResponse = m_client.execute(m_host, httpPost);
            }

            int responseCode = httpResponse.getStatusLine().getStatusCode();
            // Either way, get the stream (the body may contain error info)
            HttpEntity entity = httpResponse.getEntity();
            is = entity.getContent();

            //
            // Read the response content (if success) or error message (or failure)
            //
            if (responseCode != HttpStatus.SC_OK)
            {
                // handleErrorResponse always throws, so the copy below runs only for 200. Its
                // exceptions are not IOExceptions, so they skip the catch, while finally still
                // closes the stream and releases the connection.
                handleErrorResponse(httpResponse);
            }

            // Copy the response and store until read
            byte[] buf = new byte[1024];
            // The whole body is copied into memory so the connection can be released in finally
            // while Thrift reads from m_inputStream afterwards.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int totalBytesRead = 0;
            int bytesRead;
            do
            {
                // Try to fill the buffer, note the InputStream may have
                // more bytes available than 1024, so loop until we get all of them.
                bytesRead = is.read(buf);
                if (bytesRead > 0)
                {
                    bos.write(buf, 0, bytesRead);
                }
            }
            // A -1 implies the InputStream has read all available bytes.
            while (-1 != bytesRead);

            // Close the entity's content stream.
            try
            {
                // A failure here is ignored because the body has already been copied.
                consume(httpResponse.getEntity());
            }
            catch (IOException e)
            {
            }

            // Store the read in the response ByteArrayInputStream buffer (m_inputStream)
            m_inputStream = new ByteArrayInputStream(bos.toByteArray());
        }
        catch (IOException iox)
        {
            if (null != httpPost)
            {
                // Aborting on an I/O failure stops the connection from returning to the pool
                // half-read.
                httpPost.abort();
            }

            throw new TTransportException(iox);
        }
        finally
        {
            // Close the input stream
            try
            {
                if (null != is)
                {
                    is.close();
                }
            } catch (IOException e)
            {
                // Just warn.
                LogUtilities.logWarning(e, m_logger);
            }

            // Release the connection back to the pool.
            if (null != httpPost)
            {
                // Runs on success and on every exception, so each request gives its pooled
                // connection back.
                httpPost.releaseConnection();
            }
        }
    }

    // Handles a HTTP response error
    protected void handleErrorResponse(HttpResponse httpResponse) throws TTransportException 
    {
        int responseCode = httpResponse.getStatusLine().getStatusCode();
        // 3xx responses get their own exception only when this flag is set; otherwise they go on
        // to the retry check and then the generic exception.
        if (m_settings.m_throwDifferentExceptionOnRedirect && 300 <= responseCode && responseCode < 400) {
            Header location = httpResponse.getFirstHeader("Location");
            throw new TERedirectException(responseCode, (null == location) ? null : location.getValue());
        }
        // Check to see whether the DSI-API implementation should silently reconnect on this HTTP code
        for (HttpRetrySettings retrySetting: m_settings.m_httpRetrySettingsList) {
            // The first matching retry setting wins, and the match depends on the current API call
            // and query as well as the code.
            if (retrySetting.shouldRetryWithHttpCode(m_settings.m_currentAPICall, m_settings.m_currentQuery, responseCode))
            {
                throw new TEHttpRetryException(httpResponse, extractThriftHeaderError(httpResponse));
            }
        }

        // Only 4xx and 5xx responses take their message from headers; any other non-200 code gives
        // only the code.
        if (400 <= responseCode && responseCode < HTTP_THRIFT_ERR_CODE_UPPER_BOUND) {
            handleHeaderErrorMessage(httpResponse);
        }

        throw new TTransportException("HTTP Response code: " + responseCode);
    }

    // Handles a HTTP response header error, throws an exception with the error message found in the header
    private void handleHeaderErrorMessage(HttpResponse httpResponse) throws TTransportException
    {
        // 400 counts as an authentication error here, but only for OAuth connections.
        boolean isAuthError = m_settings.m_isOAuth && isAuthenticationError(httpResponse.getStatusLine().getStatusCode());
        if (isAuthError) {
            // Returns normally when no header reports expiry, and the message then falls back to
            // TOKEN_EXP_HEADER_MISSING_MSG if no error header exists.
            handleTokenExpirationError(httpResponse);
        }
        // Try to get the Exception message out of the Thrift error message header
        throw new TTransportException(extractThriftHeaderError(httpResponse, isAuthError));
    }

    // Handles when a token has expired
    private void handleTokenExpirationError(HttpResponse httpResponse) throws TETokenExpirationException {
        Header currentHeader = null;

        HeaderIterator headerIter = httpResponse.headerIterator();
        while (headerIter.hasNext())
        {
            currentHeader = headerIter.nextHeader();
            // Every header value is scanned, not just the error headers. "JWT expired" matches,
            // while "Token Expired" does not, because the checks are case-sensitive.
            if ((currentHeader.getValue().contains(TOKEN_ERR_STR) || currentHeader.getValue().contains(JWT_ERR_STR)) && currentHeader.getValue().contains(TOKEN_EXPIRE_ERR_STR)) {  // handle both cases 'token' and 'JWT'
                    throw new TETokenExpirationException(createResponseErrorMessage(httpResponse, currentHeader.getValue()));
                }
        }
    }

    // Checks if the status code is a error caused by a authentication failure
    private boolean isAuthenticationError(final int statusCode) {
        switch (statusCode) {
            //List of status codes for auth errors which should trigger an attempt to renew the token
            case HttpStatus.SC_UNAUTHORIZED: //401
            case HttpStatus.SC_FORBIDDEN: //403
            case HttpStatus.SC_BAD_REQUEST: //400
                return true;
            default: return false;
        }
    }
}
