/*
 * Carries one connection's settings as public mutable fields, grouped by area, with no methods or
 * checks, so each value's range and its agreement with other fields rest on the code that writes
 * and reads them. Defaults are either literals or values read from static BrandingPreferences
 * fields when the object is built. m_downloadableResultSettings, the HTTP retry-type set and the
 * two OAuth lists are created per instance. The other collections and nested settings objects
 * start null.
 */
package com.nortevik.client.hivecommon;

import com.nortevik.client.hivecommon.api.SSOSettings;
import com.nortevik.client.hivecommon.api.TEHTTPSettings;
import com.nortevik.client.hivecommon.api.ZookeeperSettings;
import com.nortevik.client.jdbc.common.CommonTestProperty;
import com.nortevik.client.jdbc.common.CustomNetworkHooksSettings;
import com.nortevik.client.jdbc.common.OAuthSettings;
import com.nortevik.client.jdbc.common.ProxySettings;
import com.nortevik.client.jdbc.common.SSLSettings;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TProtocolVersion;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ietf.jgss.GSSCredential;

/**
 * The settings of one connection, read from the connection properties. The connection writes most of them
 * while it is established; the initial values here are the defaults of those it reads before writing.
 */
public class HiveJDBCSettings {

    // Host, transport, timeouts
    public String m_host;
    /**
     * Read from the static BrandingPreferences field when this object is constructed, so changing
     * that field affects only settings objects created afterwards.
     */
    public int m_port = BrandingPreferences.defaultPort;
    public String m_httpPath;
    public TransportMode m_transportMode = BrandingPreferences.defaultTransportMode;
    /**
     * Discovery is off by default, and m_zookeeperSettings starts null.
     */
    public ServiceDiscoveryMode m_serviceDiscoveryMode = ServiceDiscoveryMode.NO_SERVICE_DISCOVERY;
    public HiveServerType m_hiveServerType;
    public String m_connDBType;
    public boolean m_useResolvedHostname;
    /** Socket timeout in milliseconds, 0 for none. */
    public int m_timeout;
    public boolean m_socketTimeoutAfterConnected = true;
    public boolean m_fastConnect;
    public boolean m_isConnAlive;
    /** Seconds an idle pooled HTTP connection is kept. */
    public int m_idleHttpConnectionExpiry = 60;
    public boolean m_enableIdleHttpConnectionExpiry = true;
    public TEHTTPSettings m_thriftHTTPSettings;
    public ProxySettings m_proxySettings;
    public CustomNetworkHooksSettings m_customNetworkHooksSettings;
    public ZookeeperSettings m_zookeeperSettings;
    /** The HTTP retries this driver offers; set by the connection's setSupportedHttpRetryType(). */
    public Set<HttpRetrySettings.RetryType> m_supportedHttpRetryType = EnumSet.noneOf(HttpRetrySettings.RetryType.class);

    // Authentication, credentials, SSL
    public AuthMech m_authMech = BrandingPreferences.defaultAuthMech;
    public String m_username;
    public String m_password;
    public String m_delegationUID;
    public String m_platformDelegationUIDPropertyKey = "hive.server2.proxy.user";
    public String m_delegationToken;
    public GSSCredential m_userGSSCredential;
    public String m_krbHostFQDN;
    public String m_krbRealm;
    public String m_krbServiceName;
    /**
     * Starts at AUTO_DETECT; the Kerberos host name, realm and service name above all start null.
     */
    public KrbAuthType m_krbAuthType = KrbAuthType.AUTO_DETECT;
    public boolean m_forceSSL;
    public SSLSettings m_serverSSLSettings;
    public AuthMech m_AOSS_authMech;
    public String m_AOSS_username;
    public String m_AOSS_password;
    public SSLSettings m_AOSS_SSLSettings;
    public OAuthSettings m_oAuthSettings;
    public boolean m_enableTokenCache = true;
    public String m_tokenCachePassphrase;
    public SSOSettings m_ssoSettings;
    /**
     * Starts null, unlike the two OAuth lists below that start empty, so readers must check for
     * null before iterating.
     */
    public List<String> m_oAuthRetriableHttpCode;
    /** Seconds the OAuth token requests are retried. */
    public int m_oAuthHTTPRetryTimeout = 900;
    /**
     * The OAuth retry timeout above, 900 seconds, is 15 minutes; this error-testing flag starts
     * false.
     */
    public boolean m_enableOAuthHTTPErrorTesting;
    /**
     * Both test strings start as empty text, not null.
     */
    public String m_expiredCachedAccessTokenTest = "";
    public String m_expiredCachedRefreshTokenTest = "";
    public boolean m_enableTestOverrideAuthorizationUrl;
    /** Ports the OAuth browser flow listens on for the redirect, tried in order (OAuth2RedirectUrlPort). */
    public List<Integer> m_oAuthRedirectPorts = new ArrayList<Integer>();
    /** Addresses or address ranges (a-b) accepted for OAuth endpoints (OAuthEnabledIPAddressRanges). */
    public List<String> m_oAuthEnabledIPAddressRanges = new ArrayList<String>();

    // Server and protocol version
    public IServerVersionUtils m_platformVersionUtils;
    public TProtocolVersion m_protocolVersion = TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V1;
    public IServerVersion m_serverVersion;
    public String m_strServerVersion;
    public boolean m_serverVersionSetByUser;
    public boolean m_isPassMaxProtocolVerInOpenSessionReq = true;
    /** Protocol version to report instead of the server's, -1 for none (testing). */
    public int m_emulateServerProtocolVersion = -1;
    /**
     * Starts as empty text rather than null, so string checks on it need no null guard until
     * something assigns null.
     */
    public String m_dbmsName = "";
    public boolean m_isSparkLivyServer;
    public boolean m_isServerSupportsNamespace;
    /**
     * Boxed, so null is a third state distinct from false; unboxing it while null throws
     * NullPointerException.
     */
    public Boolean m_reportCharAndVarcharSupportForSpark;

    // Catalog and schema
    public String m_catalog;
    public boolean m_catalogSetByUser;
    public String m_platformCatalog;
    public String m_Schema;
    /**
     * Defaults to the name global_temp and is kept apart from m_catalog, which starts null.
     */
    public String m_globalTempCatalog = "global_temp";
    public boolean m_switchCataANDSchema = BrandingPreferences.defaultCatalogSchemaSwitch;
    public boolean m_stripCatalogName;
    public boolean m_pushdownCatalogFunctionFilters;
    /**
     * The requested flag starts true while m_enableMultiCatalog starts false; they are separate
     * fields, so setting one does not change the other.
     */
    public boolean m_requestEnableMultiCatalog = true;
    public boolean m_enableMultiCatalog;
    public boolean m_executeSetQueryOnSetCatalogCall;
    /**
     * Defaults to true, whereas the matching catalog flag above defaults to false.
     */
    public boolean m_executeSetQueryOnSetSchemaCall = true;
    public boolean m_acceptEmptyStringAsCatalog;
    public boolean m_convertSyntheticCatalogToNullForCatalogFunc;
    public boolean m_trackCatalogFromQueries;
    public boolean m_convertSyntheticCatalogToCurrCatalogForQuery;
    public boolean m_forceCurrentCatalogOnlyForCatalogFunc;
    public boolean m_getTablesWithQuery;
    public boolean m_getSchemasWithQuery;
    public boolean m_getColumnsWithQuery;
    public int m_tableNameColIndex;
    /**
     * The defaults differ: the table-name column index starts at 0 and this one at 1.
     */
    public int m_isTemporaryColIndex = 1;
    public boolean m_mapEmptyTableTypeToTable;
    public String m_databricksCatalogSSP;
    public boolean m_enableCatalogRemovalForTest;
    public boolean m_useLegacyCatalogRemovalLogic;

    // Query execution, fetching, PK/FK, heartbeat
    public boolean m_useNativeQuery;
    /** The UseNativeQuery value sent with the session request. */
    public int m_useNativeQueryVal = BrandingPreferences.defaultUseNativeQuery;
    public boolean m_enableNativeParameterizedQuery = BrandingPreferences.defaultEnableNativeParameterizedQuery;
    public int m_rowsFetchedPerBlock = 10000;
    public boolean m_setFetchSizeTakesPrecedence = true;
    public boolean m_enableSetFetchSizeTesting;
    public int m_expectedFetchSize;
    /** Milliseconds between status polls of an asynchronous operation. */
    public int m_asyncExecPollInterval = BrandingPreferences.defaultAsyncExecPollInterval;
    public long m_fetchEndWaitTime;
    /** How many query ids a statement keeps. */
    public int m_queryIDLimit = 10;
    public boolean m_hiveAsyncQueryTest;
    /** Characters of a query shown in errors and logs, -1 for all. */
    public int m_errMsgAndLogQueryRedactIndex = -1;
    public boolean m_optimizedInsert;
    public boolean m_supportTimeOnlyTimestamp;
    /**
     * Starts null, like the SSP lists below and unlike the OAuth lists above.
     */
    public List<String> m_nonRowcountQueryPrefixes;
    public boolean m_disableTranslatedToOriginalQueryFallback;
    public boolean m_renameJoinColumn;
    public boolean m_convertUnionToUnionAll;
    public boolean m_supportsDefaultOrderBy;
    public boolean m_supportsDMLResults;
    /**
     * Defaults to true, as do the flags for unrecognized statements and CTE query results below.
     */
    public boolean m_supportsNumRowsModified = true;
    public boolean m_unrecognizedStmtReturnsQueryResult = true;
    public boolean m_cteQueryResultSet = true;
    public boolean m_setKeyValueQueryResultSet;
    public boolean m_dataConversionInFetchThread;
    /** Null: decided by the protocol version. */
    public Boolean m_isServerReturnsCorrectHasMoreRows;
    /**
     * Boxed like the field above, so null means not set and must be checked before unboxing.
     */
    public Boolean m_isServerReturnsCorrectNullability;
    public boolean m_useSqlStateFromServer = true;
    public boolean m_addApiCallToTTransportExceptionMessage = true;
    public boolean m_enableDirectResults = true;
    public boolean m_enableAsyncModeForMetadataOperation = true;
    /**
     * PK/FK support is on by default, while m_AsyncExecPKFk starts false.
     */
    public boolean m_enablePKFK = true;
    public boolean m_AsyncExecPKFk;
    public boolean m_pkfkApiNotSupportedTest;
    public boolean m_enableTestGetOperationStatusOnRunAsyncPkFk;
    public boolean m_enableTestSetAsyncPkFk;
    public boolean m_enableTestGetDirectResultsPkFk;
    public boolean m_enableThrowUnsupportedRestrictionexceptionPkFk;
    public boolean m_reportGetFunctionsApiCallSupport;
    /**
     * On by default; the interval below, 30000 ms, is 30 seconds.
     */
    public boolean m_isEnableHeartBeat = true;
    /** Milliseconds between heartbeats of open operations. */
    public int m_heartBeatInterval = 30000;
    public boolean m_enableTestGetOperationHandleCountHeartBeatThread;

    // Column and type presentation
    public short m_stringColumnSize = 255;
    public int m_binaryColumnSize = 32767;
    public short m_decimalColumnScale = 10;
    /**
     * Starts at SERVER_DETERMINED, so column-name case is left to the server unless changed.
     */
    public HiveJDBCCasePreservingAlias m_columnNameAliaseCase = HiveJDBCCasePreservingAlias.SERVER_DETERMINED;
    public boolean m_upperCaseResultSetColName;
    public boolean m_automaticColumnRename;
    public boolean m_useCustomCoercionMap;
    public boolean m_preparedStmtGetMetadataLimitZero = BrandingPreferences.defaultPreparedMetaLimitZero;
    public boolean m_enableIsQualifierTypeReturnedTesting;
    public boolean m_useUTF8ForDecoding = true;
    public boolean m_useCustomTimestampConverter;
    /**
     * Defaults to true, while m_enableArrow above defaults to false.
     */
    public boolean m_arrowTimestampAsString = true;

    // Arrow and downloadable results
    public boolean m_enableArrow;
    public long m_arrowMaxBytesPerFetch;
    /**
     * Created per settings object, so connections do not share it by default; it starts with
     * downloads enabled and m_maxBytesPerFile at -1, meaning not set.
     */
    public DownloadableResultSettings m_downloadableResultSettings = new DownloadableResultSettings();
    public boolean m_isEnableQueryResultLZ4Compression = true;
    public boolean m_enableCloudFetchUrlLogging;
    public boolean m_enableCloudFetchErrorTesting;
    public boolean m_enableAdditionalHttpHeadersForCloudFetch;

    // Server-side properties
    public Map<String, String> m_sspValues;
    public List<String> m_nonSSPs;
    public List<String> m_nonSSPPrefixes;
    public boolean m_applySSPWithQueries;
    public boolean m_bypassChecksForSSPWithQueries = BrandingPreferences.bypassCheckForApplySSPWithQueries;
    public boolean m_testSensitiveDataInSsp;
    /**
     * A single comma-separated string of four key names with no spaces; it is kept as text, so
     * each reader must split it itself.
     */
    public String m_sensitiveKeysInSsp = "UID,Username,PWD,Password";
    /**
     * Empty text by default rather than null.
     */
    public String m_testConfigExclusionFromSSP = "";

    // UC ingestion (staging)
    public List<String> m_stagingAllowedLocalPaths;
    public List<String> m_ucIngestionRetriableHttpCode;
    /** Seconds the staging requests are retried. */
    public int m_ucIngestionRetryTimeout = 900;
    public boolean m_enableUCIngestionHTTPErrorTesting;

    // Logging and testing
    public boolean m_suppressWarningsAsDebugLog = BrandingPreferences.isSuppressWarningAsDebugLog;
    public boolean m_enableErrorEmulation;
    /**
     * Starts null; nothing here creates it.
     */
    public CommonTestProperty m_commonTestProperty;
}
