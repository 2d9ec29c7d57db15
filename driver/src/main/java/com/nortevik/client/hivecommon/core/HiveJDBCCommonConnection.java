/*
 * Base connection for a Hive/Spark Thrift-protocol JDBC driver. establishConnection reads the
 * connection properties from the request map into a fresh HiveJDBCSettings, applying defaults,
 * range checks and warnings, then connects through the client built by the driver's factory and
 * applies settings that depend on the server. Each property name the code consumes is registered
 * in m_definedSettings; initializeSSPMap treats every other key, apart from listed exclusions, as
 * a server-side property, which can later be sent as SET statements. The order of reads matters:
 * service discovery sets the host before the Kerberos, proxy and OAuth code uses it, and
 * rectifyAuthMech reconciles the auth mechanism with the transport mode before SSL and password
 * handling. Subclasses supply logging, license, default, port and scalar-function hooks; the
 * remaining methods expose the client, settings and thread pool, manage delegation tokens and
 * translate SQL.
 */
package com.nortevik.client.hivecommon.core;

import com.nortevik.client.dsi.core.impl.DSIDriverSingleton;
import com.nortevik.client.dsi.core.interfaces.IEnvironment;
import com.nortevik.client.dsi.core.interfaces.IStatement;
import com.nortevik.client.dsi.core.utilities.ClientInfoData;
import com.nortevik.client.dsi.core.utilities.ConnSettingRequestMap;
import com.nortevik.client.dsi.core.utilities.ConnSettingResponseMap;
import com.nortevik.client.dsi.core.utilities.Variant;
import com.nortevik.client.dsi.exceptions.BadAuthException;
import com.nortevik.client.dsi.exceptions.IncorrectTypeException;
import com.nortevik.client.hivecommon.AuthMech;
import com.nortevik.client.hivecommon.BrandingPreferences;
import com.nortevik.client.hivecommon.HiveJDBCCasePreservingAlias;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.HiveServerType;
import com.nortevik.client.hivecommon.IServerVersion;
import com.nortevik.client.hivecommon.KrbAuthType;
import com.nortevik.client.hivecommon.ServiceDiscoveryMode;
import com.nortevik.client.hivecommon.TransportMode;
import com.nortevik.client.hivecommon.api.HS2Client;
import com.nortevik.client.hivecommon.api.IHiveClient;
import com.nortevik.client.hivecommon.api.IHiveClientFactory;
import com.nortevik.client.hivecommon.api.SSOSettings;
import com.nortevik.client.hivecommon.api.TEHTTPSettings;
import com.nortevik.client.hivecommon.api.ZookeeperSettings;
import com.nortevik.client.hivecommon.dataengine.IHiveCustomScalarFnFactory;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.hivecommon.utils.HiveCommonConnectionUtils;
import com.nortevik.client.hivecommon.utils.HiveCommonGSSCredentialMap;
import com.nortevik.client.hivecommon.utils.HiveCommonQueryTranslationUtils;
import com.nortevik.client.jdbc.common.CommonCoreUtils;
import com.nortevik.client.jdbc.common.CommonTestProperty;
import com.nortevik.client.jdbc.common.CustomNetworkHooksSettings;
import com.nortevik.client.jdbc.common.OAuthFlow;
import com.nortevik.client.jdbc.common.OAuthSettings;
import com.nortevik.client.jdbc.common.ProductInfoHandler;
import com.nortevik.client.jdbc.common.ProxySettings;
import com.nortevik.client.jdbc.common.SSLSettings;
import com.nortevik.client.jdbc.core.DSConnectionUtils;
import com.nortevik.client.jdbc.core.DSDriver;
import com.nortevik.client.jdbc.core.LoginTimeoutConnection;
import com.nortevik.client.jdbc.exceptions.CommonJDBCMessageKey;
import com.nortevik.client.jdbc.oauth.OAuthUtil;
import com.nortevik.client.jdbc.utils.ParseQueryUtils;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TProtocolVersion;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.nortevik.client.support.LogLevel;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.Warning;
import com.nortevik.client.support.WarningCode;
import com.nortevik.client.support.exceptions.ClientInfoException;
import com.nortevik.client.support.exceptions.DiagState;
import com.nortevik.client.support.exceptions.ErrorException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.ietf.jgss.GSSCredential;

/**
 * Subclasses must implement six abstract methods: getScalarFnHelper, getConnectionLogFileName,
 * getProductInfoHandler, setDefaultPort, setImplementationDefaultSettings and
 * setSupportedHttpRetryType. The protected hooks readDriverSpecificSettings,
 * readServiceDiscoverySettings(String, ...), setDriverSpecificSettings, isPortRequired and the
 * settings overload of updateConnectionSettings default to doing nothing, returning false, or
 * returning their input.
 */
public abstract class HiveJDBCCommonConnection extends LoginTimeoutConnection {

	// Masked field value to replace any sensitive information
	private static final String MASKED_FIELD_VAL = "****";
	private static final String NO_PROP_KEY_PREFIX = "";
	private static final int LOG_INDEX_LOWER_LIMIT = -1; // Lowest accepted value for ErrMsgAndLogQueryRedactIndex
	/**
	 * In milliseconds. connectToServer uses it as the socket timeout while connecting when neither
	 * a login timeout nor SocketTimeOut is given.
	 */
	public static final int DEFAULT_CONNECTION_TIMEOUT = 30000;
	/**
	 * Prefix for the AOSS-specific keys read by readAOSSSettings, such as AOSS_UID, AOSS_PWD and
	 * the AOSS_ SSL properties.
	 */
	private static final String AOSS_PREFIX = "AOSS_";

	// All units are in bytes below
	private static final long DEFAULT_ARROW_FETCH_MAX_BYTES = 300_000_000L;
	/**
	 * When Arrow is enabled, any smaller MaxBytesPerFetchRequest is raised to this floor.
	 */
	private static final long MIN_ARROW_FETCH_MAX_BYTES = 5_000_000L;
	/**
	 * Compared with parseJavaMajorVersion: when ArrowNettyReflectionProperty is absent, only JVMs
	 * whose major version is above 8 get the Netty reflection property.
	 */
	private static final int JDK_8_MAJOR_VER = 8;
	/**
	 * Fallback for FetchHeartbeatInterval when the property is absent or rejected by
	 * readOptionalPositiveIntegerSetting.
	 */
	private static final int DEFAULT_HEART_BEAT_INTERVAL = 30_000;

	/**
	 * Indexes into the two-element array returned by readOptionalBooleanIfSet. Slot 0 says whether
	 * a valid 0 or 1 was read, and slot 1 holds the resulting value.
	 */
	private static final int CONN_SETTING_WAS_READ_IDX = 0;
	private static final int CONN_SETTING_VALUE_IDX = 1;
	/**
	 * setJWTProperties joins these two constants into the custom HTTP header "Authorization:
	 * Bearer <jwt>".
	 */
	private static final String JWT_AUTH_HEADER_KEY = "Authorization";
	private static final String JWT_AUTH_HEADER_VALUE_PREFIX = "Bearer ";
	/**
	 * setOAuthConfig compares this against "databricks" and the spark name to seed
	 * EnableMandatoryTokenExchange. With this value the expression is true, so the seed is true
	 * unless the property overrides it.
	 */
	private static final String DATABRICKS_SUBPROTOCAL_NAME = "databricks";
        public static final String SPARK_SUBPROTOCAL_NAME = "spark";

	/**
	 * Fallback for OAuthWebServerTimeout when the property is absent or not a positive integer.
	 */
	private static final int DEFAULT_OAUTH2_TIME_OUT = 60;
	/**
	 * Comma-separated defaults that parseAllowedHttpCodes splits when UCIngestionRetriableHttpCode
	 * or OAuthRetriableHttpCode is not given.
	 */
	private static final String DEFAULT_HTTP_CODE_FOR_UCINGESTION_RETRY = "408,502,503,504";
	private static final String DEFAULT_HTTP_CODE_FOR_OAUTH_RETRY = "408,502,503,504";
	/**
	 * Message argument used when krbJAASFile is present, which establishConnection rejects
	 * outright.
	 */
	private static final String UNSUPPORTED_OPERATION = "Unsupported connection property";
	/**
	 * Starting value of m_username before UID is read. It is also the only user name UIDPWD
	 * accepts unless allowBasicAuthentication=1.
	 */
	private static final String PAT_USER_NAME = "token";
	
	/**
	 * Appended to each connection's log file name. It is read and incremented only inside
	 * createConnectionLog under s_loggerLock, so every logger created gets a distinct number.
	 */
	protected static int s_connectionID = 0;
	protected static Object s_loggerLock = new Object();

	/**
	 * Created lazily by createConnectionLog. establishConnection calls RegisterSettings on it
	 * straight away, so the logger must exist before a connection is established;
	 * updateConnectionSettings is one caller that creates it.
	 */
	protected HiveJDBCCommonConnectionLogger m_log;
	/**
	 * A new object is created at the start of each establishConnection call. isAlive, toNativeSQL
	 * and setClientInfoProperty dereference it, so they must not run before that call.
	 */
	protected HiveJDBCSettings m_settings;
	/**
	 * Set by connectToServer and null until then. disconnect skips a null client, and the
	 * delegation-token methods report a null client as unsupported, because null is never an
	 * HS2Client.
	 */
	protected IHiveClient m_hiveClient;
	/**
	 * Becomes true only when AuthMech parses to a known mechanism. While it is true, UIDPWD
	 * requires PWD. rectifyAuthMech and the fallback paths clear it whenever they replace the
	 * mechanism.
	 */
	private boolean m_authMechSpecifiedByUser = false;
	/**
	 * True only for the values http, binary or sasl. rectifyAuthMech then validates the mechanism
	 * against that mode, instead of switching NOAUTH to binary.
	 */
	private boolean m_transportModeSpecifiedByUser = false;
	private boolean m_useSasl = true; // always true for the lifetime of a connection
	/**
	 * Handed to other objects through getThreadPool; close() shuts it down.
	 */
	private ExecutorService m_threadPool;
	/**
	 * Request map from the most recent establishConnection call. createStatement gives it to every
	 * statement it builds.
	 */
	private ConnSettingRequestMap m_requestMap;
	/**
	 * Case-insensitive registry of consumed property names. initializeSSPMap tests it only with
	 * containsKey, so the stored Boolean has no effect: UseResolvedHostname is stored as false and
	 * is still kept out of the server-side properties.
	 */
	protected Map<String, Boolean> m_definedSettings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Taken from the driver singleton in the constructor. Used by connectToServer to build the
	 * client and by updateConnectionSettings to ask which discovery modes are supported.
	 */
	protected IHiveClientFactory m_factory;

	/**
	 * Sets the default connection properties before anything else. It then builds a pool with 0
	 * core threads, up to Integer.MAX_VALUE threads, a 60-second keep-alive and a
	 * SynchronousQueue, which holds no waiting tasks. Finally it casts the driver singleton, which
	 * throws ClassCastException if the singleton is not a HiveJDBCCommonDriver.
	 */
	protected HiveJDBCCommonConnection(IEnvironment in_environment) throws ErrorException {
		super(in_environment);

		// Set the default properties for this connection.
		setDefaultProperties();

		// Initialize the thread pool executor used by this connection
		m_threadPool = new ThreadPoolExecutorExt(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());

		// The driver singleton has to be of the type HiveJDBCCommonDriver as well
		m_factory = ((HiveJDBCCommonDriver) DSIDriverSingleton.getInstance()).getClientFactory();
	}

	/**
	 * Cancels the specified delegation token.
	 *
	 * @param in_tokenStr the token to cancel
	 * @throws ErrorException if an error occurs
	 */
	public void cancelDelegationToken(String in_tokenStr) throws ErrorException {
		// Only an HS2Client can cancel tokens; any other client, including a null one before
		// connecting, gets UNSUPPORTED_OPERATION_ERR. ErrorExceptions from the client pass through
		// unchanged. Any other exception is wrapped with its message and the token as parameters
		// and kept as the cause.
		if (m_hiveClient instanceof HS2Client) {
			try {
				((HS2Client) m_hiveClient).cancelDelegationToken(in_tokenStr);
			} catch (ErrorException in_exc) {
				throw in_exc;
			} catch (Exception in_exc) {
				ErrorException hiveExc = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.CANCEL_DELEGATION_TOKEN_ERR.name(),
						new String[] { in_exc.getMessage(), in_tokenStr });
				hiveExc.initCause(in_exc);
				throw hiveExc;
			}
		} else {
			throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
					HiveJDBCMessageKey.UNSUPPORTED_OPERATION_ERR.name(), "cancelDelegationToken");
		}
	}

	@Override
	public void close() {
		// Only the thread pool is stopped: shutdown lets tasks already submitted finish but
		// rejects new ones. The Thrift client is released by disconnect, not here.
		LogUtilities.logFunctionEntrance(getConnectionLog());
		m_threadPool.shutdown();
	}

	@Override
	public IStatement createStatement() throws ErrorException {
		// Each statement receives m_requestMap, which is still null if this runs before
		// establishConnection.
		LogUtilities.logFunctionEntrance(getConnectionLog());
		// Construct the Statement object and perform initialization.
		IStatement statement = new HiveJDBCStatement(this, m_requestMap);
		return statement;
	}

	@Override
	public void disconnect() throws ErrorException {
		LogUtilities.logFunctionEntrance(getConnectionLog());
		// A client exists only after connectToServer; before that, disconnect does nothing.
		if (null != m_hiveClient) {
			m_hiveClient.disconnect();
		}
	}

	protected void connectToServer(int in_loginTimeoutSecs, boolean isSocketTimeoutUnset) throws ErrorException {
		// When FastConnection is off, the socket timeout is temporarily bounded by the login
		// timeout while the client connects, and is then set to its post-connect value. The client
		// is built from m_settings, so m_timeout must hold the connect-phase value at the moment
		// createClient runs.
		LogUtilities.logFunctionEntrance(getConnectionLog());

		if (!m_settings.m_fastConnect) {
			LogUtilities.logDebug("socketTimeout = " + m_settings.m_timeout / 1000 + ", loginTimeout = "
					+ in_loginTimeoutSecs, m_log);

			// Socket timeout to apply once the connection has been established.
			int oldTimeoutMillis = m_settings.m_timeout;

			// Example: a login timeout of 10 seconds gives 10000 ms.
			int loginTimeoutMillis = (in_loginTimeoutSecs * 1000);

			// While connecting, bound the socket timeout by the login timeout, or fall back
			// to the default connection timeout if neither timeout is set.
			if (0 != in_loginTimeoutSecs) {
				// Trace with a 10 s login timeout: SocketTimeOut 60 (60000 ms) is above 10000, so
				// 10000 is used while connecting. SocketTimeOut 5 (5000 ms) is kept. SocketTimeOut
				// 0 or an absent SocketTimeOut also become 10000.
				if ((0 == oldTimeoutMillis
						|| oldTimeoutMillis > loginTimeoutMillis)
						|| isSocketTimeoutUnset) {
					m_settings.m_timeout = loginTimeoutMillis;
					LogUtilities.logDebug("SocketTimeout is: " + m_settings.m_timeout / 1000 + " seconds for test", m_log);
				}
			} else {
				// Without a login timeout, only an absent SocketTimeOut is replaced, by 30000 ms.
				// An explicit 0 stays 0.
				if (isSocketTimeoutUnset) {
					m_settings.m_timeout = DEFAULT_CONNECTION_TIMEOUT;
					LogUtilities.logDebug("SocketTimeout is: " + m_settings.m_timeout / 1000 + " seconds for test", m_log);
				}
			}

			// Create and initialize the native client.
			m_hiveClient = getClientFactory().createClient(m_settings, m_log, this.getWarningListener());

			// Keep the user's socket timeout after connecting only when it was set explicitly,
			// is meant to apply after connecting, and the server supports async operations.
			if (isSocketTimeoutUnset
					|| !m_settings.m_socketTimeoutAfterConnected
					|| !m_settings.m_platformVersionUtils.supportsAsynchronousOperations(m_settings.m_serverVersion))
			{
				// Reaching here makes the post-connect timeout 0. Trace: login 10 s with
				// SocketTimeOut 60, SocketTimeoutAfterConnected on and a server version that
				// supports async operations keeps 60000. If any one of those three conditions
				// fails, the connection ends with 0.
				oldTimeoutMillis = 0;
			}

			// The client is changed only when the connect-phase and post-connect values differ.
			// For example, 10000 and 60000 restore 60000, and a default of 30000 with a
			// post-connect value of 0 sets 0. The discovery mode reads NO_SERVICE_DISCOVERY during
			// setSocketTimeout and is put back afterwards.
			if (oldTimeoutMillis != m_settings.m_timeout)
			{
				final ServiceDiscoveryMode serviceDiscoveryMode = m_settings.m_serviceDiscoveryMode;
				m_settings.m_serviceDiscoveryMode = ServiceDiscoveryMode.NO_SERVICE_DISCOVERY;

				m_settings.m_timeout = oldTimeoutMillis;
				m_hiveClient.setSocketTimeout(oldTimeoutMillis);

				LogUtilities.logDebug("socketTimeout is set back to " + m_settings.m_timeout + " seconds", m_log);

				m_settings.m_serviceDiscoveryMode = serviceDiscoveryMode;
			}
		} else {
			// Fast connect skips all timeout adjustment and connects with m_timeout exactly as
			// read.
			m_hiveClient = getClientFactory().createClient(m_settings, m_log, this.getWarningListener());
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void establishConnection(ConnSettingRequestMap in_requestMap, int in_loginTimeoutSecs)
			throws ErrorException, BadAuthException {

		// Mask dynamically fetched values
		in_requestMap.setHiddenKey("AOSS_PWD", "Auth_AccessToken", "Auth_RefreshToken", "JWTString", "OAuth2Secret");

		// Runs after the hidden keys have been marked on the same map it receives.
		CommonCoreUtils.logConnectionFunctionEntrance(getConnectionLog(), in_requestMap, HiveJDBCCommonDriver.DRIVER_MAJOR_VERSION,
				HiveJDBCCommonDriver.DRIVER_MINOR_VERSION, HiveJDBCCommonDriver.DRIVER_HOT_FIX_VERSION,
				HiveJDBCCommonDriver.DRIVER_BUILD_NUMBER);

		// Kept so createStatement can pass the same map to every statement.
		m_requestMap = in_requestMap;

		/* Setup the HiveJDBCSettings instance. */
		m_settings = new HiveJDBCSettings();
		// Needs m_log to exist already; see createConnectionLog.
		m_log.RegisterSettings(m_settings);

		// Construct and initialize certain fields for settings that are aggregated
		// instances of another class.
		m_settings.m_thriftHTTPSettings = new TEHTTPSettings();
		m_settings.m_zookeeperSettings = new ZookeeperSettings();
		m_settings.m_ssoSettings = new SSOSettings();
		// Arrow starts from the driver's capability; EnableArrow can override it later in this
		// method.
		m_settings.m_enableArrow = ((HiveJDBCCommonDriver) DSIDriverSingleton.getInstance())
				.supportsArrowSerialization();
		// Stays 0 unless Arrow is still enabled when MaxBytesPerFetchRequest is read near the end
		// of this method.
		m_settings.m_arrowMaxBytesPerFetch = 0L;
		m_settings.m_arrowTimestampAsString = true;

		// Perform implementation specific initialization of defaults.
		m_settings.m_nonRowcountQueryPrefixes = new ArrayList<String>();
		// Subclass defaults are applied after the prefix list exists and before any property is
		// read. Reads that pass an m_settings field as their fallback, such as
		// m_errMsgAndLogQueryRedactIndex, therefore fall back to the subclass value.
		setImplementationDefaultSettings();

		// Each m_definedSettings.put in this method keeps its key out of the server-side property
		// map built by initializeSSPMap. A new property read here needs the same registration
		// before that call, or it is also collected as a server-side property and sent as SET
		// key=value when ApplySSPWithQueries is on.
		m_definedSettings.put("SuppressWarningsAsDebugLog", true);
		m_settings.m_suppressWarningsAsDebugLog = readOptionalBooleanSetting(
				in_requestMap, "SuppressWarningsAsDebugLog",
				m_settings.m_suppressWarningsAsDebugLog,
				HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);

		// Read m_errMsgAndLogQueryRedactIndex early so that exceptions thrown during the rest
		// of connection establishment use the correct value.
		m_definedSettings.put("ErrMsgAndLogQueryRedactIndex", true);
		int errMsgAndLogQueryRedactIndex = readOptionalIntegerSetting(in_requestMap,
				"ErrMsgAndLogQueryRedactIndex", m_settings.m_errMsgAndLogQueryRedactIndex);

		// Check if value read from connection string for ErrMsgAndLogQueryRedactIndex is valid.
		// If so then set. Otherwise, keep using the default value (already set in m_settings).
		if (errMsgAndLogQueryRedactIndex >= LOG_INDEX_LOWER_LIMIT) {
			m_settings.m_errMsgAndLogQueryRedactIndex = errMsgAndLogQueryRedactIndex;
		}
		
		m_definedSettings.put("EnableCloudFetchUrlLogging", true);
		m_settings.m_enableCloudFetchUrlLogging = readOptionalBooleanSetting(in_requestMap, 
				"EnableCloudFetchUrlLogging",
				m_settings.m_enableCloudFetchUrlLogging,
				HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);

		m_definedSettings.put("EnableCloudFetchErrorTesting", true);
		m_settings.m_enableCloudFetchErrorTesting = readOptionalBooleanSetting(in_requestMap,
				"EnableCloudFetchErrorTesting",
				m_settings.m_enableCloudFetchErrorTesting,
				HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
		// The warning goes to the log only; the setting still takes effect.
		if (m_settings.m_enableCloudFetchErrorTesting)
		{
			LogUtilities.logWarning(
					"EnableCloudFetchErrorTesting is enabled. "
							+ "This should only be turned on" + "for testing purposes.",
					m_log);
		}

		m_definedSettings.put("EnablePKFK", true);
		m_settings.m_enablePKFK = readOptionalBooleanSetting(in_requestMap,
				"EnablePKFK", m_settings.m_enablePKFK,
				HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);

		m_definedSettings.put("PkFkApiNotSupportedTest", true);
		m_settings.m_pkfkApiNotSupportedTest = readOptionalBooleanSetting(in_requestMap,
				"PkFkApiNotSupportedTest", m_settings.m_pkfkApiNotSupportedTest,
				HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);

		m_definedSettings.put("AsyncExecPkFk", true);
		m_settings.m_AsyncExecPKFk = readOptionalBooleanSetting(in_requestMap,
				"AsyncExecPkFk", m_settings.m_AsyncExecPKFk,
				HiveJDBCMessageKey.CONN_CONF_ERROR);

		m_definedSettings.put("EnableErrorEmulation", true);
		m_settings.m_enableErrorEmulation = readOptionalBooleanSetting(in_requestMap, "EnableErrorEmulation", m_settings.m_enableErrorEmulation,
				HiveJDBCMessageKey.CONN_CONF_ERROR);

		m_definedSettings.put("EmulateServerProtocolVersion", true);
		m_settings.m_emulateServerProtocolVersion = readOptionalIntegerSetting(in_requestMap, "EmulateServerProtocolVersion", m_settings.m_emulateServerProtocolVersion);

		m_definedSettings.put("EnableTestGetOperationStatusOnAsyncPKFK", true);
		m_settings.m_enableTestGetOperationStatusOnRunAsyncPkFk = readOptionalBooleanSetting(in_requestMap,
				"EnableTestGetOperationStatusOnAsyncPKFK", m_settings.m_enableTestGetOperationStatusOnRunAsyncPkFk,
				HiveJDBCMessageKey.CONN_CONF_ERROR);

		m_definedSettings.put("EnableTestSetAsyncPkFk", true);
		m_settings.m_enableTestSetAsyncPkFk = readOptionalBooleanSetting(in_requestMap,
				"EnableTestSetAsyncPkFk", m_settings.m_enableTestSetAsyncPkFk,
				HiveJDBCMessageKey.CONN_CONF_ERROR);

		m_definedSettings.put("EnableTestGetDirectResultsPkFk", true);
		m_settings.m_enableTestGetDirectResultsPkFk = readOptionalBooleanSetting(in_requestMap,
				"EnableTestGetDirectResultsPkFk", m_settings.m_enableTestGetDirectResultsPkFk,
				HiveJDBCMessageKey.CONN_CONF_ERROR);

		m_definedSettings.put("QueryIDLimit", true);
		m_settings.m_queryIDLimit = readOptionalIntegerSetting(in_requestMap,
				"QueryIDLimit", m_settings.m_queryIDLimit);

		m_definedSettings.put("EnableThrowUnsupportedRestrictionExceptionPkFk", true);
		m_settings.m_enableThrowUnsupportedRestrictionexceptionPkFk = readOptionalBooleanSetting(in_requestMap,
				"EnableThrowUnsupportedRestrictionExceptionPkFk", m_settings.m_enableThrowUnsupportedRestrictionexceptionPkFk,
				HiveJDBCMessageKey.CONN_CONF_ERROR);

		m_definedSettings.put("EnableTestOverrideAuthorizationUrl", true);
		m_settings.m_enableTestOverrideAuthorizationUrl = readOptionalBooleanSetting(in_requestMap,
				"EnableTestOverrideAuthorizationUrl", m_settings.m_enableTestOverrideAuthorizationUrl,
				HiveJDBCMessageKey.CONN_CONF_ERROR);

		m_definedSettings.put("CommonTestProperty", true);
		Variant commonTestPropVar = in_requestMap.getProperty("CommonTestProperty");
		// The value is converted only when the key is present; bad values are reported through the
		// warning listener passed in.
		if (commonTestPropVar != null) {
			m_settings.m_commonTestProperty = CommonTestProperty
					.convertToTestConnectionProperty(commonTestPropVar, this.getWarningListener());
		}
		
		m_definedSettings.put("EnableTestGetOperationHandleCountHeartBeatThread", true);
		m_settings.m_enableTestGetOperationHandleCountHeartBeatThread = readOptionalBooleanSetting(in_requestMap,
				"EnableTestGetOperationHandleCountHeartBeatThread",
				m_settings.m_enableTestGetOperationHandleCountHeartBeatThread,
				HiveJDBCMessageKey.CONN_CONF_ERROR);
		if (m_settings.m_enableTestGetOperationHandleCountHeartBeatThread) {
			LogUtilities.logWarning("m_enableTestGetOperationHandleCountHeartBeatThread is enabled. " +
					"This should only be turned on" + "for testing purposes.", m_log);
		}

		m_definedSettings.put("TestConfigExclusionFromSSP", true);
		m_settings.m_testConfigExclusionFromSSP = readOptionalStringSetting(in_requestMap, "TestConfigExclusionFromSSP", m_settings.m_testConfigExclusionFromSSP);
		// Beyond the warning, a non-empty value lets setServersidePropertiesWithQuery rethrow SET
		// failures when EnableErrorEmulation is also on.
		if (!m_settings.m_testConfigExclusionFromSSP.isEmpty()) {
			LogUtilities.logWarning("TestConfigExclusionFromSSP is enabled. " +
					"This should only be turned on" + "for testing purposes.", m_log);
		}

		m_definedSettings.put("EnableAdditionalHttpHeadersForCloudFetch", true);
		m_settings.m_enableAdditionalHttpHeadersForCloudFetch = readOptionalBooleanSetting(in_requestMap, "EnableAdditionalHttpHeadersForCloudFetch", m_settings.m_enableAdditionalHttpHeadersForCloudFetch,
				HiveJDBCMessageKey.CONN_CONF_ERROR);

		m_definedSettings.put("EnableAsyncModeForMetadataOperation", true);
		m_settings.m_enableAsyncModeForMetadataOperation = readOptionalBooleanSetting(in_requestMap, "EnableAsyncModeForMetadataOperation", m_settings.m_enableAsyncModeForMetadataOperation,
				HiveJDBCMessageKey.CONN_CONF_ERROR);

		m_definedSettings.put("EnableNativeParameterizedQuery", true);
		m_settings.m_enableNativeParameterizedQuery = readOptionalBooleanSetting(in_requestMap, "EnableNativeParameterizedQuery", m_settings.m_enableNativeParameterizedQuery,
				HiveJDBCMessageKey.CONN_CONF_ERROR);

		// Set the default supported Http retry type
		setSupportedHttpRetryType();

		// Host is registered here because it is read later through readServiceDiscoverySettings.
		// DatabaseType is required, so a missing value fails in getRequiredSetting.
		m_definedSettings.put("Host", true);
		m_settings.m_connDBType = getRequiredSetting("DatabaseType", in_requestMap).getString();
		m_definedSettings.put("DatabaseType", true);

		// Fallback only: setNoServiceDiscovery overwrites it from Port, or calls setDefaultPort
		// when Port is missing or unusable.
		m_settings.m_port = BrandingPreferences.defaultPort; // Default Port Setting

		m_settings.m_isConnAlive = false;
		m_settings.m_timeout = 0; // Setting default timeout setting to 0 sec
		m_settings.m_rowsFetchedPerBlock = 10000; // Fetch Block Size = 10000
		m_settings.m_stringColumnSize = 255;
		m_settings.m_binaryColumnSize = 32767; // Binary Column Size
		m_settings.m_asyncExecPollInterval = BrandingPreferences.defaultAsyncExecPollInterval;
		// AuthMech default
		m_settings.m_authMech = BrandingPreferences.defaultAuthMech;
		m_settings.m_useNativeQuery = false;
		m_settings.m_decimalColumnScale = 10;
		m_settings.m_switchCataANDSchema = BrandingPreferences.defaultCatalogSchemaSwitch;
		m_settings.m_preparedStmtGetMetadataLimitZero = false;
		m_settings.m_columnNameAliaseCase = HiveJDBCCasePreservingAlias.SERVER_DETERMINED;
		m_settings.m_pushdownCatalogFunctionFilters = true;

		// Validating the license file.
		validateLicenseFile();

		// Registered so that a user-supplied OptimizedInsert is not forwarded as a server-side
		// property; the value itself stays false here.
		m_settings.m_optimizedInsert = false;
		m_definedSettings.put("OptimizedInsert", true);
		m_settings.m_stripCatalogName = true;
		m_settings.m_supportTimeOnlyTimestamp = false;
		m_settings.m_upperCaseResultSetColName = false;
		m_settings.m_automaticColumnRename = false;
		m_settings.m_tableNameColIndex = 0;
		m_settings.m_isTemporaryColIndex = 1;
		m_settings.m_fetchEndWaitTime = 5L;
		// initializeSSPMap matches these names with List.contains, which is case-sensitive, unlike
		// the case-insensitive m_definedSettings.
		m_settings.m_nonSSPs = new ArrayList<>();
		m_settings.m_nonSSPs.add("driver");
		m_settings.m_nonSSPs.add("url");
		// This default keeps every custom header key (http.header.*) out of the server-side
		// property map.
		m_settings.m_nonSSPPrefixes = new ArrayList<>();
		m_settings.m_nonSSPPrefixes.add("http.header.");
		m_settings.m_setFetchSizeTakesPrecedence = true;
		m_settings.m_enableSetFetchSizeTesting = false;
		m_settings.m_expectedFetchSize = 0;
		
		// Default protocol version; may be changed by readDriverSpecificSettings
		m_settings.m_protocolVersion = TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V1;

		// Subclass hook. It runs after the common defaults above, so it can overwrite them,
		// including the protocol version, and before transport, discovery and auth are read.
		readDriverSpecificSettings(in_requestMap);

		m_definedSettings.put("NonRowcountQueryPrefixes", true);
		Variant nonRowcountQueryPrefixes = getOptionalSetting("NonRowcountQueryPrefixes", in_requestMap);
		// A user list replaces the branding default entirely, because only one of the two is
		// parsed into the empty list. Each entry is trimmed and upper-cased; for example " set ,
		// use" gives SET and USE.
		if (null != nonRowcountQueryPrefixes) {
			parseNonRowcountQueryPrefixes(nonRowcountQueryPrefixes.getString());
		} else {
			parseNonRowcountQueryPrefixes(BrandingPreferences.defaultNonRowcountQueryPrefixes);
		}
		
		m_definedSettings.put("IdleHttpConnectionExpiry", true);
		Variant idleHttpConnectionExpiry = getOptionalSetting("IdleHttpConnectionExpiry", in_requestMap);
		if (null != idleHttpConnectionExpiry) {
			try {
				// Zero and above are accepted. A negative or non-integer value posts a warning and
				// keeps the value already in the settings.
				if (idleHttpConnectionExpiry.getInt() >= 0) {
					m_settings.m_idleHttpConnectionExpiry = idleHttpConnectionExpiry.getInt();
				} else if (null != getWarningListener()) {
					getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
							HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR.name(),
							new String[] { idleHttpConnectionExpiry.getString(), "IdleHttpConnectionExpiry" }));
				}
			} catch (Exception in_exc) {
				// User entered a non int value for IdleHttpConnectionExpiry
				if (null != getWarningListener()) {
					getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
							HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR.name(),
							new String[] { idleHttpConnectionExpiry.getString(), "IdleHttpConnectionExpiry" }));
				}
			}
		}

		m_definedSettings.put("EnableIdleHttpConnectionExpiry", true);
		// Defaults to on; a value other than 0 or 1 posts a warning and keeps the default.
		m_settings.m_enableIdleHttpConnectionExpiry = readOptionalBooleanSetting(in_requestMap,
				"EnableIdleHttpConnectionExpiry", true, HiveJDBCMessageKey.CONN_CONF_ERROR);

		m_definedSettings.put("AuthSuccessBrowserAutoCloseWaitTimeMs", true);
		Variant waitTimeBeforeBrowserAutoClose = getOptionalSetting("AuthSuccessBrowserAutoCloseWaitTimeMs", in_requestMap);
		if (null != waitTimeBeforeBrowserAutoClose) {
			try {
				// Same rule as IdleHttpConnectionExpiry: zero and above are taken, anything else
				// warns and keeps the current wait time.
				if (waitTimeBeforeBrowserAutoClose.getInt() >= 0) {
					m_settings.m_ssoSettings.m_browserCloseWaitTime = waitTimeBeforeBrowserAutoClose.getInt();
				} else if (null != getWarningListener()) {
					getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
							HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR.name(),
							new String[] { waitTimeBeforeBrowserAutoClose.getString(), "AuthSuccessBrowserAutoCloseWaitTimeMs" }));
				}
			} catch (Exception in_exc) {
				// User entered a non int value for AuthSuccessBrowserAutoCloseWaitTimeMs
				if (null != getWarningListener()) {
					getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
							HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR.name(),
							new String[] { waitTimeBeforeBrowserAutoClose.getString(), "AuthSuccessBrowserAutoCloseWaitTimeMs" }));
				}
			}
		}

		//Kept AUTO as default
		m_settings.m_serverVersion = m_settings.m_platformVersionUtils.parseServerVersion("AUTO", m_log);
		Variant serverVersion = getOptionalSetting("ServerVersion", in_requestMap);
		m_definedSettings.put("ServerVersion", true);
		// The raw text is stored before parsing, so m_strServerVersion holds it even when parsing
		// fails. On failure the parsed version stays AUTO, m_serverVersionSetByUser is not set,
		// and a warning is posted.
		if (serverVersion != null) {
			try {
				// Set ServerVersion
				m_settings.m_strServerVersion = serverVersion.getString();
				IServerVersion userSpecifiedVersion = m_settings.m_platformVersionUtils
						.parseServerVersion(serverVersion.getString(), m_log);
				m_settings.m_serverVersion = userSpecifiedVersion;
				m_settings.m_serverVersionSetByUser = true;
			} catch (Exception exc) {
				if (null != getWarningListener()) {
					getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
							HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR.name(),
							new String[] { serverVersion.getString(), "ServerVersion" }));
				}
			}
		}
		
		m_definedSettings.put("PassMaxProtocolVerInOpenSessionReq", true);
		m_settings.m_isPassMaxProtocolVerInOpenSessionReq = readOptionalBooleanSetting(in_requestMap,
		"PassMaxProtocolVerInOpenSessionReq", true, HiveJDBCMessageKey.CONN_CONF_ERROR);

		// Native fast connection support
		m_settings.m_fastConnect = false;
		Variant fastConnect = getOptionalSetting("FastConnection", in_requestMap);
		m_definedSettings.put("FastConnection", true);
		if (fastConnect != null) {
			try {
				// Only 1 enables fast connect. Other integers disable it, and non-integers warn
				// and leave it off.
				m_settings.m_fastConnect = (fastConnect.getInt() == 1);
			} catch (Exception exc) {
				if (null != getWarningListener()) {
					getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
							HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR.name(),
							new String[] { fastConnect.getString(), "FastConnection", "0, 1" }));
				}
			}
		}
		Variant transportMode = getOptionalSetting("transportMode", in_requestMap);
		m_definedSettings.put("transportMode", true);
		if (transportMode != null) {
			try {
				String tcmVal = transportMode.getString();
				// Marked as user-specified before the value is checked; the invalid-value branches
				// below clear the flag again.
				m_transportModeSpecifiedByUser = true;
				if (tcmVal.equalsIgnoreCase("http")) {
					m_settings.m_transportMode = TransportMode.HTTP;
				} else if (tcmVal.equalsIgnoreCase("binary")) {
					m_settings.m_transportMode = TransportMode.BINARY;
				} else if (tcmVal.equalsIgnoreCase("sasl")) {
					m_settings.m_transportMode = TransportMode.SASL;
				} else {
					// Unrecognised text falls back to SASL and clears the user flag, so
					// rectifyAuthMech treats the mode as a default.
					m_settings.m_transportMode = TransportMode.SASL;
					m_transportModeSpecifiedByUser = false;
					if (null != getWarningListener()) {
						getWarningListener()
								.postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
										HiveJDBCMessageKey.CONN_INVALID_TRANSPORT_MODE_ERROR.name(),
										new String[] { transportMode.getString() }));
					}
				}
			} catch (Exception exc) {
				m_settings.m_transportMode = TransportMode.SASL;
				m_transportModeSpecifiedByUser = false;
				if (null != getWarningListener()) {
					getWarningListener()
							.postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
									HiveJDBCMessageKey.CONN_INVALID_TRANSPORT_MODE_ERROR.name(),
									new String[] { transportMode.getString() }));
				}
			}
		} else {
			// Without transportMode the branding default applies and
			// m_transportModeSpecifiedByUser stays false.
			m_settings.m_transportMode = BrandingPreferences.defaultTransportMode;
		}
		// HTTP-only settings: path, user agent, session tag and http.header.* custom headers.
		if (TransportMode.HTTP == m_settings.m_transportMode) {
			// Read HTTP Path
			Variant httpPath = getOptionalSetting("httpPath", in_requestMap);
			m_definedSettings.put("httpPath", true);
			if (httpPath != null) {
				m_settings.m_httpPath = httpPath.getString();
			}

			// 'UseLegacyUserAgent' is only used with Thrift over HTTP.
			Variant useLegacyUA = getOptionalSetting("UseLegacyUserAgent", in_requestMap);
			m_definedSettings.put("UseLegacyUserAgent", true);
			// Only presence matters; the value of UseLegacyUserAgent is never read.
			if (useLegacyUA != null) {
				// When the legacy user agent is used, UserAgentEntry is ignored.
				m_settings.m_thriftHTTPSettings.setLegacyUserAgent();
			} else {
				// Read UserAgentEntry
				Variant userAgentEntry = getOptionalSetting("UserAgentEntry", in_requestMap);
				m_definedSettings.put("UserAgentEntry", true);
				if (null != userAgentEntry) {
					m_settings.m_thriftHTTPSettings.setUserAgentEntry(userAgentEntry);
				}
			}
			// Read EnableThriftSessionTag
			m_definedSettings.put("EnableThriftSessionTag", true);
			m_settings.m_thriftHTTPSettings.m_enableSessionTag = readOptionalBooleanSetting(in_requestMap,
					"EnableThriftSessionTag", m_settings.m_thriftHTTPSettings.m_enableSessionTag,
					HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);

			setCustomHTTPHeaders(in_requestMap);
		}

		// Sets the discovery mode and, for direct connections, m_host and m_port. It must run
		// before the Kerberos _HOST substitution, the proxy ignore-list check and setOAuthConfig,
		// which all read m_host.
		readServiceDiscoverySettings(in_requestMap);

		// Attempt to parse the AuthMech.
		// If no Auth Mech is provided, the platform default is used.
		Variant authMech = getOptionalSetting("AuthMech", in_requestMap);
		m_definedSettings.put("AuthMech", true);
		if (authMech != null) {
			try {
				// An unknown number returns null and changes nothing: the branding default set
				// earlier remains, no warning is posted, and the user flag stays false.
				AuthMech tempAuthMech = AuthMech.getAuthMech(authMech.getInt());
				if (null != tempAuthMech) {
					m_settings.m_authMech = tempAuthMech;
					m_authMechSpecifiedByUser = true;
					// May rewrite the mechanism and transport, or throw. Its ErrorExceptions are
					// rethrown below. Other failures, such as a non-integer AuthMech, fall back to
					// the platform default with a warning.
					rectifyAuthMech(m_settings);
				}
			} catch (Exception exc) {
				if (exc instanceof ErrorException) {
					throw (ErrorException) exc;
				}

				// Set default AuthMech flow
				m_settings.m_authMech = m_settings.m_platformVersionUtils.resolveDefaultAuthMech(m_settings);
				m_authMechSpecifiedByUser = false;

				// Log warning
				if (null != getWarningListener()) {
					getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
							HiveJDBCMessageKey.CONN_AUTH_MECH_SET_TO_DEFAULT.name(),
							new String[] { m_settings.m_authMech.toString() }));
				}
			}
		} else {
			// If no authentication mechanism is provided, use the platform default
			m_settings.m_authMech = m_settings.m_platformVersionUtils.resolveDefaultAuthMech(m_settings);
			m_authMechSpecifiedByUser = false;
			LogUtilities.logInfo("Auth Mech is set to default: " + m_settings.m_authMech, m_log);

			// A defaulted NOAUTH always switches to binary, overriding any transportMode that was
			// given.
			if (AuthMech.NOAUTH == m_settings.m_authMech)
				m_settings.m_transportMode = TransportMode.BINARY;
		}

		m_settings.m_proxySettings = new ProxySettings();
		// Fills proxy host, port, credentials and the ignore list; the keys it consumes are
		// registered below.
		DSConnectionUtils.readProxySettings(in_requestMap, m_settings.m_proxySettings);
		m_definedSettings.put("ProxyUid", true);
		m_definedSettings.put("ProxyPwd", true);
		m_definedSettings.put("UseProxy", true);
		m_definedSettings.put("ProxyType", true);
		m_definedSettings.put("ProxyHost", true);
		m_definedSettings.put("ProxyPort", true);
		m_definedSettings.put("ProxyAuth", true);
		m_definedSettings.put("DisableProxyForCloudFetch", true);
		m_definedSettings.put("InvalidPortProxyCloudFetch", true);
		m_definedSettings.put("ProxyIgnoreList", true);
		// Determine if the host is in the proxy ignore list.
		if (m_settings.m_proxySettings.m_useProxy
				&& (m_settings.m_proxySettings.m_proxyIgnoreList != null)
				&& !m_settings.m_proxySettings.m_proxyIgnoreList.isEmpty()) {
			// Substring match: an entry flags the host if it occurs anywhere in m_host, not only
			// as a suffix. The first match stops the loop.
			for (String ignoredHost : m_settings.m_proxySettings.m_proxyIgnoreList) {
				if (m_settings.m_host.contains(ignoredHost)) {
					m_settings.m_proxySettings.m_isHostInProxyIgnoreList = true;
					break;
				}
			}
		}

		m_settings.m_useResolvedHostname = false;
		// The false value still counts as registered, because initializeSSPMap only checks that
		// the key is present.
		m_definedSettings.put("UseResolvedHostname", false);
		Variant useResolvedHostname = getOptionalSetting("UseResolvedHostname", in_requestMap);
		if (null != useResolvedHostname) {
			int resolvedHostName = 0;
			try {
				resolvedHostName = useResolvedHostname.getInt();
			} catch (Exception e) {
				ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.CONN_CONF_ERROR.name(),
						new String[] { "UseResolvedHostname", useResolvedHostname.getString(), "0 , 1" });
				errorException.initCause(e);
				throw errorException;
			}
			// Only 1 enables it. Other integers leave it off, and non-integers throw
			// CONN_CONF_ERROR.
			if (1 == resolvedHostName) {
				m_settings.m_useResolvedHostname = true;
			}
		}

		// Take the user value for the catalog; if it is not set or is "NULL",
		// use the platform default catalog.
		Variant catalog = getOptionalSetting("ConnCatalog", in_requestMap);
		m_definedSettings.put("ConnCatalog", true);
		// ConnCatalog=NULL, in any letter case, is treated like an absent value and selects the
		// platform catalog.
		if (null != catalog && !(catalog.getString().equalsIgnoreCase
				("NULL"))) {
			m_settings.m_catalog = catalog.getString();
			m_settings.m_catalogSetByUser = true;
		} else {
			// If connCATALOG is set to NULL then platform default should work
			m_settings.m_catalog = m_settings.m_platformCatalog;
			m_settings.m_catalogSetByUser = false;
			LogUtilities.logInfo("Catalog is set to default: " + m_settings.m_catalog, m_log);
		}

		// Take the user value for the schema; if it is not set or is "NULL", use "default".
		Variant schema = getOptionalSetting("ConnSchema", in_requestMap);
		m_definedSettings.put("ConnSchema", true);
		// As with the catalog, NULL in any case or an absent value gives the schema "default".
		if (null != schema && !(schema.getString().equalsIgnoreCase("NULL"))) {
			m_settings.m_Schema = schema.getString();
		} else {
			m_settings.m_Schema = "default";
			LogUtilities.logInfo("Schema is set to default: " + m_settings.m_Schema, m_log);
		}

		// Get the Kerberos Host FQDN
		// See if the user specified it.
		Variant krbHostFQDN = getOptionalSetting("KrbHostFQDN", in_requestMap);
		m_definedSettings.put("KrbHostFQDN", true);
		if (krbHostFQDN != null) {
			m_settings.m_krbHostFQDN = krbHostFQDN.getString();

			// If KrbHostFQDN explicitly set to _HOST, replace it with the host
			// only in case of no service discovery.
			if (ServiceDiscoveryMode.NO_SERVICE_DISCOVERY == m_settings.m_serviceDiscoveryMode) {
				// The match is exact and case-sensitive. When a discovery mode is active, _HOST is
				// kept as typed.
				if (m_settings.m_krbHostFQDN.equals("_HOST"))
					m_settings.m_krbHostFQDN = m_settings.m_host;
			}
		}

		// Get the Kerberos Realm
		// See if the user specified it.
		Variant krbRealm = getOptionalSetting("KrbRealm", in_requestMap);
		m_definedSettings.put("KrbRealm", true);
		if (krbRealm != null) {
			m_settings.m_krbRealm = krbRealm.getString();
		}

		// Get the Kerberos Service name
		// See if the user specified it.
		Variant krbServiceName = getOptionalSetting("KrbServiceName", in_requestMap);
		m_definedSettings.put("KrbServiceName", true);
		if (krbServiceName != null) {
			m_settings.m_krbServiceName = krbServiceName.getString();
		}

		m_settings.m_krbAuthType = KrbAuthType.AUTO_DETECT;
		Variant krbAuthType = getOptionalSetting("krbAuthType", in_requestMap);
		m_definedSettings.put("krbAuthType", true);
		if (krbAuthType != null) {
			try {
				int krbAuthInt = krbAuthType.getInt();
				// The integer is an index into KrbAuthType.values(), so 0 picks the first constant
				// and reordering the enum changes what each number means. Out-of-range and
				// non-integer values warn and keep AUTO_DETECT.
				if (krbAuthInt < KrbAuthType.values().length && krbAuthInt >= 0) {
					m_settings.m_krbAuthType = KrbAuthType.values()[krbAuthInt];
				} else {
					if (null != getWarningListener()) {
						getWarningListener()
								.postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
										HiveJDBCMessageKey.CONN_KERBEROS_AUTHENTICATION_INVALID_KRB_AUTH_TYPE.name()));
					}
				}
			} catch (Exception exc) {
				if (null != getWarningListener()) {
					getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
							HiveJDBCMessageKey.CONN_KERBEROS_AUTHENTICATION_INVALID_KRB_AUTH_TYPE.name()));
				}
			}
		}
		
		// Get KrbJAASFile
		Variant krbJAASFile = getOptionalSetting("krbJAASFile", in_requestMap);
		m_definedSettings.put("krbJAASFile", true);
		// Any value, even an empty one, aborts the connection with UNSUPPORTED_OPERATION_ERR.
		if (null != krbJAASFile) {
			throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
					HiveJDBCMessageKey.UNSUPPORTED_OPERATION_ERR.name(), UNSUPPORTED_OPERATION);
		}

		// Get the username
		// See if the user specified it.
		m_settings.m_username = PAT_USER_NAME;
		m_settings.m_password = null;
		m_definedSettings.put("UID", true);
		if (AuthMech.SASL_PLAIN_UID == m_settings.m_authMech || AuthMech.UIDPWD == m_settings.m_authMech
				|| m_settings.m_platformVersionUtils.sendUidViaOpenSessionReq(m_settings.m_authMech)) {
			Variant username = getOptionalSetting("UID", in_requestMap);
			if (username != null) {
				m_settings.m_username = username.getString();
			}
		}

		if (AuthMech.SASL_PLAIN_UID == m_settings.m_authMech || AuthMech.UIDPWD == m_settings.m_authMech) {
			if (m_authMechSpecifiedByUser && PAT_USER_NAME == null) {
				Variant username = getRequiredSetting("UID", in_requestMap);
				m_settings.m_username = username.getString();
			} else if (m_settings.m_username == null || m_settings.m_username.length() == 0) // If UID is not provided,
																								// set it as "anonymous.
			{
				// Reached only when UID was given but empty, since an absent UID leaves "token" in
				// place.
				m_settings.m_username = "anonymous";
				if (null != getWarningListener()) {
					getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
							HiveJDBCMessageKey.CONN_PARAMETER_NOT_SET.name(), new String[] { "UID", "anonymous" }));
				}
			}
		}

		/**
		 * Get the password value if required.
		 *
		 * @exception ErrorException Connection String Option Exception occurred while
		 *                           getting PWD setting
		 */
		m_definedSettings.put("PWD", true);
		// Trace: UIDPWD with UID=admin and allowBasicAuthentication absent or 0 throws
		// CONN_CONF_ERROR, naming the expected "token". UID=token, or allowBasicAuthentication=1,
		// passes.
		if ((AuthMech.UIDPWD == m_settings.m_authMech)) {
			boolean allowBasicAuthentication = false;
			// Unless 'allowBasicAuthentication' is enabled, UIDPWD only accepts the token user name.
			m_definedSettings.put("allowBasicAuthentication", true);
			if (!readOptionalBooleanSetting(in_requestMap, "allowBasicAuthentication",
					allowBasicAuthentication, HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR)
					&& (m_settings.m_username == null || !m_settings.m_username.equals(PAT_USER_NAME))) {
				throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.CONN_CONF_ERROR.name(),
						new String[] { "UID", m_settings.m_username, PAT_USER_NAME });
			}

			Variant password;
			// An explicit AuthMech makes PWD mandatory. A defaulted mechanism accepts a missing or
			// empty PWD and substitutes "anonymous" with a warning.
			if (m_authMechSpecifiedByUser) {
				password = getRequiredSetting("PWD", in_requestMap);
				m_settings.m_password = password.getString();
			} else {
				password = getOptionalSetting("PWD", in_requestMap);
				if (password != null) {
					m_settings.m_password = password.getString();
				}
				if (m_settings.m_password == null || m_settings.m_password.length() == 0) // If PWD is not provided, set
																							// it as "anonymous.
				{
					m_settings.m_password = "anonymous";
					if (null != getWarningListener()) {
						getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
								HiveJDBCMessageKey.CONN_PARAMETER_NOT_SET.name(), new String[] { "PWD", "anonymous" }));
					}
				}
			}
		}

		/**
		 * Read SSL Settings
		 *
		 */
		m_settings.m_serverSSLSettings = new SSLSettings();
		/* Setting the Default SSL Setting to true */
		m_settings.m_serverSSLSettings.m_enableSSL = true;

		// m_forceSSL is set by rectifyAuthMech for the SSL variants of the auth mechanisms, so
		// that call has to happen before this read.
		DSConnectionUtils.readSSLSettings(in_requestMap, null, m_settings.m_serverSSLSettings, m_settings.m_forceSSL,
				NO_PROP_KEY_PREFIX, this.getWarningListener());
		addSslPropertiesToDefinedSettings(NO_PROP_KEY_PREFIX);

		// Runs for every mechanism: it always creates the OAuth settings and reads the OAuth SSL
		// properties. setOAuthConfig then does its work only for OAUTH_2.
		setOAuthProperties(in_requestMap);
		setOAuthConfig(m_settings,in_requestMap,authMech);
		// Read all AOSS specific settings
		if (ServiceDiscoveryMode.AOSS == m_settings.m_serviceDiscoveryMode)
			readAOSSSettings(in_requestMap);

		Variant nativeQuery = getOptionalSetting("UseNativeQuery", in_requestMap);
		m_definedSettings.put("UseNativeQuery", true);
		if (null != nativeQuery) {
			try {
				// The raw integer is kept in m_useNativeQueryVal, and only 1 turns native query
				// on. A non-integer throws CONN_NATIVEMODE_ERR instead of warning.
				m_settings.m_useNativeQueryVal = nativeQuery.getInt();
				if (nativeQuery.getInt() == 1) {
					m_settings.m_useNativeQuery = true;
				} else {
					m_settings.m_useNativeQuery = false;
				}
			} catch (Exception e) {
				ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.CONN_NATIVEMODE_ERR.name(), e.getMessage());
				errorException.initCause(e);
				throw errorException;
			}
		}
		
		m_definedSettings.put("UpperCaseResultSetColName", true);
		// Reads 0 or 1 with a default of off; any other value warns and keeps off.
		m_settings.m_upperCaseResultSetColName = readOptionalBooleanSetting(in_requestMap,
				"UpperCaseResultSetColName", false, HiveJDBCMessageKey.CONN_CONF_ERROR);

		m_definedSettings.put("EnableIsQualifierTypeReturnedTesting", true);
		m_settings.m_enableIsQualifierTypeReturnedTesting = readOptionalBooleanSetting(in_requestMap,
				"EnableIsQualifierTypeReturnedTesting", false, HiveJDBCMessageKey.CONN_CONF_ERROR);
		if (m_settings.m_enableIsQualifierTypeReturnedTesting) {
			LogUtilities.logWarning("EnableIsQualifierTypeReturnedTesting is enabled. " +
					"This should only be turned on " + "for testing purposes.", m_log);
		}

		/**
		 * Get the DelegationUID value. This will be set only in cases where delegation
		 * is required to be used.
		 *
		 * @exception ErrorException Connection String Option Exception occurred while
		 *                           getting DelegationUID
		 */
		Variant delegationUID = getOptionalSetting("DelegationUID", in_requestMap);
		m_definedSettings.put("DelegationUID", true);
		if (null != delegationUID) {
			try {
				m_settings.m_delegationUID = delegationUID.getString();
			} catch (Exception e) {
				ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages
						.createGeneralException(HiveJDBCMessageKey.CONN_DELEGATIONUID_ERR.name(), e.getMessage());
				errorException.initCause(e);
				throw errorException;
			}
		}

		Variant stringColumnLength = getOptionalSetting("DefaultStringColumnLength", in_requestMap);
		m_definedSettings.put("DefaultStringColumnLength", true);
		if (null != stringColumnLength) {
			try {
				// getShort caps the value at 32767, and values of 0 or below reset to 255. A
				// non-numeric value also resets to 255, with a different warning text.
				m_settings.m_stringColumnSize = stringColumnLength.getShort();

				if ((m_settings.m_stringColumnSize <= 0) || (m_settings.m_stringColumnSize > 32767)) {
					m_settings.m_stringColumnSize = 255;
					if (null != getWarningListener()) {
						getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
								HiveJDBCMessageKey.CONN_STRINGCOLUMNSIZE_ERR.name(),
								new String[] { "Column size value is invalid." }));
					}
				}
			} catch (Exception e) {
				m_settings.m_stringColumnSize = 255;
				if (null != getWarningListener()) {
					getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
							HiveJDBCMessageKey.CONN_STRINGCOLUMNSIZE_ERR.name(),
							new String[] { "Column size data type is invalid." }));
				}
			}
		}

		Variant asyncExecPollInterval = getOptionalSetting("AsyncExecPollInterval", in_requestMap);
		m_definedSettings.put("AsyncExecPollInterval", true);
		if (null != asyncExecPollInterval) {
			try {
				// Zero or negative intervals, and non-integers, revert to the branding default
				// with CONN_ASYNCEXECPOLLINTERVAL_ERR.
				m_settings.m_asyncExecPollInterval = asyncExecPollInterval.getInt();

				if (0 >= m_settings.m_asyncExecPollInterval) {
					m_settings.m_asyncExecPollInterval = BrandingPreferences.defaultAsyncExecPollInterval;
					if (null != getWarningListener()) {
						getWarningListener()
								.postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
										HiveJDBCMessageKey.CONN_ASYNCEXECPOLLINTERVAL_ERR.name()));
					}
				}
			} catch (Exception e) {
				m_settings.m_asyncExecPollInterval = BrandingPreferences.defaultAsyncExecPollInterval;
				if (null != getWarningListener()) {
					getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
							HiveJDBCMessageKey.CONN_ASYNCEXECPOLLINTERVAL_ERR.name()));
				}
			}
		}

		Variant fetchEndWaitTime = getOptionalSetting("FetchEndWaitTime", in_requestMap);
		m_definedSettings.put("FetchEndWaitTime", true);
		if (null != fetchEndWaitTime) {
			try {
				// Any long value is taken as given; only a non-numeric value reverts to 5 with a
				// warning.
				m_settings.m_fetchEndWaitTime = fetchEndWaitTime.getLong();

			} catch (Exception e) {
				m_settings.m_fetchEndWaitTime = 5L;
				if (null != getWarningListener()) {
					getWarningListener()
							.postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
									HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR.name(), new String[] {
											fetchEndWaitTime.getString(), "FetchEndWaitTime", String.valueOf(5L) }));
				}
			}
		}

		Variant timeout = getOptionalSetting("SocketTimeOut", in_requestMap);

		boolean isSocketTimeoutUnset = false;
		m_definedSettings.put("SocketTimeOut", true);
		// The value is in seconds and stored as milliseconds: 45 becomes 45000. A negative or
		// non-integer value becomes 0 with a warning. An absent value sets isSocketTimeoutUnset,
		// which connectToServer uses to pick the connect-phase timeout.
		if (null != timeout) {
			try {
				// Convert seconds to milliseconds
				m_settings.m_timeout = timeout.getInt() * 1000;

				if (m_settings.m_timeout < 0) {
					// Fall back to no socket timeout
					m_settings.m_timeout = 0;

					if (null != getWarningListener()) {
						getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
								HiveJDBCMessageKey.SET_SOCKETTIMEOUT_ERR.name(),
								new String[] { "Timeout value cannot be negative." }));
					}
				}
			} catch (Exception e) {
				// Fall back to no socket timeout
				m_settings.m_timeout = 0;

				if (null != getWarningListener()) {
					getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
							HiveJDBCMessageKey.SET_SOCKETTIMEOUT_ERR.name(),
							new String[] { "Timeout value must be an integer." }));
				}
			}
		} else {
			isSocketTimeoutUnset = true;
		}

		Variant rowsFetchedPerBlock = getOptionalSetting("RowsFetchedPerBlock", in_requestMap);
		m_definedSettings.put("RowsFetchedPerBlock", true);
		if (null != rowsFetchedPerBlock) {
			try {
				// Negative values revert to 10000; 0 is accepted as given.
				m_settings.m_rowsFetchedPerBlock = rowsFetchedPerBlock.getInt();

				// If value is negative, log a warning, and use the default instead.
				if (m_settings.m_rowsFetchedPerBlock < 0) {
					m_settings.m_rowsFetchedPerBlock = 10000;

					if (null != getWarningListener()) {
						getWarningListener()
								.postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
										HiveJDBCMessageKey.CONN_ROWSFETCHEDPERBLOCK_ERR.name(),
										new String[] { "Value of RowsFetchedPerBlock cannot be negative." }));
					}
				}
			} catch (Exception e) {
				m_settings.m_rowsFetchedPerBlock = 10000;

				if (null != getWarningListener()) {
					getWarningListener()
							.postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
									HiveJDBCMessageKey.CONN_ROWSFETCHEDPERBLOCK_ERR.name(),
									new String[] { "Value of RowsFetchedPerBlock must be an integer." }));
				}
			}
		}

		m_definedSettings.put("SetFetchSizeTakesPrecedence", true);
		m_settings.m_setFetchSizeTakesPrecedence = readOptionalBooleanSetting(in_requestMap, "SetFetchSizeTakesPrecedence",
				true, HiveJDBCMessageKey.CONN_CONF_ERROR); //SetFetchSize takes precedence over RowsFetchedPerBlock

		m_definedSettings.put("EnableSetFetchSizeTesting", true);
		m_settings.m_enableSetFetchSizeTesting = readOptionalBooleanSetting(in_requestMap, "EnableSetFetchSizeTesting",
				false, HiveJDBCMessageKey.CONN_CONF_ERROR);

		if (m_settings.m_enableSetFetchSizeTesting) {
			LogUtilities.logWarning("EnableSetFetchSizeTesting is enabled. " +
					"This should only be turned on " + "for testing purposes.", m_log);
		}

		m_definedSettings.put("ExpectedFetchSize", true);
		// Falls back to the RowsFetchedPerBlock value read just above, so this read must stay
		// after that block.
		m_settings.m_expectedFetchSize = readOptionalPositiveIntegerSetting(in_requestMap,
				"ExpectedFetchSize", m_settings.m_rowsFetchedPerBlock);

		Variant decimalColumnScale = getOptionalSetting("DecimalColumnScale", in_requestMap);
		m_definedSettings.put("DecimalColumnScale", true);
		if (null != decimalColumnScale) {
			try {
				// Valid scales are 0 to 38 inclusive; for example, 39 or -1 reset to 10 with a
				// warning.
				m_settings.m_decimalColumnScale = decimalColumnScale.getShort();
				if (m_settings.m_decimalColumnScale < 0 || m_settings.m_decimalColumnScale > 38) {
					m_settings.m_decimalColumnScale = 10;
					if (null != getWarningListener()) {
						getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
								HiveJDBCMessageKey.CONN_ROWSFETCHEDPERBLOCK_ERR.name(),
								new String[] {
										"Value of Decimal Column Scale must be less than 38 and greater or equal to 0." }));
					}
				}
			} catch (Exception e) {
				m_settings.m_decimalColumnScale = 10;
				if (null != getWarningListener()) {
					getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
							HiveJDBCMessageKey.CONN_DECIMALCOLUMNSCALE_ERR.name(),
							new String[] { "Value of DecimalColumnScale must be an integer." }));
				}
			}
		}
		
		m_definedSettings.put("BinaryColumnLength", true);
		// Falls back to 32767 when the value is absent or not a positive integer.
		m_settings.m_binaryColumnSize = readOptionalPositiveIntegerSetting(in_requestMap,
				"BinaryColumnLength", 32767);

		m_definedSettings.put("EnableZeroRowsTesting", true);
		m_settings.m_thriftHTTPSettings.m_enableZeroRowsTesting = readOptionalBooleanSetting(in_requestMap,
				"EnableZeroRowsTesting",
				false, HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
		// EmulateZeroRowFetchBlocks is registered and read only while zero-row testing is on.
		if (m_settings.m_thriftHTTPSettings.m_enableZeroRowsTesting) {
			m_definedSettings.put("EmulateZeroRowFetchBlocks", true);
			m_settings.m_thriftHTTPSettings.m_emulateZeroRowBlocks = readOptionalPositiveIntegerSetting(in_requestMap, "EmulateZeroRowFetchBlocks", 0);
		}
		
		m_definedSettings.put("ReportGetFunctionsApiCallSupport", true);
		m_settings.m_reportGetFunctionsApiCallSupport = readOptionalBooleanSetting(in_requestMap, "ReportGetFunctionsApiCallSupport",
				true, HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);

		Variant serverReturnsCorrectHasMoreRows = getOptionalSetting("ServerReturnsCorrectHasMoreRows", in_requestMap);
		m_definedSettings.put("ServerReturnsCorrectHasMoreRows", true);
		if (null != serverReturnsCorrectHasMoreRows) {
			try {
				// Only 1 sets the flag. Other integers clear it, and non-integers throw
				// CONN_CONF_ERROR.
				if (serverReturnsCorrectHasMoreRows.getInt() == 1) {
					m_settings.m_isServerReturnsCorrectHasMoreRows = true;
				} else {
					m_settings.m_isServerReturnsCorrectHasMoreRows = false;
				}
			} catch (Exception e) {
				ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.CONN_CONF_ERROR.name(),
						new String[] { "ServerReturnsCorrectHasMoreRows", serverReturnsCorrectHasMoreRows.getString(), "0 , 1" });
				errorException.initCause(e);
				throw errorException;
			}

		}

		/**
		 * Get the CatalogSchemaSwitch value. This will be provided only in cases where
		 * catalog/schema replacement is required to be used.
		 * Valid Values: 1 or 0
		 *
		 * @exception ErrorException Connection String Option Exception occurred while
		 *                           getting CatalogSchemaSwitch
		 */
		Variant catalogSchemaSwitch = getOptionalSetting("CatalogSchemaSwitch", in_requestMap);
		m_definedSettings.put("CatalogSchemaSwitch", true);
		if (null != catalogSchemaSwitch) {
			try {
				// Only 0 changes anything: 1 or any other integer keeps the branding default,
				// which may itself already be false.
				int catalogSchemaSwitchVal = catalogSchemaSwitch.getInt();
				if (catalogSchemaSwitchVal == 0) {
					// A value of 0 disables catalog/schema replacement.
					m_settings.m_switchCataANDSchema = false;
				}
			} catch (IncorrectTypeException e) {
				ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.CONN_SWITCHCATASCHEMA_TYPE_ERR.name(), e.getMessage());
				errorException.initCause(e);
				throw errorException;
			} catch (Exception e) {
				ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.CONN_SWITCHCATASCHEMA_ERR.name(), e.getMessage());
				errorException.initCause(e);
				throw errorException;
			}

		}

		/**
		 * Get the setting for limiting the metadata in case of prepare to fetch
		 * LIMIT ZERO. Valid values: 0 or 1. Default is 0 (LIMIT ZERO wont be executed)
		 *
		 */
		Variant preparedMetaLimitZero = getOptionalSetting("PreparedMetaLimitZero", in_requestMap);
		m_definedSettings.put("PreparedMetaLimitZero", true);
		if (null != preparedMetaLimitZero) {
			try {
				// Only 1 enables the LIMIT ZERO metadata path. The two catch blocks separate type
				// errors from other failures by message key.
				if (preparedMetaLimitZero.getInt() == 1) {
					m_settings.m_preparedStmtGetMetadataLimitZero = true;
				} else {
					m_settings.m_preparedStmtGetMetadataLimitZero = false;
				}
			} catch (IncorrectTypeException e) {
				ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.CONN_PREPAREDMETALIMITZERO_TYPE_ERR.name(), e.getMessage());
				errorException.initCause(e);
				throw errorException;
			} catch (Exception e) {
				ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.CONN_PREPAREDMETALIMITZERO_ERR.name(), e.getMessage());
				errorException.initCause(e);
				throw errorException;
			}
		}

		// Setting columnNameAliaseCase from LowerCaseResultSetColumnName (0: preserve case, 1: lowercase)
		Variant columnNameAliaseCase = getOptionalSetting("LowerCaseResultSetColumnName", in_requestMap);
		m_definedSettings.put("LowerCaseResultSetColumnName", true);
		if (null != columnNameAliaseCase) {
			try {
				// 0 preserves case and 1 lowercases; any other integer keeps SERVER_DETERMINED.
				if (columnNameAliaseCase.getInt() == 0) {
					m_settings.m_columnNameAliaseCase = HiveJDBCCasePreservingAlias.PRESERVE_CASE;
				} else if (columnNameAliaseCase.getInt() == 1) {
					m_settings.m_columnNameAliaseCase = HiveJDBCCasePreservingAlias.LOWERCASE;
				}

			} catch (Exception e) {
				getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
						HiveJDBCMessageKey.CONN_LOWERCASE_COLUMNNAME_ALIASE_ERROR.name()));
			}
		}

		/**
		 * Get the PushdownCatalogFunctionFilters value. This will be provided only in
		 * cases where filter must be pushed on catalog functions..
		 * Valid Values: 1 or 0, Default is 1
		 *
		 * @exception ErrorException Connection String Option Exception occurred while
		 *                           getting PushdownCatalogFunctionFilters
		 */
		Variant pushdownCatalogFunctionFilters = getOptionalSetting("PushdownCatalogFunctionFilters", in_requestMap);
		m_definedSettings.put("PushdownCatalogFunctionFilters", true);
		if (null != pushdownCatalogFunctionFilters) {
			try {
				// Only 1 keeps pushdown on and any other integer turns it off, while a non-integer
				// restores true with a warning.
				if (pushdownCatalogFunctionFilters.getInt() == 1) {
					m_settings.m_pushdownCatalogFunctionFilters = true;
				} else {
					m_settings.m_pushdownCatalogFunctionFilters = false;
				}

			} catch (Exception e) {
				m_settings.m_pushdownCatalogFunctionFilters = true;
				getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
						HiveJDBCMessageKey.CONN_PUSHDOWN_CATALOG_FUNCTION_FILTERS_ERROR.name()));
			}
		}

		/**
		 * Get the Strip Catalogue name flag
		 * Valid Values: 1 or 0, Default is 1
		 *
		 * @exception ErrorException Connection String Option Exception occurred
		 */
		Variant stripCatalogName = getOptionalSetting("StripCatalogName", in_requestMap);
		m_definedSettings.put("StripCatalogName", true);

		if (null != stripCatalogName) {
			try {
				int stripCatalogNameVal = stripCatalogName.getInt();
				// A value of 0 disables stripping only when UseNativeQuery is off, so this block
				// must follow the UseNativeQuery read.
				if ((0 == stripCatalogNameVal) && !m_settings.m_useNativeQuery) {
					m_settings.m_stripCatalogName = false;
				}
			} catch (IncorrectTypeException e) {
				ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.CONN_STRIPCATALOGNAME_TYPE_ERR.name(), e.getMessage());
				errorException.initCause(e);
				throw errorException;
			} catch (Exception e) {
				ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.CONN_STRIPCATALOGNAME_ERR.name(), e.getMessage());
				errorException.initCause(e);
				throw errorException;
			}
		}
		
		// Do not strip out Catalog name from the query if Catalog Schema switch
		// has been set
		if (m_settings.m_switchCataANDSchema) {
			m_settings.m_stripCatalogName = false;
		}

		/**
		 * Get any delegated credentials on the initial connection.
		 *
		 */
		Variant userGSSCredentialIDVar = getOptionalSetting("userGSSCredentialID", in_requestMap);
		m_definedSettings.put("userGSSCredentialID", true);
		if (null != userGSSCredentialIDVar) {
			// Credentials are passed through a shared static map keyed by this ID. The entry is
			// removed once taken, so a second connection with the same ID finds nothing and
			// continues without a delegated credential.
			GSSCredential userGSSCredential = HiveCommonGSSCredentialMap
					.get(userGSSCredentialIDVar.getString());
			if (null != userGSSCredential) {
				m_settings.m_userGSSCredential = userGSSCredential;
				HiveCommonGSSCredentialMap.remove(userGSSCredentialIDVar.getString());
			}
		}

		m_settings.m_useCustomCoercionMap = true;
		Variant UseCustomTypeCoercionMap = getOptionalSetting("UseCustomTypeCoercionMap", in_requestMap);
		m_definedSettings.put("UseCustomTypeCoercionMap", true);
		if (null != UseCustomTypeCoercionMap) {
			try {
				// Defaults to true. Only 1 keeps it on, other integers turn it off, and
				// non-integers throw.
				m_settings.m_useCustomCoercionMap = UseCustomTypeCoercionMap.getInt() == 1;
			} catch (Exception e) {
				ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.CONN_CONF_ERROR.name(),
						new String[] { "UseCustomTypeCoercionMap", UseCustomTypeCoercionMap.getString(), "0 , 1" });
				errorException.initCause(e);
				throw errorException;
			}
		}

		/**
		 * Get the AutomaticColumnRename flag. This will be provided only in cases where
		 * duplicate columns are required to be renamed.
		 * Valid Values: 1 or 0, Default is 0
		 *
		 * @exception ErrorException Connection String Option Exception occurred while
		 *                           setting AutomaticColumnRename.
		 */
		Variant automaticColumnRename = getOptionalSetting("AutomaticColumnRename", in_requestMap);
		m_definedSettings.put("AutomaticColumnRename", true);
		if (null != automaticColumnRename) {
			try {
				m_settings.m_automaticColumnRename = automaticColumnRename.getInt() == 1;
			} catch (Exception e) {
				ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.CONN_CONF_ERROR.name(),
						new String[] { "AutomaticColumnRename", automaticColumnRename.getString(), "0 , 1" });
				errorException.initCause(e);
				throw errorException;
			}
		}

		// Set to false by default. true only when executing a Hive query using Async
		// query execution.
		m_settings.m_hiveAsyncQueryTest = false;
		Variant hiveAsyncQueryTest = getOptionalSetting("HiveAsyncQueryTest", in_requestMap);
		m_definedSettings.put("HiveAsyncQueryTest", true);
		if (null != hiveAsyncQueryTest) {
			try {
				// Only 1 enables the async query test. Non-integers throw CONN_CONF_ERROR.
				m_settings.m_hiveAsyncQueryTest = hiveAsyncQueryTest.getInt() == 1;
			} catch (Exception e) {
				ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.CONN_CONF_ERROR.name(),
						new String[] { "HiveAsyncQueryTest", hiveAsyncQueryTest.getString(), "0 , 1" });
				errorException.initCause(e);
				throw errorException;
			}
		}

		/**
		 * Get the delegation token String if the user set it. This will be set only in
		 * cases where the token has already been generated and delegation is required.
		 *
		 * @exception ErrorException Connection String Option Exception occurred while
		 *                           getting delegationtoken setting.
		 */
		Variant delegationToken = getOptionalSetting("DelegationToken", in_requestMap);
		m_definedSettings.put("DelegationToken", true);
		if (null != delegationToken) {
			try {
				m_settings.m_delegationToken = delegationToken.getString();
			} catch (Exception e) {
				ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.CONN_CONF_ERROR.name(),
						new String[] { "DelegationToken", delegationToken.getString() });
				errorException.initCause(e);
				throw errorException;
			}
		}

		Variant nonSSPs = getOptionalSetting("NonSSPs", in_requestMap);
		m_definedSettings.put("NonSSPs", true);
		if (null != nonSSPs) {
			try {
				String nonSSPsStr = nonSSPs.getString();
				// Entries are added after the defaults (driver, url) without trimming, so "a, b"
				// adds "a" and " b". Matching in initializeSSPMap is case-sensitive.
				String[] nonSspsArr = nonSSPsStr.split(",");
				m_settings.m_nonSSPs.addAll(Arrays.asList(nonSspsArr));
			} catch (Exception e) {
				ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.CONN_CONF_ERROR.name(),
						new String[] { "NonSSPs", nonSSPs.getString() });
				errorException.initCause(e);
				throw errorException;
			}
		}

		Variant nonSSPPrefixes = getOptionalSetting("NonSSPPrefixes", in_requestMap);
		m_definedSettings.put("NonSSPPrefixes", true);
		if (null != nonSSPPrefixes) {
			try {
				String nonSSPPrefixesStr = nonSSPPrefixes.getString();
				// Clear previously added default values since the user provided
				// values are to be used instead.
				m_settings.m_nonSSPPrefixes.clear();
				if (!nonSSPPrefixesStr.isEmpty()) {
					String[] nonSSPPrefixesArr = nonSSPPrefixesStr.split(",");
					m_settings.m_nonSSPPrefixes.addAll(Arrays.asList(nonSSPPrefixesArr));
				}
			} catch (Exception e) {
				ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.CONN_CONF_ERROR.name(),
						new String[] { "NonSSPPrefixes", nonSSPPrefixes.getString() });
				errorException.initCause(e);
				throw errorException;
			}
		}

		m_settings.m_customNetworkHooksSettings = new CustomNetworkHooksSettings();
		// Reads the socket factory and DNS resolver settings; their keys are registered just
		// below.
		DSConnectionUtils.readCustomNetworkHooksProperties(in_requestMap,
				m_settings.m_customNetworkHooksSettings);

		m_definedSettings.put("SocketFactory", true);
		m_definedSettings.put("SocketFactoryArg", true);
		m_definedSettings.put("DnsResolver", true);
		m_definedSettings.put("DnsResolverArg", true);
		
		m_definedSettings.put("IgnoreTransactions", true);
		m_definedSettings.put("ClaimTransactionSupportWhenIgnoreTransactionsEnabled", true);
		readAndApplyTransactionSettings(in_requestMap);
		
		m_settings.m_socketTimeoutAfterConnected = true;
		Variant socketTimeoutAfterConnected = getOptionalSetting("SocketTimeoutAfterConnected", in_requestMap);
		m_definedSettings.put("SocketTimeoutAfterConnected", true);
		if (null != socketTimeoutAfterConnected) {
			try {
				// Any nonzero integer enables it. connectToServer uses this flag to decide whether
				// SocketTimeOut survives past the connect phase.
				m_settings.m_socketTimeoutAfterConnected = socketTimeoutAfterConnected.getInt() != 0;
			} catch (Exception e) {
				ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.CONN_CONF_ERROR.name(),
						new String[] { "SocketTimeoutAfterConnected", socketTimeoutAfterConnected.getString(), "0 , 1" });
				errorException.initCause(e);
				throw errorException;
			}
		}

		// Username is registered without being read here, so it is never forwarded as a
		// server-side property.
		m_definedSettings.put("Username", true);
		m_definedSettings.put("TestSensitiveDataInSsp", true);
		m_settings.m_testSensitiveDataInSsp = readOptionalBooleanSetting(
				in_requestMap, "TestSensitiveDataInSsp",
				false, HiveJDBCMessageKey.CONN_CONF_ERROR);

		if (m_settings.m_testSensitiveDataInSsp) {
			LogUtilities.logWarning(
					"TestSensitiveDataInSsp is enabled. "
							+ "This should be used for testing purposes only.",
					m_log);
		}
		m_definedSettings.put("SensitiveKeysInSsp", true);
		// Comma-separated list that testSensitiveDataInSsp checks against the server-side
		// properties; the default covers UID, Username, PWD and Password.
		m_settings.m_sensitiveKeysInSsp = readOptionalStringSetting(in_requestMap, "SensitiveKeysInSsp", "UID,Username,PWD,Password");

		m_definedSettings.put("UseLegacyCatalogRemovalLogic", true);
		m_settings.m_useLegacyCatalogRemovalLogic = readOptionalBooleanSetting(in_requestMap,
				"UseLegacyCatalogRemovalLogic",
				false, HiveJDBCMessageKey.CONN_CONF_ERROR);

		m_definedSettings.put("EnableCatalogRemovalForTest", true);
		m_settings.m_enableCatalogRemovalForTest = readOptionalBooleanSetting(in_requestMap,
				"EnableCatalogRemovalForTest",
				false, HiveJDBCMessageKey.CONN_CONF_ERROR);

		// Reads the retry settings for the retry type chosen by setSupportedHttpRetryType, which
		// runs near the top of this method.
		HiveCommonConnectionUtils.readHttpRetrySettings(in_requestMap, m_settings.m_supportedHttpRetryType,
				m_settings.m_thriftHTTPSettings.m_httpRetrySettingsList, this.getWarningListener());
		HiveCommonConnectionUtils.readHttpErrorEmulationSettings(in_requestMap, m_settings.m_thriftHTTPSettings.m_httpErrorEmulationSettingsMap, this.getWarningListener());
		m_definedSettings.put("EnableHttpErrorTesting", true);
		m_definedSettings.put("HttpEmulatedError", true);

		HiveCommonConnectionUtils.readZookeeperSettings(in_requestMap, m_settings.m_zookeeperSettings,
				this.getWarningListener(), m_log);

		// Read SAML and SSO settings
		if (AuthMech.SAML_2_0 == m_settings.m_authMech)
			HiveCommonConnectionUtils.readSSOSAMLSettings(in_requestMap, m_settings, m_definedSettings,
					m_log, in_loginTimeoutSecs);
		
		// JWT needs a token from JWTString or the environment. When AuthMech was explicit,
		// rectifyAuthMech has already required HTTP transport for it.
		if (AuthMech.JWT == m_settings.m_authMech) {
			setJWTProperties(in_requestMap);
		}

		m_definedSettings.put("EnableZkRoundRobinStrategy", true);
		m_definedSettings.put("EnableZookeeperTesting", true);
		m_definedSettings.put("ZKTestHosts", true);
		m_definedSettings.put("ZKTestIndices", true);
		m_definedSettings.put("ZKTestSetCallIndex", true);
		m_definedSettings.put("MaxNumServerLists", true);
		m_definedSettings.put("EnableMultipleCatalogSupport", true);
		// Falls back to the value left by the subclass defaults; a value other than 0 or 1 warns
		// and keeps it.
		m_settings.m_requestEnableMultiCatalog = readOptionalBooleanSetting(in_requestMap,
				"EnableMultipleCatalogSupport",
				m_settings.m_requestEnableMultiCatalog, HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
		// Subclass hook, run after the common settings and before the direct-results, Arrow and
		// fetch settings are read.
		this.setDriverSpecificSettings();

		m_definedSettings.put("EnableDirectResults", true);
		m_settings.m_enableDirectResults = readOptionalBooleanSetting(in_requestMap,
				"EnableDirectResults", m_settings.m_enableDirectResults,
				HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);

		m_definedSettings.put("EnableArrow", true);
		m_settings.m_enableArrow = readOptionalBooleanSetting(in_requestMap, "EnableArrow",
				m_settings.m_enableArrow, HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
		m_definedSettings.put("MaxBytesPerFetchRequest", true);
		m_definedSettings.put("ArrowTimestampAsString", true);

		// With Arrow on, MaxBytesPerFetchRequest defaults to 300,000,000 and is raised to at least
		// 5,000,000. For example, 1,000,000 becomes 5,000,000 and 400,000,000 stays. With Arrow
		// off, neither this nor ArrowTimestampAsString is read.
		if (m_settings.m_enableArrow) {
			m_settings.m_arrowMaxBytesPerFetch = HiveCommonConnectionUtils
					.readOptionalPositiveLongSetting(in_requestMap, "MaxBytesPerFetchRequest",
							DEFAULT_ARROW_FETCH_MAX_BYTES, getConnectionLog(), getWarningListener());
			if (m_settings.m_arrowMaxBytesPerFetch < MIN_ARROW_FETCH_MAX_BYTES) {
				m_settings.m_arrowMaxBytesPerFetch = MIN_ARROW_FETCH_MAX_BYTES;
			}

			m_settings.m_arrowTimestampAsString = readOptionalBooleanSetting(in_requestMap,
					"ArrowTimestampAsString", m_settings.m_arrowTimestampAsString,
					HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
		}

		// Receives the server SSL settings read earlier, so it must follow readSSLSettings.
		HiveCommonConnectionUtils.readDownloadableResultSettings(in_requestMap,
				m_settings.m_downloadableResultSettings, m_definedSettings, m_settings.m_serverSSLSettings,
				getConnectionLog(), getWarningListener());

		m_definedSettings.put("EnableFetchHeartbeat", true);
		m_settings.m_isEnableHeartBeat = readOptionalBooleanSetting(in_requestMap, "EnableFetchHeartbeat",
				true, HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);

		m_definedSettings.put("FetchHeartbeatInterval", true);
		m_settings.m_heartBeatInterval = readOptionalPositiveIntegerSetting(in_requestMap,
				"FetchHeartbeatInterval", DEFAULT_HEART_BEAT_INTERVAL);
		
		m_definedSettings.put("databricks.catalog", true);
		m_settings.m_databricksCatalogSSP = this.readOptionalStringSetting(in_requestMap,
				"databricks.catalog", null);

		m_definedSettings.put("UseSqlStateFromServer", true);
		m_settings.m_useSqlStateFromServer =
				readOptionalBooleanSetting(in_requestMap, "UseSqlStateFromServer",
				true, HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);

		m_definedSettings.put("ApplySSPWithQueries", true);
		// Trace: ApplySSPWithQueries=1 gives [true, true], =0 gives [true, false], and =5 gives
		// [false, false] with a warning. An absent key gives [false, false] silently. The bypass
		// flag is true when the key was validly set or the branding preference is on.
		boolean[] readOptionalValue = readOptionalBooleanIfSet(in_requestMap, "ApplySSPWithQueries",
				false, HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
		boolean isSettingAppliedWithClientFeatureFlag = readOptionalValue[CONN_SETTING_WAS_READ_IDX];
		// Determining if ApplySSPWithQueries is set through the connection settings
		m_settings.m_bypassChecksForSSPWithQueries = isSettingAppliedWithClientFeatureFlag | BrandingPreferences.bypassCheckForApplySSPWithQueries;
		m_settings.m_applySSPWithQueries = readOptionalValue[CONN_SETTING_VALUE_IDX];

		m_settings.m_stagingAllowedLocalPaths = new ArrayList<>();
		m_definedSettings.put("StagingAllowedLocalPaths", true);
		Variant stagingAllowedLocalPaths = getOptionalSetting("StagingAllowedLocalPaths", in_requestMap);
		if(null != stagingAllowedLocalPaths) {
			// Each comma-separated path is trimmed and added; an empty value adds nothing.
			parseStagingAllowedLocalPaths(stagingAllowedLocalPaths.getString());
		} 

		m_settings.m_ucIngestionRetriableHttpCode = new ArrayList<>();
		m_definedSettings.put("UCIngestionRetriableHttpCode", true);
		Variant ucIngestionRetriableHttpCode = getOptionalSetting("UCIngestionRetriableHttpCode", in_requestMap);
		if (null != ucIngestionRetriableHttpCode) {
			// A user list replaces the defaults. Codes are kept as trimmed strings, for example
			// "408, 502" gives "408" and "502".
			m_settings.m_ucIngestionRetriableHttpCode = parseAllowedHttpCodes(ucIngestionRetriableHttpCode.getString());
		}
		else {
			m_settings.m_ucIngestionRetriableHttpCode = parseAllowedHttpCodes(DEFAULT_HTTP_CODE_FOR_UCINGESTION_RETRY);
		}

		m_definedSettings.put("UCIngestionRetryTimeout", true);
		m_settings.m_ucIngestionRetryTimeout =  readOptionalIntegerSetting(in_requestMap,
                "UCIngestionRetryTimeout", m_settings.m_ucIngestionRetryTimeout);

		m_definedSettings.put("EnableUCIngestionHTTPErrorTesting", true);
		m_settings.m_enableUCIngestionHTTPErrorTesting = readOptionalBooleanSetting(in_requestMap,
				"EnableUCIngestionHTTPErrorTesting", m_settings.m_enableUCIngestionHTTPErrorTesting,
				HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
		
		if (m_settings.m_enableUCIngestionHTTPErrorTesting) {
			LogUtilities.logWarning(
					"EnableUCIngestionHTTPErrorTesting is enabled. "
							+ "This should only be turned on" + "for testing purposes.",
					m_log);
		}

		m_definedSettings.put("ExpiredCachedAccessTokenTest", true);
		m_settings.m_expiredCachedAccessTokenTest = readOptionalStringSetting(in_requestMap,
				"ExpiredCachedAccessTokenTest", "");
		m_definedSettings.put("ExpiredCachedRefreshTokenTest", true);
		m_settings.m_expiredCachedRefreshTokenTest = readOptionalStringSetting(in_requestMap,
				"ExpiredCachedRefreshTokenTest", "");
		// Either test token value enables the cached-token test path, which is logged as a
		// warning.
		if (!m_settings.m_expiredCachedAccessTokenTest.isEmpty() || !m_settings.m_expiredCachedRefreshTokenTest.isEmpty()) {
			LogUtilities.logWarning(
					"EnableCachedAccessAndRefreshTokenTest is enabled. "
							+ "This should only be turned on" + "for testing purposes.",
					m_log);
		}

		m_settings.m_oAuthRetriableHttpCode = new ArrayList<>();
		m_definedSettings.put("OAuthRetriableHttpCode", true);
		Variant oAuthRetriableHttpCode = getOptionalSetting("OAuthRetriableHttpCode", in_requestMap);
		if (null != oAuthRetriableHttpCode) {
			// Same parsing as the UC ingestion codes: the user list or the default list, trimmed,
			// as strings.
			m_settings.m_oAuthRetriableHttpCode = parseAllowedHttpCodes(oAuthRetriableHttpCode.getString());
		}
		else {
			m_settings.m_oAuthRetriableHttpCode = parseAllowedHttpCodes(DEFAULT_HTTP_CODE_FOR_OAUTH_RETRY);
		}

		m_definedSettings.put("OAuthHTTPRetryTimeout", true);
		m_settings.m_oAuthHTTPRetryTimeout =  readOptionalIntegerSetting(in_requestMap,
                "OAuthHTTPRetryTimeout", m_settings.m_oAuthHTTPRetryTimeout);

		m_definedSettings.put("EnableOAuthHTTPErrorTesting", true);
		m_settings.m_enableOAuthHTTPErrorTesting = readOptionalBooleanSetting(in_requestMap,
				"EnableOAuthHTTPErrorTesting", m_settings.m_enableOAuthHTTPErrorTesting,
				HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);

		if (m_settings.m_enableOAuthHTTPErrorTesting) {
			LogUtilities.logWarning(
					"EnableOAuthHTTPErrorTesting is enabled. "
							+ "This should only be turned on" + "for testing purposes.",
					m_log);
		}

		m_definedSettings.put("UseUTF8ForString", true);
		m_settings.m_useUTF8ForDecoding = readOptionalBooleanSetting(in_requestMap, "UseUTF8ForString",
				m_settings.m_useUTF8ForDecoding, HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);

		m_definedSettings.put("UseCustomTimestampConverter", true);
		m_settings.m_useCustomTimestampConverter = readOptionalBooleanSetting(in_requestMap, "UseCustomTimestampConverter",
				m_settings.m_useCustomTimestampConverter, HiveJDBCMessageKey.CONN_CONF_ERROR);
		// Registers the keys that configureSettingsAfterEstablishConnection reads, because the
		// server-side property map is built before those reads happen.
		setDefinedSettings();
		// Must follow every registration above: any key still unregistered here is collected as a
		// server-side property.
		initializeSSPMap(in_requestMap);
		// Connects first, because configureSettingsAfterEstablishConnection calls
		// m_hiveClient.isArrowEnabled and may run SET statements through the client.
		connectToServer(in_loginTimeoutSecs, isSocketTimeoutUnset);
		configureSettingsAfterEstablishConnection(in_requestMap);
	}

	/**
	 * Gets the api that will be used to make calls to Hive/Spark thrift server.
	 * 
	 * @return the thrift client api
	 */
	public IHiveClient getClient() {
		// Same field as getHiveClient; null before connectToServer.
		return m_hiveClient;
	}
	
	public IHiveClientFactory getClientFactory() {
		return m_factory;
	}

	/**
	 * Gets the new delegation token for the specified owner/renewer pair.
	 *
	 * @param in_ownerStr   the name of the owner for the delegation token
	 * @param in_renewerStr the name of the renewer for the delegation token
	 * @return the delegation token
	 * @throws ErrorException if an error occurs
	 */
	public String getDelegationToken(String in_ownerStr, String in_renewerStr) throws ErrorException {
		// Only an HS2Client issues tokens. The token is rewritten with + as -, / as _ and =
		// removed; for example "ab+c/d==" becomes "ab-c_d". Exceptions other than ErrorException
		// are wrapped with the owner and renewer as parameters.
		if (m_hiveClient instanceof HS2Client) {
			try {
				String token = ((HS2Client) m_hiveClient).getDelegationToken(in_ownerStr, in_renewerStr)
						.replace("=", "").replace("+", "-").replace("/", "_");
				return token;
			} catch (ErrorException in_exc) {
				throw in_exc;
			} catch (Exception in_exc) {
				ErrorException hiveExc = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.GET_DELEGATION_TOKEN_ERR.name(),
						new String[] { in_exc.getMessage(), in_ownerStr, in_renewerStr });
				hiveExc.initCause(in_exc);
				throw hiveExc;
			}
		} else {
			throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
					HiveJDBCMessageKey.UNSUPPORTED_OPERATION_ERR.name(), "getDelegationToken");
		}
	}
	
	/**
	 * @return the hive client implementation
	 */
	public IHiveClient getHiveClient() {
		return m_hiveClient;
	}

	/**
	 * Gets the settings used by this connection object.
	 * 
	 * @return the connection settings
	 */
	public HiveJDBCSettings getSettings() {
		return m_settings;
	}

	public ExecutorService getThreadPool() {
		return m_threadPool;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Socket timeouts and "connection timed out" errors raised while connecting are
	 * reported as login timeout errors.
	 * 
	 * @param in_e exception to handle
	 * @throws ErrorException
	 */
	@Override
	public void handleException(Exception in_e) throws ErrorException {
		// Looks for the chain in_e -> ErrorException -> TTransportException ->
		// SocketTimeoutException, or a ConnectException whose message contains "connection timed
		// out" in any case. Either match throws CONN_LOGINTIMEOUT_ERR with state
		// DIAG_CONN_TIMEOUT_EXPIRED. A TimeoutException, or any other shape of exception, goes
		// straight to the superclass.
		if (null != in_e && !(in_e instanceof TimeoutException))
		{
			Throwable cause = in_e.getCause();
			if (null != cause) {
				if (cause instanceof ErrorException) {
					cause = cause.getCause();
					if (null != cause && cause instanceof TTransportException && null != cause.getCause()) {
						if (cause.getCause() instanceof SocketTimeoutException) {
							ErrorException loginTimeOutExp = new ErrorException(DiagState.DIAG_CONN_TIMEOUT_EXPIRED, DSDriver.COMMON_COMPONENT_ID,
									CommonJDBCMessageKey.CONN_LOGINTIMEOUT_ERR.name(), new String[] {
											cause.getMessage() != null ? cause.getMessage() : "Unknown" });
							loginTimeOutExp.initCause(cause);
							throw loginTimeOutExp;
						} else if (cause.getCause() instanceof ConnectException) {
							String message = cause.getCause().getMessage();
							if (null != message && message.toLowerCase().contains("connection timed out")) {
								ErrorException loginTimeOutExp = new ErrorException(
										DiagState.DIAG_CONN_TIMEOUT_EXPIRED, DSDriver.COMMON_COMPONENT_ID,
										CommonJDBCMessageKey.CONN_LOGINTIMEOUT_ERR.name(), new String[] {
												cause.getMessage() != null ? cause.getMessage() : "Unknown" });
								loginTimeOutExp.initCause(cause);
								throw loginTimeOutExp;
							}
						}
					}
				}
			}
		}
		// Reached for every exception that did not match the timeout chains above.
		super.handleException(in_e);
	}

	@Override
	public boolean isAlive() {
		// Reads the flag that establishConnection resets to false before connecting.
		return m_settings.m_isConnAlive;
	}

	@Override
	public void setClientInfoProperty(String in_name, String in_value) throws ClientInfoException {
		// An access token always updates the OAuth settings. The superclass records it only when
		// masking is off; otherwise the superclass keeps the masked value set by
		// setOAuthProperties. Other names go straight to the superclass.
		LogUtilities.logFunctionEntrance(m_log, in_name);

		// If it is the access token, store it in the OAuth settings
		if ("Auth_AccessToken".equalsIgnoreCase(in_name)) {
			m_settings.m_oAuthSettings.m_accessToken = in_value;

			// If the access token masking is set to false then set the token as the value
			if (!m_settings.m_oAuthSettings.m_maskClientInfoAccessToken) {
				super.setClientInfoProperty("Auth_AccessToken", in_value);
			}
		} else {
			super.setClientInfoProperty(in_name, in_value);
		}
	}

	/**
	 * Renews the specified delegation token.
	 * 
	 * @param in_tokenStr the token to renew
	 * @throws ErrorException if an error occurs
	 */
	public void renewDelegationToken(String in_tokenStr) throws ErrorException {
		// Same pattern as cancelDelegationToken, except the wrapped error carries
		// getLocalizedMessage.
		if (m_hiveClient instanceof HS2Client) {
			try {
				((HS2Client) m_hiveClient).renewDelegationToken(in_tokenStr);
			} catch (ErrorException in_exc) {
				throw in_exc;
			} catch (Exception in_exc) {
				ErrorException hiveExc = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.RENEW_DELEGATION_TOKEN_ERR.name(),
						new String[] { in_exc.getLocalizedMessage(), in_tokenStr });
				hiveExc.initCause(in_exc);
				throw hiveExc;
			}
		} else {
			throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
					HiveJDBCMessageKey.UNSUPPORTED_OPERATION_ERR.name(), "renewDelegationToken");
		}
	}

	@Override
	public String toNativeSQL(String in_sql) {
		// Three paths, checked in order: the catalog-removal test strips catalog names, non-native
		// mode handles comments through the query parser, and native mode returns the SQL
		// unchanged.
		LogUtilities.logFunctionEntrance(getConnectionLog(), in_sql);

		StringBuilder nativeSql;

		if (m_settings.m_enableCatalogRemovalForTest)
		{
			nativeSql = new StringBuilder(HiveCommonQueryTranslationUtils.stripCatalogName(in_sql, getConnectionLog(), m_settings,
					this.getWarningListener()));

		}
		else if (!m_settings.m_useNativeQuery) {
			// Escape table for the comment parser: the single quote, double quote and backtick are
			// each mapped to themselves.
			Map<Character, Character> escapeCharacters = new HashMap<Character, Character>();
			escapeCharacters.put(Character.valueOf('\''), Character.valueOf('\''));
			escapeCharacters.put(Character.valueOf('"'), Character.valueOf('"'));
			escapeCharacters.put(Character.valueOf('`'), Character.valueOf('`'));
			nativeSql = new StringBuilder(ParseQueryUtils.parseCommentsOnSingleQuery(in_sql,
					m_settings.m_platformVersionUtils.supportsQueryCommentHints(m_settings.m_serverVersion), escapeCharacters));
		} else {
			nativeSql = new StringBuilder(in_sql);
		}
		return nativeSql.toString();
	}

	/**
	 * Updates the connection settings to match the specified request map.
	 * 
	 * @param in_requestMap a map of connection settings
	 * @throws ErrorException if an error occurs
	 */
	@Override
	public ConnSettingResponseMap updateConnectionSettings(ConnSettingRequestMap in_requestMap) throws ErrorException {
		// Validates a request map without touching m_settings. It creates the logger if needed,
		// builds a separate HiveJDBCSettings from the keys it checks, records required and
		// optional keys in the response map, and passes everything to the settings overload for
		// subclasses.
		LogUtilities.logFunctionEntrance(getConnectionLog());

		String logPath = null;
		LogLevel logLevel = LogLevel.OFF;
		String logNamespace = "";

		Variant logPathInput = getOptionalSetting("LogPath", in_requestMap);
		Variant logLevelInput = getOptionalSetting("LogLevel", in_requestMap);
		Variant logNamespaceInput = getOptionalSetting("LogNamespace", in_requestMap);

		if (null != logPathInput) {
			logPath = logPathInput.getString();
		}
		if (null != logLevelInput) {
			logLevel = LogLevel.getLogLevel(logLevelInput.getString());
		}
		if (null != logNamespaceInput) {
			logNamespace = logNamespaceInput.getString();
		}
		// Creates the logger only if none exists yet; a later call with different log options has
		// no effect.
		createConnectionLog(logLevel, logPath, logNamespace);

		HiveJDBCSettings connSetting = new HiveJDBCSettings();
		connSetting.m_serverSSLSettings = new SSLSettings();
		ConnSettingResponseMap responseMap = new ConnSettingResponseMap();
		Variant authMech_value = getOptionalSetting("AuthMech", in_requestMap);
		AuthMech authMech = null;
		if (null != authMech_value) {
			try {

				// A non-integer AuthMech throws CONN_CONF_ERROR here, unlike establishConnection,
				// which falls back to a default.
				authMech = AuthMech.getAuthMech(authMech_value.getInt());
			} catch (Exception e) {
				ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages
						.createGeneralException(HiveJDBCMessageKey.CONN_CONF_ERROR.toString(), e.getMessage());
				errorException.initCause(e);
				throw errorException;
			}
		}
		if (null != authMech) {
			// MAPRSASL is rejected outright; other known mechanisms are copied into the temporary
			// settings.
			if (AuthMech.MAPRSASL == authMech) {
				throw HiveJDBCCommonDriver.s_HiveMessages
						.createGeneralException(HiveJDBCMessageKey.UNSUPPORTED_AUTH_MECH_ERR.toString(),
								authMech.getDisplayName());
			} else {
				connSetting.m_authMech = authMech;
			}
		}
		Variant hiveServerType_Value = getOptionalSetting("HiveServerType", in_requestMap);
		if (null != hiveServerType_Value) {
			try {
				if (1 == hiveServerType_Value.getInt()) {
					connSetting.m_hiveServerType = HiveServerType.HiveServer1;
				} else if (2 == hiveServerType_Value.getInt()) {
					connSetting.m_hiveServerType = HiveServerType.HiveServer2;
				}
			} catch (Exception e) {
				ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.CONN_HIVESERVERTYPE_ERR.name(), e.getMessage());
				errorException.initCause(e);
				throw errorException;
			}
		}

		Variant ssl = getOptionalSetting("ssl", in_requestMap);
		m_definedSettings.put("ssl", true);
		if (ssl != null) {
			try {
				// Only 1 enables SSL and other integers disable it; a non-integer throws
				// CONN_CONF_ERROR.
				boolean hiveSSL = (ssl.getInt() == 1);
				if (hiveSSL) {
					connSetting.m_serverSSLSettings.m_enableSSL = true;
				} else {
					connSetting.m_serverSSLSettings.m_enableSSL = false;
				}
			} catch (Exception exc) {

				ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.CONN_CONF_ERROR.name(),
						new String[] { "ssl", ssl.getString(), "0 , 1" });
				errorException.initCause(exc);
				throw errorException;
			}
		}

		Variant tcm = getOptionalSetting("transportMode", in_requestMap);
		if (null != tcm) {
			// Unrecognised values become SASL without a warning, unlike establishConnection.
			String tcmVal = tcm.getString();
			if (tcmVal.equalsIgnoreCase("http")) {
				connSetting.m_transportMode = TransportMode.HTTP;
			} else if (tcmVal.equalsIgnoreCase("binary")) {
				connSetting.m_transportMode = TransportMode.BINARY;
			} else {
				connSetting.m_transportMode = TransportMode.SASL;
			}
		}

		verifyOptionalSetting("ServiceDiscoveryMode", in_requestMap, responseMap);
		Variant sdmVariant = getOptionalSetting("ServiceDiscoveryMode", in_requestMap);
		// Trace: an explicit NO_SERVICE_DISCOVERY wins. Otherwise ZOOKEEPER is chosen if zk is
		// present or the mode names it, and the factory supports it. Failing that, AOSS is chosen
		// if AOSSStatusEndpoints is present or the mode names it with factory support. Anything
		// else falls back to NO_SERVICE_DISCOVERY.
		if (null != sdmVariant && ServiceDiscoveryMode.NO_SERVICE_DISCOVERY.name().equalsIgnoreCase(sdmVariant.getString())) {
			connSetting.m_serviceDiscoveryMode = ServiceDiscoveryMode.NO_SERVICE_DISCOVERY;
		} else {
			Variant zkQuorumVariant = getOptionalSetting("zk", in_requestMap);
			Variant AOSSStatusEndpoints = getOptionalSetting("AOSSStatusEndpoints", in_requestMap);
			getOptionalSetting("Host", in_requestMap);

			if ((null == zkQuorumVariant
					&& (null == sdmVariant || !ServiceDiscoveryMode.ZOOKEEPER.name().equalsIgnoreCase(sdmVariant.getString())))
					|| !m_factory.supportServiceDiscoveryMode(ServiceDiscoveryMode.ZOOKEEPER, getConnectionLog())) {
				if (null == AOSSStatusEndpoints
						&& (null == sdmVariant || !ServiceDiscoveryMode.AOSS.name().equalsIgnoreCase(sdmVariant.getString())
								|| !m_factory.supportServiceDiscoveryMode(ServiceDiscoveryMode.AOSS, getConnectionLog()))) {
					connSetting.m_serviceDiscoveryMode = ServiceDiscoveryMode.NO_SERVICE_DISCOVERY;
				} else {
					connSetting.m_serviceDiscoveryMode = ServiceDiscoveryMode.AOSS;
				}
			} else {
				connSetting.m_serviceDiscoveryMode = ServiceDiscoveryMode.ZOOKEEPER;
			}
		}

		// Only direct connections need Host; Port is required only when isPortRequired says so.
		if (ServiceDiscoveryMode.NO_SERVICE_DISCOVERY == connSetting.m_serviceDiscoveryMode) {
			verifyRequiredSetting("Host", in_requestMap, responseMap);
			if (isPortRequired()) {
				verifyRequiredSetting("Port", in_requestMap, responseMap);
			} else {
				verifyOptionalSetting("Port", in_requestMap, responseMap);
			}
		}
		verifyRequiredSetting("DatabaseType", in_requestMap, responseMap);
		verifyOptionalSetting("DefaultStringColumnLength", in_requestMap, responseMap);
		verifyOptionalSetting("AsyncExecPollInterval", in_requestMap, responseMap);
		verifyOptionalSetting("RowsFetchedPerBlock", in_requestMap, responseMap);
		verifyOptionalSetting("AuthMech", in_requestMap, responseMap);
		verifyOptionalSetting("SocketTimeOut", in_requestMap, responseMap);
		verifyOptionalSetting("DelegationUID", in_requestMap, responseMap);
		verifyOptionalSetting("ConnSchema", in_requestMap, responseMap);
		verifyOptionalSetting("ssl", in_requestMap, responseMap);
		verifyOptionalSetting("CatalogSchemaSwitch", in_requestMap, responseMap);
		verifyOptionalSetting("PreparedMetaLimitZero", in_requestMap, responseMap);
		verifyOptionalSetting("UseNativeQuery", in_requestMap, responseMap);
		verifyOptionalSetting("UseCustomTypeCoercionMap", in_requestMap, responseMap);
		verifyOptionalSetting("StripCatalogName", in_requestMap, responseMap);
		verifyOptionalSetting("AutomaticColumnRename", in_requestMap, responseMap);
		verifyOptionalSetting("DelegationToken", in_requestMap, responseMap);
		verifyOptionalSetting("ServerVersion", in_requestMap, responseMap);
		verifyOptionalSetting("FastConnection", in_requestMap, responseMap);
		verifyOptionalSetting("NonSSPs", in_requestMap, responseMap);
		verifyOptionalSetting("SocketFactory", in_requestMap, responseMap);
		verifyOptionalSetting("SocketFactoryArg", in_requestMap, responseMap);
		verifyOptionalSetting("DnsResolver", in_requestMap, responseMap);
		verifyOptionalSetting("DnsResolverArg", in_requestMap, responseMap);
		verifyOptionalSetting("krbJAASFile", in_requestMap, responseMap);
		// Subclass hook that can add entries; the default returns the response map unchanged.
		responseMap = updateConnectionSettings(connSetting, in_requestMap, responseMap);
		return responseMap;
	}

	 /**
	  * Perform additional support for updateConnectionSettings, 
	  * set additional properties for response map 
	  * 
	  * @param in_settings
	  * @param in_requestMap
	  * @param in_responseMap
	  * @return response map with property list
	  */
	public ConnSettingResponseMap updateConnectionSettings(HiveJDBCSettings in_settings,ConnSettingRequestMap in_requestMap,
			ConnSettingResponseMap in_responseMap){
		 // Default implementation: returns the response map as it came in.
		 return in_responseMap;
	 }

	/**
	 * @return a function helper for creating custom scalar functions
	 */
	public abstract IHiveCustomScalarFnFactory getScalarFnHelper();

	/*******************************************************************************************/
	/**************************** Helper Functions Follow **************************************/
	/*******************************************************************************************/

	/**
	 * Gets whether the port setting is required for this dbms.
	 * 
	 * @return true if port is required, false otherwise. (default: false)
	 */
	protected boolean isPortRequired() {
		// With false, a missing or bad Port falls back to setDefaultPort instead of failing the
		// connection.
		return false;
	}

	/**
	 * Hook for subclasses to override to do additional work with the settings
	 * before connecting.
	 */
	protected void setDriverSpecificSettings() {
	}

	/**
	 * Creates the connection logger if it does not exist yet.
	 */
	protected void createConnectionLog(LogLevel in_logLevel, String in_logPath, String in_logNameSpace) {
		// The lock guards both the static counter and the null check. Each new logger gets the
		// subclass file name plus the next number, for example name0, then name1.
		String logFileName = getConnectionLogFileName();

		// Getting the HiveJDBCConnectionLogger
		synchronized (s_loggerLock) {
			if (null == m_log) {
				m_log = new HiveJDBCCommonConnectionLogger(logFileName + Integer.toString(s_connectionID++), in_logLevel, in_logPath, in_logNameSpace);
				m_log.setLocale(getLocale());
			}
		}
	}

	/**
	 * Sub Class must override this method to return the connection log file name
	 */
	protected abstract String getConnectionLogFileName();

	/**
	 * @return the product info handler for validating the license
	 */
	protected abstract ProductInfoHandler getProductInfoHandler();

	/**
	 * Default Configurations that needs to take place after connection has been
	 * established successfully
	 * 
	 * @param in_requestMap Connection properties from the connection URL.
	 * 
	 * @throws ErrorException Exception occurred while running configuration queries.
	 */
	protected void configureSettingsAfterEstablishConnection(ConnSettingRequestMap in_requestMap) throws ErrorException {
		LogUtilities.logFunctionEntrance(getConnectionLog());

		// With ZooKeeper discovery, Port may be supplied but is not consumed by
		// setNoServiceDiscovery, so it is registered here.
		if (ServiceDiscoveryMode.ZOOKEEPER == m_settings.m_serviceDiscoveryMode)
			m_definedSettings.put("Port", true);

		m_definedSettings.put("DisableTranslatedToOriginalQueryFallback", true);
		m_settings.m_disableTranslatedToOriginalQueryFallback = readOptionalBooleanSetting(in_requestMap,
				"DisableTranslatedToOriginalQueryFallback", false,
				HiveJDBCMessageKey.CONN_CONF_ERROR);
		
		// Start from the platform's column indexes for SHOW TABLES output; the properties below
		// may override them.
		m_settings.m_tableNameColIndex = m_settings.m_platformVersionUtils
				.getTableNameColIndex(m_settings.m_serverVersion);
		m_settings.m_isTemporaryColIndex = m_settings.m_platformVersionUtils
				.getIsTemporaryColIndex(m_settings.m_serverVersion);

		m_definedSettings.put("ShowTablesTableNameColIdx", true);
		Variant showTablesTableNameColIdx = getOptionalSetting("ShowTablesTableNameColIdx", in_requestMap);
		if (null != showTablesTableNameColIdx) {
			try {
				int tableNameColIdx = showTablesTableNameColIdx.getInt();
				// Negative indexes keep the platform value, and non-integers post a warning.
				m_settings.m_tableNameColIndex = (0 <= tableNameColIdx) ? tableNameColIdx
						: m_settings.m_tableNameColIndex;
			} catch (Exception e) {
				getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
						HiveJDBCMessageKey.CONN_SHOW_TABLES_TABLE_NAME_COL_IDX.name()));
			}
		}

		m_definedSettings.put("ShowTablesIsTempTableColIdx", true);
		Variant showTablesIsTempTableColIdx = getOptionalSetting("ShowTablesIsTempTableColIdx", in_requestMap);
		if (null != showTablesIsTempTableColIdx) {
			try {
				int isTemporaryColIdx = showTablesIsTempTableColIdx.getInt();
				m_settings.m_isTemporaryColIndex = (0 <= isTemporaryColIdx) ? isTemporaryColIdx
						: m_settings.m_isTemporaryColIndex;
			} catch (Exception e) {
				getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
						HiveJDBCMessageKey.CONN_SHOW_TABLES_IS_TEMP_TABLE_COL_IDX.name()));
			}
		}

		m_definedSettings.put("RenameJoinColumn", true);
		m_settings.m_renameJoinColumn = readOptionalBooleanSetting(in_requestMap, "RenameJoinColumn", false,
				HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
				
		m_definedSettings.put("GetTablesWithQuery", true);
		m_definedSettings.put("GetSchemasWithQuery", true);
		m_definedSettings.put("GetColumnsWithQuery", true);
		
		// True if any of the three query-based catalog flags, which are set outside this method,
		// is on.
		m_settings.m_forceCurrentCatalogOnlyForCatalogFunc = (m_settings.m_getTablesWithQuery ||
																m_settings.m_getSchemasWithQuery ||
																m_settings.m_getColumnsWithQuery);

		m_definedSettings.put("ServerReturnsCorrectNullability", true);
		// The default comes from the platform's nullability support for this server version, so it
		// depends on m_serverVersion as known after connecting.
		m_settings.m_isServerReturnsCorrectNullability = readOptionalBooleanSetting(in_requestMap,
				"ServerReturnsCorrectNullability",
				m_settings.m_platformVersionUtils.supportsGetColumnsAPINullability(m_settings.m_serverVersion),
				HiveJDBCMessageKey.CONN_CONF_ERROR);

		m_definedSettings.put("CteReturnsQueryResultSet", true);
		m_settings.m_cteQueryResultSet = readOptionalBooleanSetting(in_requestMap,
				"CteReturnsQueryResultSet", m_settings.m_cteQueryResultSet,
				HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);

		m_definedSettings.put("SetKeyValueQueryResultSet", true);
		m_settings.m_setKeyValueQueryResultSet = readOptionalBooleanSetting(in_requestMap,
				"SetKeyValueQueryResultSet", m_settings.m_setKeyValueQueryResultSet,
				HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);

		// The Netty reflection property matters only when the connected client uses Arrow.
		if (m_hiveClient.isArrowEnabled()) {
			
			boolean reflection = true;
			m_definedSettings.put("ArrowNettyReflectionProperty", true);
			if (null != getOptionalSetting("ArrowNettyReflectionProperty", in_requestMap)) {
				reflection = readOptionalBooleanSetting(in_requestMap, "ArrowNettyReflectionProperty", reflection,
						HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
			} else {
				// When not set, enable it only for Java versions after 8.
				try {
					// If the version cannot be parsed, the catch below enables reflection.
					reflection = (parseJavaMajorVersion() > JDK_8_MAJOR_VER);
				} catch (Exception e) {
					reflection = true;
				}
			}

			if (reflection) {
				// System.setProperty is JVM-wide: once set to true it stays for the whole process
				// and is never reset here.
				System.setProperty("com.nortevik.client.jdbc42.internal.io.netty.tryReflectionSetAccessible", "true");
			}
		}

		m_definedSettings.put("ConvertUnionToUnionAll", true);
		m_settings.m_convertUnionToUnionAll = readOptionalBooleanSetting(in_requestMap,
				"ConvertUnionToUnionAll", false,
				HiveJDBCMessageKey.CONN_CONF_ERROR);

		m_definedSettings.put("SupportsDefaultOrderBy", true);
		m_settings.m_supportsDefaultOrderBy = readOptionalBooleanSetting(in_requestMap,
				"SupportsDefaultOrderBy",
				m_settings.m_platformVersionUtils.hqlSupportsDefaultOrderBy(m_settings.m_serverVersion),
				HiveJDBCMessageKey.CONN_CONF_ERROR);

		m_definedSettings.put("EnableDMLResult", true);
		m_settings.m_supportsDMLResults = readOptionalBooleanSetting(in_requestMap,
				"EnableDMLResult", m_settings.m_platformVersionUtils.supportsDMLResults(),
				HiveJDBCMessageKey.CONN_CONF_ERROR);

		m_definedSettings.put("SupportsNumModifiedRows", true);
		m_settings.m_supportsNumRowsModified = readOptionalBooleanSetting(in_requestMap,
				"SupportsNumModifiedRows", m_settings.m_supportsNumRowsModified,
				HiveJDBCMessageKey.CONN_CONF_ERROR);

		m_definedSettings.put("UnrecognizedStmtReturnsQueryResult", true);
		m_settings.m_unrecognizedStmtReturnsQueryResult = readOptionalBooleanSetting(in_requestMap,
				"UnrecognizedStmtReturnsQueryResult", m_settings.m_unrecognizedStmtReturnsQueryResult,
				HiveJDBCMessageKey.CONN_CONF_ERROR);

		m_definedSettings.put("DataConversionInFetchThread", true);
		m_settings.m_dataConversionInFetchThread = readOptionalBooleanSetting(in_requestMap,
				"DataConversionInFetchThread", m_settings.m_dataConversionInFetchThread,
				HiveJDBCMessageKey.CONN_CONF_ERROR);

		// Apply the server side properties by executing SET queries
		if (m_settings.m_applySSPWithQueries) {
			// Runs last, after every post-connect setting, and sends the collected server-side
			// properties through the connected client.
			setServersidePropertiesWithQuery(in_requestMap);
		}

	}

	/**
	 * @param in_settings
	 * @return Boolean : T- if a valid auth, F otherwise
	 */
	protected boolean isAuthMechValid(HiveJDBCSettings in_settings) {
		// Binary allows NOAUTH and UIDPWD; SASL allows SASL_KERBEROS, SASL_PLAIN_UID and UIDPWD;
		// HTTP asks the platform. Any other mode is invalid.
		switch (in_settings.m_transportMode) {
		case BINARY:
			return (AuthMech.NOAUTH == in_settings.m_authMech || AuthMech.UIDPWD == in_settings.m_authMech);
		case SASL:
			return (AuthMech.SASL_KERBEROS == in_settings.m_authMech
					|| AuthMech.SASL_PLAIN_UID == in_settings.m_authMech || AuthMech.UIDPWD == in_settings.m_authMech);
		case HTTP: 
			return (m_settings.m_platformVersionUtils.supportsHttp(in_settings.m_authMech));
		default:
			break;
		}
		return false;
	}

	protected boolean readOptionalBooleanSetting(ConnSettingRequestMap in_requestMap, String in_settingName,
			boolean in_default, HiveJDBCMessageKey exceptionMsgKey) {
		// Maps 1 to true and 0 to false. Any other integer or a non-integer keeps in_default and
		// posts a warning, but only for the two message keys handled; other keys fail silently.
		// Example: "yes" with CONN_CONF_ERROR warns with the setting name, the value and "0 or 1".
		boolean retVal = in_default;
		boolean invalidValue = false;
		Variant settingValue = getOptionalSetting(in_settingName, in_requestMap);
		if (null != settingValue) {
			try {
				int enableFlag = settingValue.getInt();
				if (enableFlag == 1) {
					retVal = true;
				} else if (enableFlag == 0) {
					retVal = false;
				} else {
					invalidValue = true;
				}
			} catch (Exception e) {
				invalidValue = true;
			}

			if (invalidValue && (null != getWarningListener())) {
				if (HiveJDBCMessageKey.CONN_CONF_ERROR == exceptionMsgKey) {
					getWarningListener()
							.postWarning(new Warning(WarningCode.GENERAL_WARNING, 101, exceptionMsgKey.name(), new String[] { in_settingName, settingValue.getString(), "0 or 1" }));
				} else if (HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR == exceptionMsgKey) {
					getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
							exceptionMsgKey.name(), new String[] { settingValue.getString(), in_settingName, String.valueOf(in_default) }));
				}
			}

		}

		return retVal;
	}

	// Return [true, value] only if the value is set through the connection settings
	// correctly, [false, default] otherwise
	protected boolean[] readOptionalBooleanIfSet(ConnSettingRequestMap in_requestMap, String in_settingName,
												 boolean in_default, HiveJDBCMessageKey exceptionMsgKey) {
		// Like readOptionalBooleanSetting, but also reports whether a valid value was read.
		// Example: "1" gives [true, true], "7" gives [false, in_default] plus a warning, and an
		// absent key gives [false, in_default] silently.
		boolean retVal = in_default;
		boolean cfgVal = false;
		Variant settingValue = getOptionalSetting(in_settingName, in_requestMap);
		if (null != settingValue) {
			try {
				int enableFlag = settingValue.getInt();
				if (enableFlag == 1) {
					retVal = true;
					cfgVal = true;
				} else if (enableFlag == 0) {
					retVal = false;
					cfgVal = true;
				}
			} catch (Exception e) {
			}

			if (!cfgVal && (null != getWarningListener())) {
				if (HiveJDBCMessageKey.CONN_CONF_ERROR == exceptionMsgKey) {
					getWarningListener()
						.postWarning(new Warning(WarningCode.GENERAL_WARNING, 101, exceptionMsgKey.name(), new String[] { in_settingName, settingValue.getString(), "0 or 1" }));
				} else if (HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR == exceptionMsgKey) {
					getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
						exceptionMsgKey.name(), new String[] { settingValue.getString(), in_settingName, String.valueOf(in_default) }));
				}
			}

		}

		return new boolean[] {cfgVal, retVal};
	}

	/**
	 * Read optional int Settings
	 *
	 * @param in_requestMap							The connection setting request map
	 * @param in_settingName						setting value to read
	 * @param in_default							default value used if setting_name setting not provided
	 * @return										read out int value
	 */
	protected int readOptionalIntegerSetting(ConnSettingRequestMap in_requestMap, String in_settingName,
			int in_default) {
		// Delegates parsing, fallback and warnings to HiveCommonConnectionUtils.
		return HiveCommonConnectionUtils.readOptionalIntegerSetting(in_requestMap, in_settingName, in_default,
				getConnectionLog(), getWarningListener());
	}

	/**
	 * Read optional Positive int Settings
	 *
	 * @param in_requestMap							The connection setting request map
	 * @param in_settingName						setting value to read
	 * @param in_default							default value used if setting_name setting not provided
	 * @return										read out int value
	 */
	protected int readOptionalPositiveIntegerSetting(ConnSettingRequestMap in_requestMap, String in_settingName,
			int in_default) {
		// Delegates to HiveCommonConnectionUtils, which decides what counts as positive and when
		// to fall back to in_default.
		return HiveCommonConnectionUtils.readOptionalPositiveIntegerSetting(in_requestMap, in_settingName, in_default,
				getConnectionLog(), getWarningListener());
	}

	/**
	 * Read optional string Setting
	 *
	 * @param in_requestMap							The connection setting request map
	 * @param in_settingName						setting value to read
	 * @param in_default							default value used if in_setting_name setting not provided
	 * @return										read out string value
	 */
	protected String readOptionalStringSetting(ConnSettingRequestMap in_requestMap, String in_settingName,
			String in_default) {

		// A present value replaces the default exactly as given, with no trimming and including an
		// empty string.
		String strReturnValue = in_default;

		Variant settingValue = getOptionalSetting(in_settingName, in_requestMap);

		if (null != settingValue) {
			strReturnValue = settingValue.getString();
		}

		return strReturnValue;
	}

	/*
	 * Reads the service discovery mode and falls back to no service discovery
	 * (host and port from the connection settings) if no mode could be set up.
	 */
	protected void readServiceDiscoverySettings(ConnSettingRequestMap in_requestMap) throws ErrorException {
		// An explicit NO_SERVICE_DISCOVERY, or any mode the subclass hook does not accept
		// (including an absent one), falls back to a direct connection that requires Host.
		String serviceDiscoveryMode = null;

		Variant SDMValue = getOptionalSetting("ServiceDiscoveryMode", in_requestMap);
		if (null != SDMValue)
			serviceDiscoveryMode = SDMValue.getString();

		if (null != serviceDiscoveryMode && serviceDiscoveryMode.equalsIgnoreCase(ServiceDiscoveryMode.NO_SERVICE_DISCOVERY.name())) {
			setNoServiceDiscovery(in_requestMap, getRequiredSetting("Host", in_requestMap));
		} else if (!readServiceDiscoverySettings(serviceDiscoveryMode, in_requestMap)) {
			// Map to NO_Service_discovery if not matching any mode.
			setNoServiceDiscovery(in_requestMap, getRequiredSetting("Host", in_requestMap));
		}
	}

	/**
	 * Read settings that are driver-specific in nature.
	 *
	 * Throws ErrorException if error occurs
	 */
	protected void readDriverSpecificSettings(ConnSettingRequestMap in_requestMap) throws ErrorException {
		// Subclasses override this to read their own settings
		LogUtilities.logFunctionEntrance(getConnectionLog());
	}

	/**
	 * Return true if service discovery settings were setup appropriately.
	 */
	protected boolean readServiceDiscoverySettings(String in_serviceDiscoveryMode,
			ConnSettingRequestMap in_requestMap) throws ErrorException {
		// Subclasses override this to support service discovery
		return false;
	}

	/**
	 * Sets default properties for a connection
	 */
	protected void setDefaultProperties() throws ErrorException {
		// The catalog name comes from the driver only if the singleton is a HiveJDBCCommonDriver;
		// otherwise null is stored. Any failure from setProperty becomes
		// CONN_DEFAULT_PROP_SETTING_ERR carrying the original message.
		String catalogName = null;
		if (DSIDriverSingleton.getInstance() instanceof HiveJDBCCommonDriver) {
			catalogName = ((HiveJDBCCommonDriver) DSIDriverSingleton.getInstance())
					.getCatalogName();
		}
		try {
			setProperty(101, new Variant(Variant.TYPE_STRING, "DatabricksJDBC"));
			setProperty(139, new Variant(Variant.TYPE_STRING, "User"));
			setProperty(22, new Variant(Variant.TYPE_STRING, catalogName));
			setProperty(58, new Variant(Variant.TYPE_STRING, "`"));
			setProperty(66, new Variant(2, Character.valueOf('\u0080')));
			setProperty(68, new Variant(2, Character.valueOf('\u0080')));
			setProperty(76, new Variant(2, Character.valueOf('\u0080')));
			setProperty(81, new Variant(2, Character.valueOf('\u0080')));
			setProperty(83, new Variant(2, Character.valueOf('\u0080')));
			setProperty(80, new Variant(Variant.TYPE_STRING, "N"));
		} catch (Exception in_e) {
			throw HiveJDBCCommonDriver.s_HiveMessages
					.createGeneralException(HiveJDBCMessageKey.CONN_DEFAULT_PROP_SETTING_ERR.name(), in_e.getMessage());
		}
	}

	/**
	 * Sets default port based on deployed platform at runtime.
	 */
	protected abstract void setDefaultPort();

	/**
	 * Sets implementation-specific defaults for this connection.
	 */
	protected abstract void setImplementationDefaultSettings();

	/**
	 * Sets supported http retry type
	 */
	protected abstract void setSupportedHttpRetryType();

	/*
	 * Validates the license, rethrowing license errors as general exceptions.
	 */
	private void validateLicenseFile() throws ErrorException {
		// A non-ErrorException from license validation becomes LICENSE_VALIDATION_ERROR with the
		// original as cause. An ErrorException whose localized message is one of the three license
		// keys is rethrown under that key with its parameters.
		try {
			getProductInfoHandler().validateLicense();
		} catch (Exception e) {
			if (!(e instanceof ErrorException)) {
				ErrorException exception = HiveJDBCCommonDriver.s_HiveMessages
						.createGeneralException(HiveJDBCMessageKey.LICENSE_VALIDATION_ERROR.name());
				exception.initCause(e);
				throw exception;
			} else {
				if (HiveJDBCMessageKey.LICENSE_FILE_LOCATION_ERROR.name().equals(e.getLocalizedMessage())) {
					throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
							HiveJDBCMessageKey.LICENSE_FILE_LOCATION_ERROR.name(), ((ErrorException) e).getMessageParams());
				} else if (HiveJDBCMessageKey.LICENSE_FILE_READ_ERROR.name().equals(e.getLocalizedMessage())) {
					throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
							HiveJDBCMessageKey.LICENSE_FILE_READ_ERROR.name(), ((ErrorException) e).getMessageParams());
				} else if (HiveJDBCMessageKey.LICENSE_VALIDATION_ERROR.name().equals(e.getLocalizedMessage())) {
					throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
							HiveJDBCMessageKey.LICENSE_VALIDATION_ERROR.name(), ((ErrorException) e).getMessageParams());
				}
			}

		}
	}
	
	/**
	 * Parses the major Java version from the "java.version" system property.
	 * @return major version of the JVM
	 */
	private int parseJavaMajorVersion() {
		// "1.8.0_292" takes the single character after "1.", giving 8; "11.0.2" takes the text
		// before the first dot, giving 11.
		int major = 0;
		String version = System.getProperty("java.version");
		if(version.startsWith("1.")) {
			major = Integer.parseInt(version.substring(2,3));
		  }
		else {
			int dot = version.indexOf(".");
			major = Integer.parseInt(version.substring(0,dot));
		  }
		return major;
	}

	private void parseNonRowcountQueryPrefixes(String in_nonRowcountQueryPrefixes) {
		// Null or empty input adds nothing. Each comma-separated entry is trimmed, upper-cased and
		// appended to the existing list.
		if (null == in_nonRowcountQueryPrefixes || in_nonRowcountQueryPrefixes.isEmpty()) {
			return;
		}
		String[] nonRowcountQueryPrefixes = in_nonRowcountQueryPrefixes.split(",");
		for (String prefix : nonRowcountQueryPrefixes) {
			String adjustedPrefix = prefix.trim().toUpperCase();
			m_settings.m_nonRowcountQueryPrefixes.add(adjustedPrefix);
		}
	}

	/**
	 * Acts only for OAUTH_2 with OAuth settings present, so setOAuthProperties must run first. It
	 * reads OIDC, token cache, port and IP-range settings, resolves the authorize and token
	 * endpoints, the client ID and secret, the refresh token and the mandatory token exchange, and
	 * for browser or client-credential flows sets the JWT assertion keys and the scope.
	 */
	private void setOAuthConfig(HiveJDBCSettings connSettings, ConnSettingRequestMap connSettingRequestMap,
								Variant authMech) throws ErrorException {

		// currently support BROWSER & CLIENT_CREDENTIALS OAuth Flow
		if (m_settings.m_authMech == AuthMech.OAUTH_2 && m_settings.m_oAuthSettings != null) {
			String host = m_settings.m_host;
			String oauth2_defaultTokenEndpoint = "https://" + m_settings.m_host + "/oidc/oauth2/v2.0/token";
			String oauth2_defaultAuthorizeEndpoint = "https://" + m_settings.m_host + "/oidc/oauth2/v2.0/authorize";

			m_definedSettings.put("EnableOAuthConfigValueTest", true);
			m_settings.m_oAuthSettings.m_Oauth2ConfigValueTest = readOptionalBooleanSetting(connSettingRequestMap,
					"EnableOAuthConfigValueTest", false, HiveJDBCMessageKey.CONN_CONF_ERROR);

			m_definedSettings.put("EnableOIDCDiscovery", true);
			m_settings.m_oAuthSettings.m_EnableOIDCDiscovery = readOptionalBooleanSetting(connSettingRequestMap,
					"EnableOIDCDiscovery", true, HiveJDBCMessageKey.CONN_CONF_ERROR);

			m_definedSettings.put("OIDCDiscoveryEndpoint", true);
			m_settings.m_oAuthSettings.m_OIDCDiscoveryEndpoint =
					readOptionalStringSetting(connSettingRequestMap,"OIDCDiscoveryEndpoint", "");

			m_definedSettings.put("EnableTokenCache", true);
			m_settings.m_enableTokenCache = readOptionalBooleanSetting(connSettingRequestMap,
					"EnableTokenCache", m_settings.m_enableTokenCache, HiveJDBCMessageKey.CONN_CONF_ERROR);

			m_definedSettings.put ("OAuth2RedirectUrlPort", true);
			HiveCommonConnectionUtils.readPortRetrySettings(m_settings, connSettingRequestMap, 8020, m_log);

			m_definedSettings.put ("OAuthEnabledIPAddressRanges", true);
			HiveCommonConnectionUtils.readEnableOAuthIPRangeSettings(m_settings, connSettingRequestMap, m_log);

			//Default disabled
			m_definedSettings.put("OAuthEmulatePortException", true);
			m_settings.m_oAuthSettings.m_OAuthEmulatePortException = readOptionalBooleanSetting(connSettingRequestMap,
					"OAuthEmulatePortException", false, HiveJDBCMessageKey.CONN_CONF_ERROR);

			//Default 60 seconds
			m_definedSettings.put("OAuthBrowserSocketTimeout", true);
			m_settings.m_oAuthSettings.m_OAuthBrowserSocketTimeout = readOptionalIntegerSetting(connSettingRequestMap,
					"OAuthBrowserSocketTimeout", 60);

			m_definedSettings.put("OAuth2ConnAuthAuthorizeEndpoint", true);
			String oauth2_connAuthAuthorizeEndpoint =
					readOptionalStringSetting(connSettingRequestMap,"OAuth2ConnAuthAuthorizeEndpoint", oauth2_defaultAuthorizeEndpoint);

			m_definedSettings.put("OAuth2AuthorizationEndPoint", true);
			String oauth2_authorizationEndpoint = readOptionalStringSetting(connSettingRequestMap,"OAuth2AuthorizationEndPoint", oauth2_connAuthAuthorizeEndpoint);

			// Precedence: OAuth2AuthorizationEndPoint, then OAuth2ConnAuthAuthorizeEndpoint, then
			// the host default. A value already in the settings is replaced only if the result
			// differs from the host default or nothing was stored yet.
			if (!oauth2_authorizationEndpoint.equals(oauth2_defaultAuthorizeEndpoint) || m_settings.m_oAuthSettings.m_Oauth2AuthorizeEndpoint == null) {
				m_settings.m_oAuthSettings.m_Oauth2AuthorizeEndpoint = oauth2_authorizationEndpoint;
			}

			m_definedSettings.put("OAuth2ConnAuthTokenEndpoint", true);
			String oauth2_connAuthTokenEndpoint = readOptionalStringSetting(connSettingRequestMap,"OAuth2ConnAuthTokenEndpoint", oauth2_defaultTokenEndpoint);

			m_definedSettings.put("OAuth2TokenEndPoint", true);
			String oauth2_tokenEndpoint = readOptionalStringSetting(connSettingRequestMap,"OAuth2TokenEndPoint",oauth2_connAuthTokenEndpoint);

			// Same rule for the token endpoint: an existing value survives only when the resolved
			// endpoint is the host default.
			if (!oauth2_tokenEndpoint.equals(oauth2_defaultTokenEndpoint)|| m_settings.m_oAuthSettings.m_Oauth2TokenEndpoint == null) {
				m_settings.m_oAuthSettings.m_Oauth2TokenEndpoint = oauth2_tokenEndpoint;
			}

			// The browser flow with token caching requires TokenCachePassPhrase; a missing value
			// fails in getRequiredSetting.
			if (OAuthFlow.BROWSER == m_settings.m_oAuthSettings.m_authFlow && m_settings.m_enableTokenCache) {
				m_definedSettings.put("TokenCachePassPhrase", true);
				Variant tokenCachePassPhrase = getRequiredSetting("TokenCachePassPhrase", connSettingRequestMap);
				m_settings.m_tokenCachePassphrase = tokenCachePassPhrase.getString();
			}

			m_definedSettings.put("OAuthWebServerTimeoutTakesPrecedence", true);
			m_settings.m_oAuthSettings.m_OAuthWebServerTimeoutTakesPrecedence = readOptionalBooleanSetting(connSettingRequestMap,
					"OAuthWebServerTimeoutTakesPrecedence", m_settings.m_oAuthSettings.m_OAuthWebServerTimeoutTakesPrecedence, HiveJDBCMessageKey.CONN_CONF_ERROR);

			m_definedSettings.put("OAuth2ConnAuthCodeChallengeMethodKey", true);
			m_settings.m_oAuthSettings.m_OAuth2CodeChallengeMethod =
					readOptionalStringSetting(connSettingRequestMap,"OAuth2ConnAuthCodeChallengeMethodKey", "S256");

			m_definedSettings.put("OAuthWebServerTimeout", true);
			m_settings.m_oAuthSettings.m_OAuthWebServerTimeout = readOptionalPositiveIntegerSetting(connSettingRequestMap,
					"OAuthWebServerTimeout", DEFAULT_OAUTH2_TIME_OUT);

			m_definedSettings.put("OAuth2ClientId", true);
			m_settings.m_oAuthSettings.m_authClientID = readOptionalStringSetting(connSettingRequestMap,"OAuth2ClientId", "databricks-sql-jdbc");

			m_definedSettings.put("OAuth2Secret", true);
			m_settings.m_oAuthSettings.m_authClientSecret =
					readOptionalStringSetting(connSettingRequestMap,"OAuth2Secret", m_settings.m_oAuthSettings.m_authClientSecret);

			m_definedSettings.put("Auth_RefreshToken", true);
			m_settings.m_oAuthSettings.m_refreshToken =
					readOptionalStringSetting(connSettingRequestMap,"Auth_RefreshToken", m_settings.m_oAuthSettings.m_refreshToken);

			m_definedSettings.put("azure_workspace_resource_id", true);
			m_settings.m_oAuthSettings.m_azureResourceId =
					readOptionalStringSetting(connSettingRequestMap,"azure_workspace_resource_id", m_settings.m_oAuthSettings.m_azureResourceId);

			// With the current constant this is true, so token exchange starts on, and
			// EnableMandatoryTokenExchange can still turn it off.
			m_settings.m_oAuthSettings.m_enableMandatoryTokenExchange = (DATABRICKS_SUBPROTOCAL_NAME == null ||
					DATABRICKS_SUBPROTOCAL_NAME.toLowerCase().equals("databricks") ||
					DATABRICKS_SUBPROTOCAL_NAME.toLowerCase().equals(SPARK_SUBPROTOCAL_NAME));

			m_definedSettings.put("EnableMandatoryTokenExchange", true);
			m_settings.m_oAuthSettings.m_enableMandatoryTokenExchange = readOptionalBooleanSetting(connSettingRequestMap,
					"EnableMandatoryTokenExchange", m_settings.m_oAuthSettings.m_enableMandatoryTokenExchange, HiveJDBCMessageKey.CONN_CONF_ERROR);

			m_definedSettings.put("Identity_Federation_Client_Id", true);
			m_settings.m_oAuthSettings.m_IdentityFederationClientId =
					readOptionalStringSetting(connSettingRequestMap,"Identity_Federation_Client_Id", m_settings.m_oAuthSettings.m_IdentityFederationClientId);


			// The JWT assertion settings and scope apply only to the BROWSER and
			// CLIENT_CREDENTIALS flows.
			if (OAuthFlow.BROWSER == m_settings.m_oAuthSettings.m_authFlow ||
					OAuthFlow.CLIENT_CREDENTIALS == m_settings.m_oAuthSettings.m_authFlow) {

				m_definedSettings.put("UseJWTAssertion", true);
				m_settings.m_oAuthSettings.m_OAuthUseJWTAssertion = readOptionalBooleanSetting(connSettingRequestMap,
						"UseJWTAssertion", false, HiveJDBCMessageKey.CONN_CONF_ERROR);

				m_definedSettings.put("Auth_KID", true);
				m_settings.m_oAuthSettings.m_OAuth2KeyID = readOptionalStringSetting(connSettingRequestMap,"Auth_KID", "");

				m_definedSettings.put("Auth_JWT_Key_File", true);
				m_settings.m_oAuthSettings.m_OAuth2KeyFilePath = readOptionalStringSetting(connSettingRequestMap,"Auth_JWT_Key_File", "");

				m_definedSettings.put("Auth_JWT_Alg", true);
				m_settings.m_oAuthSettings.m_OAuthJWTAssertionAlgorithm = readOptionalStringSetting(connSettingRequestMap,"Auth_JWT_Alg", null);

				m_definedSettings.put("Auth_JWT_Key_Passphrase", true);
				m_settings.m_oAuthSettings.m_OAuth2KeyPassphrase = readOptionalStringSetting(connSettingRequestMap,"Auth_JWT_Key_Passphrase", null);

				// default OAuth scope is set with "sql" and "offline_access"
				String scope = "sql offline_access";

				// On Azure, a non-default browser client or client credentials use the
				// Azure Databricks resource id in the scope.
				if (OAuthUtil.IsUrlAzureCloud(host)) {
					// The scope changes for this host type only in two cases: the browser flow
					// with a client ID other than the default, or client credentials. The default
					// browser client keeps "sql offline_access".
					m_settings.m_oAuthSettings.m_authSource = OAuthSettings.OAuthSource.AZURE;

					if (m_settings.m_oAuthSettings.m_authFlow == OAuthFlow.BROWSER &&
							!(m_settings.m_oAuthSettings.m_authClientID.equals("databricks-sql-jdbc"))) {
						scope = "2ff814a6-3304-4ab8-85cb-cd0e6f879c1d/user_impersonation offline_access";
					} else if (m_settings.m_oAuthSettings.m_authFlow == OAuthFlow.CLIENT_CREDENTIALS) {
						scope = "2ff814a6-3304-4ab8-85cb-cd0e6f879c1d/.default";
					}
				}
				else
				{
					if (OAuthUtil.IsUrlAWS_GCP(host)) {
						// For these hosts only client credentials narrow the scope, to "sql". A
						// host matching neither check fails with
						// NOT_SUPPORTED_ON_NON_AWS_AZURE_GCP_PLATFORMS.
						m_settings.m_oAuthSettings.m_authSource = OAuthSettings.OAuthSource.AWS;
						// if clientCreds, set the scope to be "sql", otherwise stick to "sql offline_access"
						if (m_settings.m_oAuthSettings.m_authFlow == OAuthFlow.CLIENT_CREDENTIALS) {
							scope = "sql";
						}
					} else {
						throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
								HiveJDBCMessageKey.NOT_SUPPORTED_ON_NON_AWS_AZURE_GCP_PLATFORMS.name());
					}
				}

				m_definedSettings.put("OAuth2ConnAuthAuthscopeKey", true);
				// A user-supplied scope replaces whatever was computed above.
				m_settings.m_oAuthSettings.m_authScope = readOptionalStringSetting(connSettingRequestMap,"OAuth2ConnAuthAuthscopeKey", scope);
			}

		}
	}


	/**
	 * Determines if provided host matches the suffix given
	 * @param hostName host name from connection string
	 * @param suffixLength length of expected suffix
	 * @param suffixString expected suffix to match
	 * @return Returns true if hostname is longer than expected suffix and ends with specified suffix
	 */
	private boolean checkHostConnectionMatch(String hostName, int suffixLength, String suffixString){
		// True only when the host is strictly longer than the suffix and ends with it. Example:
		// "a.b.c" with ".c" (length 2) is true; a host equal to the suffix is false.
		return (hostName.length() > suffixLength)
			&& hostName.substring(hostName.length() - suffixLength, hostName.length()).equals(suffixString);
	}

	private void rectifyAuthMech(HiveJDBCSettings in_settings) throws ErrorException
	{
		// Set client side SSL to enable for authmech=5
		if (AuthMech.NOAUTH_SSL == in_settings.m_authMech) {
			// The SSL variant of NOAUTH becomes plain NOAUTH over binary transport with SSL forced
			// on, which readSSLSettings later receives as m_forceSSL.
			in_settings.m_authMech = AuthMech.NOAUTH;
			in_settings.m_transportMode = TransportMode.BINARY;
			in_settings.m_forceSSL = true;
		}
		// Set client side SSL to enable for authmech=6
		else if (AuthMech.SASL_PLAIN_UIDPWD_SSL == in_settings.m_authMech) {
			// The SSL variant of SASL plain becomes UIDPWD over SASL transport with SSL forced on.
			in_settings.m_authMech = AuthMech.UIDPWD;
			in_settings.m_transportMode = TransportMode.SASL;
			in_settings.m_forceSSL = true;
		} else if (AuthMech.OAUTH_CLIENT_CREDENTIALS == in_settings.m_authMech) {
			// Client credentials become OAUTH_2 with a new OAuthSettings preset to that flow.
			// Because the flow is not null, setOAuthProperties' platform default does not replace
			// it unless readOAuthProperties changes it.
			in_settings.m_authMech = AuthMech.OAUTH_2;
			in_settings.m_oAuthSettings = new OAuthSettings();
			in_settings.m_oAuthSettings.m_authFlow = OAuthFlow.CLIENT_CREDENTIALS;
		}

		if (AuthMech.OAUTH_2 == in_settings.m_authMech) {
			// Redirects are not retried but thrown as a different exception.
			in_settings.m_thriftHTTPSettings.m_throwDifferentExceptionOnRedirect = true;

			// OAuth must be supported by the platform, or the connection fails with
			// CONN_INVALID_AUTH_MECH_ERROR.
			if(!in_settings.m_platformVersionUtils.supportsAuthMech(in_settings.m_authMech)){
				throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.CONN_INVALID_AUTH_MECH_ERROR.name(), "OAuth authentication is not supported for " + in_settings.m_dbmsName);
			}
		}

		if (AuthMech.SAML_2_0 == in_settings.m_authMech) {
			// Redirects are not retried but thrown as a different exception.
			in_settings.m_thriftHTTPSettings.m_throwDifferentExceptionOnRedirect = true;

			if (!in_settings.m_platformVersionUtils.supportsAuthMech(in_settings.m_authMech)) {
				throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.CONN_INVALID_AUTH_MECH_ERROR.name(),
						in_settings.m_authMech.getDisplayName() +
								" authentication is not supported for " + in_settings.m_dbmsName);
			}

			// SAML requires HTTP transport; a binary or SASL mode fails instead of being adjusted.
			if (TransportMode.HTTP != in_settings.m_transportMode) {
				throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.INVALID_TRANSPORT_MODE_FOR_AUTH_MECH.name(),
						new String[] { in_settings.m_authMech.getDisplayName(), TransportMode.HTTP.name() });
			}
		}

		if(AuthMech.JWT == in_settings.m_authMech) {
			// JWT has the same HTTP requirement as SAML.
			if (TransportMode.HTTP != in_settings.m_transportMode) {
				throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.INVALID_TRANSPORT_MODE_FOR_AUTH_MECH.name(),
						new String[] { in_settings.m_authMech.getDisplayName(), TransportMode.HTTP.name() });
			}
		}

		// Check if the transportMode is equal to HTTP and if HTTP is not supported
		// mechs, then set defaults
		if (TransportMode.HTTP == in_settings.m_transportMode
				&& !in_settings.m_platformVersionUtils.supportsHttp(in_settings.m_authMech)) {
			if (null != getWarningListener()) {
				getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
						HiveJDBCMessageKey.CONN_INVALID_AUTH_MECH_ERROR.name(), new String[] { in_settings.m_authMech.toString() }));
			}

			// A mechanism the platform cannot run over HTTP is replaced by UIDPWD, with two
			// warnings. Clearing the user flag makes PWD optional for it.
			in_settings.m_authMech = AuthMech.UIDPWD;
			m_authMechSpecifiedByUser = false;

			if (null != getWarningListener()) {
				getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
						HiveJDBCMessageKey.CONN_AUTH_MECH_SET_TO_DEFAULT.name(),
						new String[] { in_settings.m_authMech.toString() }));
			}
		}

		// With a user-chosen transport, an invalid pairing is repaired by changing the mechanism.
		// Otherwise the transport follows the mechanism; since m_useSasl stays true, only NOAUTH
		// switches to binary here.
		if (m_transportModeSpecifiedByUser) {
			if (!isAuthMechValid(in_settings)) {
				in_settings.m_authMech = in_settings.m_platformVersionUtils.resolveDefaultAuthMech(in_settings);
				m_authMechSpecifiedByUser = false;
				if (null != getWarningListener()) {
					getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
							HiveJDBCMessageKey.CONN_AUTH_MECH_SET_TO_DEFAULT.name(),
							new String[] { in_settings.m_authMech.toString() }));
				}
			}
		} else {
			// Without a user specified transport mode, NOAUTH (or UIDPWD without SASL)
			// uses transportMode=binary
			if (AuthMech.NOAUTH == in_settings.m_authMech || (AuthMech.UIDPWD == in_settings.m_authMech && !m_useSasl))
				in_settings.m_transportMode = TransportMode.BINARY;
		}
	}

	/**
	 * Reads custom HTTP headers from the connection string and adds them to the settings.
	 *
	 * @param in_requestMap the settings object
	 */
	private void setCustomHTTPHeaders(ConnSettingRequestMap in_requestMap) {
		// Every key starting with "http.header." becomes a header named by the rest of the key.
		// For example, "http.header.X-Trace" with value 1 adds header X-Trace: 1. The prefix match
		// is case-sensitive.
		Iterator<String> keys = in_requestMap.getKeysIterator();
		int httpHeaderPrefixLength = "http.header.".length();
		while (keys.hasNext()) {
			String key = keys.next();
			if (key.startsWith("http.header.")) {
				String customHeaderKey = key.substring(httpHeaderPrefixLength);
				String customHeaderVal = in_requestMap.getProperty(key).getString();
				// Add the custom header to the settings
				m_settings.m_thriftHTTPSettings.addCustomHeader(customHeaderKey, customHeaderVal);
			}
		}
	}

	private void setDefinedSettings() {
		// Pre-registers the keys that configureSettingsAfterEstablishConnection reads after the
		// server-side property map has already been built; without this they would be collected as
		// server-side properties.
		m_definedSettings.put("Port", true);
		m_definedSettings.put("DisableTranslatedToOriginalQueryFallback", true);
		m_definedSettings.put("ShowTablesTableNameColIdx", true);
		m_definedSettings.put("ShowTablesIsTempTableColIdx", true);
		m_definedSettings.put("RenameJoinColumn", true);
		m_definedSettings.put("GetTablesWithQuery", true);
		m_definedSettings.put("GetSchemasWithQuery", true);
		m_definedSettings.put("GetColumnsWithQuery", true);
		m_definedSettings.put("ServerReturnsCorrectNullability", true);
		m_definedSettings.put("CteReturnsQueryResultSet", true);
		m_definedSettings.put("SetKeyValueQueryResultSet", true);
		m_definedSettings.put("ArrowNettyReflectionProperty", true);
		m_definedSettings.put("ConvertUnionToUnionAll", true);
		m_definedSettings.put("SupportsDefaultOrderBy", true);
		m_definedSettings.put("EnableDMLResult", true);
		m_definedSettings.put("SupportsNumModifiedRows", true);
		m_definedSettings.put("UnrecognizedStmtReturnsQueryResult", true);
		m_definedSettings.put("LoginTimeout", true);
	}

	/**
	 * Helper method to set the default values for the host and port properties
	 *
	 * @param in_requestMap request map received from driver during connection
	 *
	 * @param hostVariant   host key from ConnectionSettingsRequestMap
	 *
	 * @throws ErrorException Connection String Option Exception occurred while
	 *                        getting Port Setting
	 */
	protected void setNoServiceDiscovery(ConnSettingRequestMap in_requestMap, Variant hostVariant)
			throws ErrorException {
		// Sets direct-connection mode and host, then reads Port and the required HiveServerType.
		// HiveServerType values other than 1 or 2 leave the server type unchanged. When Port is
		// optional and absent, the null variant makes getInt throw, and the catch calls
		// setDefaultPort; when Port is required, the failure becomes CONN_HIVESERVERTYPE_ERR.
		m_settings.m_serviceDiscoveryMode = ServiceDiscoveryMode.NO_SERVICE_DISCOVERY;
		m_settings.m_host = hostVariant.getString();
		Variant portVariant;
		if (isPortRequired()) {
			portVariant = getRequiredSetting("Port", in_requestMap);
		} else {
			portVariant = getOptionalSetting("Port", in_requestMap);
		}
		m_definedSettings.put("Port", true);

		Variant hiveServerType = getRequiredSetting("HiveServerType", in_requestMap);
		try {
			if (1 == hiveServerType.getInt()) {
				m_settings.m_hiveServerType = HiveServerType.HiveServer1;
			} else if (2 == hiveServerType.getInt()) {
				m_settings.m_hiveServerType = HiveServerType.HiveServer2;
			}
			m_definedSettings.put("HiveServerType", true);
			// Read after the server type, so a bad HiveServerType skips this line and also ends in
			// the catch below.
			m_settings.m_port = portVariant.getInt();

		} catch (Exception e) {
			if (isPortRequired()) {
				ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.CONN_HIVESERVERTYPE_ERR.name(), e.getMessage());
				errorException.initCause(e);
				throw errorException;
			} else {
				// Even though port will not be used anywhere, try to set a
				// default port to it
				setDefaultPort();
			}
		}
	}

	private void setServersidePropertiesWithQuery(ConnSettingRequestMap in_requestMap) throws ErrorException {
		// execute each ssp with its value
		LogUtilities.logDebug(m_settings.m_sspValues.toString(), m_log);

		// The sensitive-key check runs before any SET is sent, so a match aborts without sending
		// anything.
		if (null != m_settings.m_sspValues && !m_settings.m_sspValues.isEmpty() && m_settings.m_testSensitiveDataInSsp) {
			testSensitiveDataInSsp(m_settings.m_sspValues);
		}
		for (String sspKey : m_settings.m_sspValues.keySet()) {
			// The value is inserted unquoted. For example, key ansi_mode with value true becomes
			// "SET ansi_mode=true".
			String sspStatement = "SET " + sspKey + "=" + m_settings.m_sspValues.get(sspKey);
			try {
				m_hiveClient.executeUpdate(sspStatement, null);
			} catch (ErrorException eexp) {
				// Failures are reported as warnings unless error emulation is being tested.
				if (m_settings.m_enableErrorEmulation && !m_settings.m_testConfigExclusionFromSSP.isEmpty()) {
					// Otherwise a failed SET becomes a warning and the loop continues with the
					// next key.
					throw eexp;
				}
				if (null != getWarningListener()) {
					getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
							eexp.getMessageKeyOrText(), eexp.getMessageParams()));
				}
			}
		}
	}
	
	/**
	 * The connection property wins. Only when getRequiredSetting fails is the JWTString
	 * environment variable tried, and if that is also missing the original BadAuthException is
	 * rethrown.
	 */
	private void setJWTProperties(ConnSettingRequestMap in_requestMap) throws BadAuthException {
		String jwtString = null;
		try {
			Variant jwtVariant = getRequiredSetting("JWTString", in_requestMap);
			jwtString = jwtVariant.getString();
		} catch (BadAuthException e) {
			// try env variable JWTString
			jwtString = System.getenv("JWTString");
			if (null == jwtString) {
				throw e;
			}
		}

		m_definedSettings.put("JWTString", true);
		// JWTString is registered only on this path, after a token has been found.
		m_settings.m_thriftHTTPSettings.addCustomHeader(JWT_AUTH_HEADER_KEY, JWT_AUTH_HEADER_VALUE_PREFIX + jwtString);
	}


	/**
	 * Read all AOSS specific settings
	 *
	 * @param in_requestMap External source for connection setting properties
	 * @throws ErrorException throw ErrorException when required AOSS settings are missing
	 */
	private void readAOSSSettings(ConnSettingRequestMap in_requestMap) throws ErrorException {
		// set AOSS user-password
		if (AuthMech.UIDPWD == m_settings.m_AOSS_authMech) {
			// For UIDPWD, AOSS_UID and AOSS_PWD fall back to the main UID and PWD. If the result
			// is still null or empty, the connection fails with REQUIRED_PROP_NOT_FOUND naming the
			// AOSS key.
			Variant username = getOptionalSetting(AOSS_PREFIX + "UID", in_requestMap);
			if (null != username) {
				m_settings.m_AOSS_username = username.getString();
			} else {
				m_settings.m_AOSS_username = m_settings.m_username;
			}
			if ((null == m_settings.m_AOSS_username) || (0 == m_settings.m_AOSS_username.length())) {
				throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.REQUIRED_PROP_NOT_FOUND.name(), new String[] { AOSS_PREFIX + "UID" });
			}
			Variant password = getOptionalSetting(AOSS_PREFIX + "PWD", in_requestMap);
			if (null != password) {
				m_settings.m_AOSS_password = password.getString();
			} else {
				m_settings.m_AOSS_password = m_settings.m_password;
			}
			if ((null == m_settings.m_AOSS_password) || (0 == m_settings.m_AOSS_password.length())) {
				throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
						HiveJDBCMessageKey.REQUIRED_PROP_NOT_FOUND.name(), new String[] { AOSS_PREFIX + "PWD" });
			}
		}
		// Set up AOSS SSL setting
		m_settings.m_AOSS_SSLSettings = new SSLSettings();
		// Reads the AOSS_ SSL keys, passing the server SSL settings where the main SSL read passes
		// null, and with SSL forcing off.
		DSConnectionUtils.readSSLSettings(in_requestMap, m_settings.m_serverSSLSettings, m_settings.m_AOSS_SSLSettings,
				false, AOSS_PREFIX, this.getWarningListener());

	}

	/**
	 * Set OAuth specific properties
	 *
	 * @param connSettingRequestMap Connection setting request map passed from connection
	 *
	 * @throws ErrorException
	 */
	private void setOAuthProperties(ConnSettingRequestMap connSettingRequestMap) throws ErrorException {
		// Marks the HTTP settings as OAuth and reuses any OAuthSettings created by
		// rectifyAuthMech. UseServerSSLConfigsForOAuthEndPoint=1 passes the server SSL settings to
		// readOAuthProperties; otherwise null is passed.
		m_settings.m_thriftHTTPSettings.m_isOAuth = true;

		// Construct OAuthSettings instance
		if (null == m_settings.m_oAuthSettings) {
			m_settings.m_oAuthSettings = new OAuthSettings();
		}

		m_settings.m_oAuthSettings.m_tokenEndpointSSLSettings = new SSLSettings();
		boolean useServerSSLConfigs = false;
		m_definedSettings.put("UseServerSSLConfigsForOAuthEndPoint", true);
		useServerSSLConfigs = readOptionalBooleanSetting(connSettingRequestMap, "UseServerSSLConfigsForOAuthEndPoint",
				useServerSSLConfigs, HiveJDBCMessageKey.CONN_CONF_ERROR);

		// Either reuse the server SSL settings for the OAuth endpoint, or read the
		// OAuth specific ones.
		if (useServerSSLConfigs)
		{
			/* Set SSL settings for OAuth use */
			DSConnectionUtils.readOAuthProperties(connSettingRequestMap, m_settings.m_oAuthSettings,
					m_settings.m_serverSSLSettings, this.getWarningListener());
		}
		else
		{
			DSConnectionUtils.readOAuthProperties(connSettingRequestMap, m_settings.m_oAuthSettings,
					null, this.getWarningListener());
		}

		// If the user didn't set the Auth Flow, use the platform default
		if(null == m_settings.m_oAuthSettings.m_authFlow) {
			// The platform default flow applies only when none was set. For TOKEN_PASSTHROUGH with
			// a token, the client-info value is "****" unless MaskAccessTokenClientInfoValue=0,
			// which defaults to masking.
			m_settings.m_oAuthSettings.m_authFlow = m_settings.m_platformVersionUtils.getDefaultOAuthFlow();
		}

		// set the access token clientInfo based on the masking flag - m_maskClientInfoAccessToken
		if(OAuthFlow.TOKEN_PASSTHROUGH == m_settings.m_oAuthSettings.m_authFlow &&  null != m_settings.m_oAuthSettings.m_accessToken) {
			// default the m_maskClientInfoAccessToken to true
            m_settings.m_oAuthSettings.m_maskClientInfoAccessToken = readOptionalBooleanSetting(connSettingRequestMap, "MaskAccessTokenClientInfoValue",
                    true, HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR);
            //Set the access token as clientInfo property
            setClientInfoProperty(new ClientInfoData ("Auth_AccessToken", Integer.MAX_VALUE,
                    m_settings.m_oAuthSettings.m_maskClientInfoAccessToken ? MASKED_FIELD_VAL : m_settings.m_oAuthSettings.m_accessToken,
                    "OAuth access token"));
		}

		// Registered on every path so these OAuth keys are never collected as server-side
		// properties.
		m_definedSettings.put("Auth_Flow", true);
		m_definedSettings.put("Auth_Client_ID", true);
		m_definedSettings.put("Auth_Client_Secret", true);
		m_definedSettings.put("Auth_Scope", true);
		m_definedSettings.put("AuthorizationUrl", true);
		m_definedSettings.put("Auth_AccessToken", true);
		m_definedSettings.put("MaskAccessTokenClientInfoValue", true);
		addSslPropertiesToDefinedSettings("OAuth_");
	}

	/**
	 * Add ssl properties with the given prefix in the connection string to defined list
	 *
	 * @param prefix Prefix for the ssl property
	 */
	private void addSslPropertiesToDefinedSettings(String prefix)
	{
		// The prefix is "" for the server SSL keys and "OAuth_" for the OAuth endpoint keys.
		// Duplicate puts only overwrite the same entry.
		m_definedSettings.put(prefix + "AllowAllHostNames", true);
		m_definedSettings.put(prefix + "ssl", true);
		m_definedSettings.put(prefix + "CAIssuedCertNamesMismatch", true);
		m_definedSettings.put(prefix + "SSLKeyStore", true);
		m_definedSettings.put(prefix + "SSLKeyStorePwd", true);
		m_definedSettings.put(prefix + "SSLTrustStore", true);
		m_definedSettings.put(prefix + "SSLTrustStorePwd", true);
		m_definedSettings.put(prefix + "AllowSelfSignedCerts", true);
		m_definedSettings.put(prefix + "CAIssuedCertNamesMismatch", true);
		m_definedSettings.put(prefix + "SubjectAlternativeNamesHostNames", true);
		m_definedSettings.put(prefix + "SSLTrustStoreType", true);
		m_definedSettings.put(prefix + "SSLTrustStoreProvider", true);
		m_definedSettings.put(prefix + "SSLKeyStoreType", true);
		m_definedSettings.put(prefix + "SSLKeyStoreProvider", true);
	}

	private void initializeSSPMap(ConnSettingRequestMap in_requestMap) {

		// Collects every request key that is not registered, not named in NonSSPs, not under a
		// non-SSP prefix and not one of the four logging or locale keys. The map is
		// case-insensitive, so keys differing only in case collapse into one entry and the last
		// one read wins.
		m_settings.m_sspValues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		Iterator<String> keys = in_requestMap.getKeysIterator();
		while (keys.hasNext()) {
			String key = keys.next();
			if (!m_definedSettings.containsKey(key) &&
				!(m_settings.m_nonSSPs.contains(key)) &&
				!keyStartsWithNonSSPPrefix(key) &&
				!key.equals("DriverLocale") &&
				!key.equals("LogLevel") &&
				!key.equals("LogPath") &&
				!key.equals("LogNamespace")) {
				m_settings.m_sspValues.put(key, in_requestMap.getProperty(key).getString());
			}
		}
	}

	private boolean keyStartsWithNonSSPPrefix(String key) {
		// Case-sensitive prefix test. With an empty prefix list nothing matches.
		for (String prefix : m_settings.m_nonSSPPrefixes) {
			if (key.startsWith(prefix)) {
				return true; // If a key starts with any of the configured prefixes, return true.
			}
		}
		return false; // If no prefixes match, return false.
	}

	private void testSensitiveDataInSsp(Map<String, String> sspValues) throws ErrorException {
		// Entries are trimmed and blanks skipped. Lookups are case-insensitive because m_sspValues
		// is a case-insensitive TreeMap, so "uid" in the connection string matches "UID".
		List<String> sensitiveKey = Arrays.asList(m_settings.m_sensitiveKeysInSsp.split(","));

		StringBuffer sspKeyPresent = new StringBuffer();
		// Collect every sensitive key that is present in the SSP values
		for (String spsKey : sensitiveKey) {
			spsKey = spsKey.trim();
			if (!spsKey.isEmpty()) {
				if (sspValues.containsKey(spsKey)) {
					sspKeyPresent.append(spsKey).append(",");
				}
			}
		}

		// The trailing comma is removed before the error is raised; for example "UID,PWD," is
		// reported as "UID,PWD".
		if (sspKeyPresent.length() > 0) {
			throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
					HiveJDBCMessageKey.SENSITIVE_DATA_IN_SSP_ERROR.name(), sspKeyPresent.deleteCharAt(sspKeyPresent.length() - 1).toString());
		}
	}

	private void parseStagingAllowedLocalPaths(String in_stagingAllowedLocalPaths) {
		// Null or empty input adds nothing. Otherwise each trimmed entry is appended, including
		// empty ones from input such as "a,,b".
		if (null == in_stagingAllowedLocalPaths || in_stagingAllowedLocalPaths.isEmpty()) {
			return;
		}
		String[] stagingAllowedLocalPaths = in_stagingAllowedLocalPaths.split(",");
		for (String path : stagingAllowedLocalPaths) {
			String adjustedPath = path.trim();
			m_settings.m_stagingAllowedLocalPaths.add(adjustedPath);

		}

	}

	private List<String> parseAllowedHttpCodes(String in_httpCodes) {
		// Returns a new list on every call, empty for null or empty input. Codes are trimmed
		// strings and are not checked to be numeric.
		List<String> httpCodeForRetry = new ArrayList<>();
		if (null == in_httpCodes || in_httpCodes.isEmpty()) {
			return httpCodeForRetry;
		}
		String[] httpCodes = in_httpCodes.split(",");
		for (String code : httpCodes) {
			String adjustedCode = code.trim();
			httpCodeForRetry.add(adjustedCode);
		}

		return httpCodeForRetry;
	}

}
