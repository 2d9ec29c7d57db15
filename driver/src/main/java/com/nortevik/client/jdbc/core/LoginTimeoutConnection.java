package com.nortevik.client.jdbc.core;

import com.nortevik.client.dsi.core.impl.DSIDriverSingleton;
import com.nortevik.client.dsi.core.interfaces.IEnvironment;
import com.nortevik.client.dsi.core.interfaces.IStatement;
import com.nortevik.client.dsi.core.utilities.ClientInfoData;
import com.nortevik.client.dsi.core.utilities.ConnSettingRequestMap;
import com.nortevik.client.dsi.core.utilities.ConnSettingResponseMap;
import com.nortevik.client.dsi.core.utilities.Variant;
import com.nortevik.client.dsi.exceptions.BadAuthException;
import com.nortevik.client.jdbc.exceptions.CommonJDBCMessageKey;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.Warning;
import com.nortevik.client.support.exceptions.ClientInfoException;
import com.nortevik.client.support.exceptions.DiagState;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of a DSI connection: connection properties, client-info properties, the warnings raised on the
 * connection, helpers to read connection settings, and a connect that is bounded by the login timeout.
 */
public abstract class LoginTimeoutConnection {

    private static final String LOGIN_TIMEOUT_KEY = "LoginTimeout";

    private final Map<Integer, Variant> m_properties = new TreeMap<Integer, Variant>();
    /**
     * Names are case-insensitive, so "ApplicationName" and "applicationname" are one entry and
     * registering either replaces the other.
     */
    private final Map<String, ClientInfoData> m_clientInfo = new TreeMap<String, ClientInfoData>(
            String.CASE_INSENSITIVE_ORDER);
    /**
     * Warnings may be posted from the connect worker thread as well as the caller. Iterating needs
     * the list's lock, which getWarnings takes.
     */
    private final List<Warning> m_warnings = Collections.synchronizedList(new ArrayList<Warning>());
    private final IWarningListener m_warningListener = new IWarningListener() {
        @Override
        public void postWarning(Warning warning) {
            m_warnings.add(warning);
        }
    };

    private boolean m_ignoreTransactions;
    private boolean m_claimTransactionSupport;

    /** Seconds connect waits beyond the login timeout, for a sign-in wait with its own bound. */
    private volatile int m_signInWaitSecs;

    /**
     * @param in_environment the environment the connection belongs to
     * @throws ErrorException if the connection cannot be set up
     */
    protected LoginTimeoutConnection(IEnvironment in_environment) throws ErrorException {
    }

    /**
     * Reads the settings, then establishes the connection on a worker thread and waits for it at most
     * the login timeout: the "LoginTimeout" setting (seconds) if given, else in_loginTimeoutSecs; 0 or
     * less waits without limit. Failures go through handleException.
     *
     * @param in_requestMap the connection settings
     * @param in_loginTimeoutSecs the login timeout in seconds, e.g. DriverManager.getLoginTimeout()
     * @throws ErrorException if a required setting is missing, the login timeout expires, or
     *             establishing the connection fails
     */
    public void connect(final ConnSettingRequestMap in_requestMap, int in_loginTimeoutSecs) throws ErrorException {
        // Settings are read and checked on the calling thread before the wait starts, so this time
        // is not counted against the login timeout. All missing required names are reported in one
        // error, joined with ", ".
        ConnSettingResponseMap response = updateConnectionSettings(in_requestMap);
        if (!response.getMissingRequired().isEmpty()) {
            throw DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.REQUIRED_PROP_NOT_FOUND.name(),
                    String.join(", ", response.getMissingRequired()));
        }
        // A "LoginTimeout" setting overrides the argument.
        final int loginTimeoutSecs = readLoginTimeout(in_requestMap, in_loginTimeoutSecs);
        LogUtilities.logFunctionEntrance(getConnectionLog(), loginTimeoutSecs);

        // 0 while connecting, 1 once connected, 2 once the caller gave up: a connection that is
        // made after the caller gave up is closed again.
        final AtomicInteger state = new AtomicInteger(0);
        // Each connect gets a new single daemon thread, so a connect that never returns does not
        // keep the JVM running.
        ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "connect");
            t.setDaemon(true);
            return t;
        });
        Future<Void> task = worker.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                establishConnection(in_requestMap, loginTimeoutSecs);
                // The caller has already given up (state 2), so a connection made too late is
                // closed. A failure of this disconnect is not reported to anyone.
                if (!state.compareAndSet(0, 1)) {
                    disconnect();
                }
                return null;
            }
        });
        // Shutdown does not stop the submitted task; the thread ends once the task is done.
        worker.shutdown();
        try {
            if (loginTimeoutSecs > 0) {
                try {
                    task.get(loginTimeoutSecs, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    // The total wait is the login timeout plus the sign-in wait, for example 30 +
                    // 120 = 150 seconds. With no sign-in wait, this get only picks up a result
                    // that is already there.
                    task.get(m_signInWaitSecs, TimeUnit.SECONDS);
                }
            } else {
                // A login timeout of 0 or less waits without limit, and the sign-in wait then
                // plays no part.
                task.get();
            }
        } catch (TimeoutException e) {
            // If the worker set state 1 just after the timeout, this swap fails and connect
            // returns normally, keeping the connection.
            if (state.compareAndSet(0, 2)) {
                // Cancel interrupts the worker. If establishConnection still completes, the worker
                // finds state 2 and disconnects.
                task.cancel(true);
                // The message names only the login timeout, for example "30 seconds", not the
                // sign-in wait added to it.
                handleException(new TimeoutException(loginTimeoutSecs + " seconds"));
            }
        } catch (InterruptedException e) {
            // State 1 means the worker already connected, so this thread disconnects. Otherwise
            // state 2 makes the worker disconnect if it connects later.
            if (!state.compareAndSet(0, 2)) {
                disconnect();
            }
            task.cancel(true);
            // The interrupt flag is restored before handleException throws.
            Thread.currentThread().interrupt();
            handleException(e);
        } catch (ExecutionException e) {
            handleException(e);
        }
    }

    /**
     * Lets a sign-in wait that has its own bound (e.g. the browser's) run its course while connecting: connect then
     * waits that much longer than the login timeout.
     *
     * @param in_seconds the bound of the sign-in wait in seconds
     */
    protected void setSignInWait(int in_seconds) {
        // The field is volatile, so a value set from the worker thread during establishConnection
        // is seen by connect on the calling thread. It extends the current wait only if set before
        // the login timeout expires.
        m_signInWaitSecs = in_seconds;
    }

    /**
     * Turns a failure of connect into the error to report: an expired login timeout
     * (TimeoutException) becomes CONN_LOGINTIMEOUT_ERR, an ErrorException raised while establishing
     * the connection (the cause of an ExecutionException) is thrown as it is, anything else becomes
     * CONN_GENERAL_ERR.
     *
     * @param in_e the failure
     * @throws ErrorException always
     */
    public void handleException(Exception in_e) throws ErrorException {
        if (in_e instanceof TimeoutException) {
            ErrorException timeout = new ErrorException(DiagState.DIAG_CONN_TIMEOUT_EXPIRED, DSDriver.COMMON_COMPONENT_ID,
                    CommonJDBCMessageKey.CONN_LOGINTIMEOUT_ERR.name(),
                    new String[] { null != in_e.getMessage() ? in_e.getMessage() : "Unknown" });
            timeout.initCause(in_e);
            throw timeout;
        }
        // Only one level of ExecutionException is unwrapped, so an ErrorException from
        // establishConnection reaches the caller unchanged.
        Throwable cause = (in_e instanceof ExecutionException && null != in_e.getCause()) ? in_e.getCause() : in_e;
        if (cause instanceof ErrorException) {
            throw (ErrorException) cause;
        }
        ErrorException error = DSDriver.s_CommonMessages.createGeneralException(
                CommonJDBCMessageKey.CONN_GENERAL_ERR.name(), String.valueOf(cause.getMessage()));
        error.initCause(cause);
        throw error;
    }

    public abstract void close();

    public abstract IStatement createStatement() throws ErrorException;

    public abstract void disconnect() throws ErrorException;

    /**
     * Establishes the connection with settings already checked by updateConnectionSettings.
     */
    public abstract void establishConnection(ConnSettingRequestMap in_requestMap, int in_loginTimeoutSecs)
            throws ErrorException;

    public abstract boolean isAlive();

    public abstract String toNativeSQL(String in_sql);

    /**
     * Reads the settings that shape the connection (and its log) and reports the required and optional
     * settings that are missing.
     */
    public abstract ConnSettingResponseMap updateConnectionSettings(ConnSettingRequestMap in_requestMap)
            throws ErrorException;

    /**
     * @return the connection log
     */
    public abstract ILogger getConnectionLog();

    /**
     * @return the listener that collects the warnings of this connection
     */
    public IWarningListener getWarningListener() {
        return m_warningListener;
    }

    /**
     * @return the warnings posted since the last clearWarnings, oldest first
     */
    public List<Warning> getWarnings() {
        // Copies under the list's lock, so callers can iterate while warnings are still being
        // posted.
        synchronized (m_warnings) {
            return new ArrayList<Warning>(m_warnings);
        }
    }

    public void clearWarnings() {
        m_warnings.clear();
    }

    /**
     * @return the locale of the connection's messages: the driver's
     */
    public Locale getLocale() {
        DSDriver driver = DSIDriverSingleton.getInstance();
        // Before a driver instance exists, the JVM default locale is used.
        return (null == driver) ? Locale.getDefault() : driver.getLocale();
    }

    /**
     * @return the value of the connection property, or null if it is not set
     */
    public Variant getProperty(int in_key) {
        synchronized (m_properties) {
            return m_properties.get(Integer.valueOf(in_key));
        }
    }

    public void setProperty(int in_key, Variant in_value) {
        synchronized (m_properties) {
            m_properties.put(Integer.valueOf(in_key), in_value);
        }
    }

    /**
     * Registers a client-info property, or replaces the one with the same name.
     */
    public void setClientInfoProperty(ClientInfoData in_data) throws ClientInfoException {
        synchronized (m_clientInfo) {
            m_clientInfo.put(in_data.getName(), in_data);
        }
    }

    /**
     * Sets the value of a registered client-info property.
     *
     * @throws ClientInfoException if no property of that name is registered
     */
    public void setClientInfoProperty(String in_name, String in_value) throws ClientInfoException {
        synchronized (m_clientInfo) {
            // A null name is not looked up and is reported as not supported.
            ClientInfoData data = (null == in_name) ? null : m_clientInfo.get(in_name);
            if (null == data) {
                throw new ClientInfoException(DSDriver.COMMON_COMPONENT_ID,
                        CommonJDBCMessageKey.CLIENT_INFO_PROP_NOT_SUPPORTED.name(), new String[] { in_name });
            }
            data.setValue(in_value);
        }
    }

    /**
     * @return the registered client-info properties, by name
     */
    public Map<String, ClientInfoData> getClientInfoProperties() {
        synchronized (m_clientInfo) {
            return new TreeMap<String, ClientInfoData>(m_clientInfo);
        }
    }

    /**
     * @return whether transaction calls (commit, rollback, manual commit) are ignored instead of refused
     */
    public boolean isIgnoreTransactions() {
        return m_ignoreTransactions;
    }

    /**
     * @return whether the connection claims to support transactions while ignoring them
     */
    public boolean isClaimTransactionSupport() {
        // The claim flag alone has no effect; it counts only while transactions are ignored.
        return m_ignoreTransactions && m_claimTransactionSupport;
    }

    /**
     * Reads "IgnoreTransactions" and "ClaimTransactionSupportWhenIgnoreTransactionsEnabled" (0 or 1,
     * default 0). Another value leaves the default and posts a warning.
     */
    protected void readAndApplyTransactionSettings(ConnSettingRequestMap in_requestMap) throws ErrorException {
        m_ignoreTransactions = DSConnectionUtils.readFlag(in_requestMap, "IgnoreTransactions", false,
                m_warningListener);
        m_claimTransactionSupport = DSConnectionUtils.readFlag(in_requestMap,
                "ClaimTransactionSupportWhenIgnoreTransactionsEnabled", false, m_warningListener);
    }

    /**
     * @return the value of the setting, or null if it is not given
     */
    protected Variant getOptionalSetting(String in_key, ConnSettingRequestMap in_requestMap) {
        return in_requestMap.getProperty(in_key);
    }

    /**
     * @return the value of the setting
     * @throws BadAuthException if the setting is not given
     */
    protected Variant getRequiredSetting(String in_key, ConnSettingRequestMap in_requestMap) throws BadAuthException {
        Variant value = in_requestMap.getProperty(in_key);
        if (null == value) {
            throw new BadAuthException(DSDriver.COMMON_COMPONENT_ID, CommonJDBCMessageKey.REQUIRED_PROP_NOT_FOUND.name(),
                    new String[] { in_key });
        }
        return value;
    }

    /**
     * Records the setting in the response as a missing optional one if it is not given.
     */
    protected void verifyOptionalSetting(String in_key, ConnSettingRequestMap in_requestMap,
            ConnSettingResponseMap in_responseMap) {
        if (null == in_requestMap.getProperty(in_key)) {
            in_responseMap.addMissingOptional(in_key);
        }
    }

    /**
     * Records the setting in the response as a missing required one if it is not given.
     */
    protected void verifyRequiredSetting(String in_key, ConnSettingRequestMap in_requestMap,
            ConnSettingResponseMap in_responseMap) {
        if (null == in_requestMap.getProperty(in_key)) {
            in_responseMap.addMissingRequired(in_key);
        }
    }

    /**
     * A non-integer value posts an invalid-value warning and falls back to in_default. A negative
     * value is kept and means no limit.
     */
    private int readLoginTimeout(ConnSettingRequestMap in_requestMap, int in_default) {
        Variant value = in_requestMap.getProperty(LOGIN_TIMEOUT_KEY);
        if (null != value) {
            try {
                return value.getInt();
            } catch (ErrorException e) {
                DSConnectionUtils.postInvalidValue(LOGIN_TIMEOUT_KEY, value, m_warningListener);
            }
        }
        return in_default;
    }
}
