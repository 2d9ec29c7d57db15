package com.nortevik.client.hivecommon;

/**
 * When the HTTP transport should give up a response with a given status code and have the call made again:
 * the same call (API call and query) is retried until the retry timeout has passed since its first retry.
 * The client wrapper resets the settings before each new call, so a later call is retried afresh.
 */
public class HttpRetrySettings {
    /**
     * The kinds of retry a driver can support, with their connection properties (enable flag and timeout in
     * seconds) and defaults.
     */
    public enum RetryType {
        TEMPORARILY_UNAVAILABLE(503, "TemporarilyUnavailableRetry", "TemporarilyUnavailableRetryTimeout", 900),
        RATE_LIMIT(429, "RateLimitRetry", "RateLimitRetryTimeout", 120);

        public final int m_httpCode;
        public final String m_enableKey;
        public final String m_timeoutKey;
        public final int m_defaultTimeoutSecs;

        private RetryType(int httpCode, String enableKey, String timeoutKey, int defaultTimeoutSecs) {
            m_httpCode = httpCode;
            m_enableKey = enableKey;
            m_timeoutKey = timeoutKey;
            m_defaultTimeoutSecs = defaultTimeoutSecs;
        }
    }

    private final int m_httpCode;
    private final long m_timeoutMillis;
    private String m_retriedCall;
    private long m_retryStart;

    /**
     * @param httpCode the HTTP status code to retry on
     * @param timeoutMillis how long the same call is retried
     */
    public HttpRetrySettings(int httpCode, long timeoutMillis) {
        m_httpCode = httpCode;
        m_timeoutMillis = timeoutMillis;
    }

    /**
     * @param apiCall the Thrift call that got the response
     * @param query the query last executed, may be null
     * @param httpStatusCode the response status code
     * @return true if the call should be made again
     */
    public synchronized boolean shouldRetryWithHttpCode(String apiCall, String query, int httpStatusCode) {
        if (m_httpCode != httpStatusCode) {
            return false;
        }
        String call = apiCall + "\n" + query;
        long now = System.currentTimeMillis();
        if (!call.equals(m_retriedCall)) {
            m_retriedCall = call;
            m_retryStart = now;
        }
        if (now - m_retryStart < m_timeoutMillis) {
            return true;
        }
        m_retriedCall = null;
        return false;
    }

    /**
     * Forgets the call being retried, so that the next retry starts a new retry period.
     */
    public synchronized void reset() {
        m_retriedCall = null;
    }
}
