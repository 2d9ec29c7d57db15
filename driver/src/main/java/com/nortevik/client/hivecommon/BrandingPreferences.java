/*
 * Holds compile-time defaults for the driver's identity and connection behaviour: version parts,
 * build number, names, port, transport, authentication, log file name prefixes and feature
 * switches. Every member is a public static final field read directly by other code, and the class
 * holds no instance state.
 */
package com.nortevik.client.hivecommon;

/**
 * Collection of settings and preferences that depend on the branding of the driver.
 */

public final class BrandingPreferences {

    /**
     * A boxed Boolean, unlike the primitive flags below; it is initialized to false, so unboxing
     * it cannot throw.
     */
    public static final Boolean defaultCatalogSchemaSwitch = false;

    /**
     * Major, minor and hot-fix parts together give 2.7.3. Primitive and String constants like
     * these are inlined by javac into the classes that read them, so a change takes effect only
     * after those classes are recompiled too.
     */
    public static final int defaultDriverMajorVersion = 2 ;

    public static final int defaultDriverMinorVersion = 7 ;

    public static final int defaultDriverHotFixVersion = 3;

    // This is the default build number to be reported
    public static final String defaultDriverBuildNumber = "1010";

    // This is the default driver name
    public static final String defaultDriverName = "DatabricksJDBC";

    public static final boolean defaultPreparedMetaLimitZero = false ;

    public static final String defaultVendorName = "Databricks" ;

    public static final boolean defaultThriftSessionTagging = true ;

    public static final boolean bypassCheckForApplySSPWithQueries = false ;

    public static final AuthMech defaultAuthMech = AuthMech.UIDPWD ;

    public static final int defaultAsyncExecPollInterval = 1 ;

    public static final boolean disableCatalogCallsUsingQueries = true ;

    public static final String defaultConnectionLogFileName = "DatabricksJDBC_connection_";

    public static final String defaultDriverLogName = "DatabricksJDBC_driver";

    /**
     * Holds null, which is not a constant expression, so unlike the others it is read at runtime
     * rather than inlined, and any reader has to handle null.
     */
    public static final String defaultNonRowcountQueryPrefixes = null ;

    /**
     * 443 is the standard HTTPS port, in line with SSL being enabled by default and HTTP as the
     * default transport.
     */
    public static final int defaultPort = 443 ;

    public static final boolean defaultSSLEnabled = true ;

    public static final String defaultSubprotocolName = "databricks";

    public static final TransportMode defaultTransportMode = TransportMode.HTTP ;

    public static final String defaultUID = "token";

    public static final int defaultUseNativeQuery = 2;

    public static final String driverComponentName = "JDBCDriver";

    public static final boolean isPortRequired = false ;

    public static final boolean isSuppressWarningAsDebugLog = false;

    public static final boolean enableMapRSasl = false;

    public static final boolean defaultAllowBasicAuthentication = false;

    public static final String defaultOAuth2ClientID = "databricks-sql-jdbc";

    public static final boolean defaultEnableNativeParameterizedQuery = true;

}
