/*
 * Declares the capability queries that common driver code asks of a version-specific
 * implementation: which Thrift protocol levels, data types, metadata APIs, SQL functions and
 * authentication mechanisms a server version or a connection's settings support. Most methods take
 * an IServerVersion, obtained through parseServerVersion from the server's version string, while
 * others take HiveJDBCSettings or nothing. AbstractServerVersionUtils supplies defaults for part
 * of the interface, and concrete classes supply the rest.
 */
package com.nortevik.client.hivecommon;

import com.nortevik.client.jdbc.common.OAuthFlow;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TProtocolVersion;
import com.nortevik.client.support.ILogger;

/**
 * Interface implemented in order to abstract version specific methods and constants in the common code.
 */
public interface IServerVersionUtils {
    /**
     * Return the highest client protocol version that is supported by this driver.
     */
    TProtocolVersion getHighestClientProtocol();


    /**
     * Return the version-specific prefix for the name of this driver. If a driver
     * has no version-specific prefix, then return null.
     */
    String getDriverNamePrefix();

    /**
     * The abstract base answers true for any protocol ordered at or below
     * getHighestClientProtocol, which it sets to V6, so V6 and every earlier protocol pass there.
     */
    boolean isSupportedProtocol(TProtocolVersion protocolVersion);

    /**
     * Type-support checks keyed on server version. The CHAR and VARCHAR questions are instead
     * asked of the connection settings further down.
     */
    boolean supportsDecimalPrecisionAndScale(IServerVersion serverVersion);

    boolean supportsTypeDate(IServerVersion thisVersion);

    boolean supportsTypeTimestamp(IServerVersion thisVersion);

    boolean supportsTypeDecimal(IServerVersion thisVersion);

    boolean supportsTypeBinary(IServerVersion thisVersion);

    boolean supportSTypeReal(IServerVersion thisVersion);


    /**
     * Whether the driver reports the CHAR type.
     */
    boolean reportsTypeChar(HiveJDBCSettings connSettings);

    /**
     * Whether the driver reports the VARCHAR type.
     */
    boolean reportsTypeVarchar(HiveJDBCSettings connSettings);

    boolean supportsVarcharLength(IServerVersion thisVersion);

    boolean supportsCharLength(IServerVersion thisVersion);

    /**
     * Unlike the length checks just above, these two take connection settings rather than a server
     * version.
     */
    boolean supportsTypeChar(HiveJDBCSettings connSettings);

    boolean supportsTypeVarchar(HiveJDBCSettings connSettings);

    boolean supportsNestedDataTypes(IServerVersion serverVersion);

    boolean supportsUnionDataTypes(IServerVersion serverVersion);

    /**
     * Returns a position within a metadata result rather than a flag, chosen for the given server
     * version.
     */
    int getTableNameColIndex(IServerVersion thisVersion);

    boolean supportsDMLstatement(IServerVersion thisVersion);

    boolean supportsComplexTypesInResults();

    boolean hqlSupportsDefaultOuterJoin(IServerVersion thisVersion);

    boolean hqlSupportsDefaultOrderBy(IServerVersion thisVersion);

    int getIsTemporaryColIndex(IServerVersion thisVersion);

    /**
     * Unlike its neighbours, this returns a String and takes a table name alongside the version.
     */
    String supportsBackTickedAliases(IServerVersion thisVersion, String tableName);

    boolean isDisableLimitZeroForSimpleQuery();

    boolean supportsGetColumnsAPINullability(IServerVersion thisVersion);

    boolean hasIssueWithNullTypeData(IServerVersion thisVersion);

    boolean hasIssueWithNullTypeMetadata(IServerVersion thisVersion);

    boolean supportsGetTablesAPI(IServerVersion thisVersion);

    boolean supportsGetSchemasAPI(IServerVersion thisVersion);

    boolean supportsGetTablesAPIComments(IServerVersion thisVersion);

    boolean supportsQueryCommentHints(IServerVersion thisVersion);

    boolean supportsAliasingInScalarFun(IServerVersion thisVersion);

    boolean supportPushdownCatalogFilter(IServerVersion thisVersion);

    /**
     * Protocol-level checks against the server version. On the client side, the base caps the
     * highest client protocol at V6.
     */
    boolean supportsV8Protocol(IServerVersion thisVersion);

    boolean supportsV6Protocol(IServerVersion thisVersion);

    boolean supportsV3Protocol(IServerVersion thisVersion);

    boolean supportI16BufferForSmallInt(IServerVersion thisVersion);

    boolean supportsAsynchronousOperations(IServerVersion thisVersion);

    boolean supportsGetPrimaryForeignKeyAPI(HiveJDBCSettings connSettings);

    IServerVersion getHighestServerVersion();

    boolean supportsGetColumnsAPI(IServerVersion thisVersion);

    boolean supportsDescribeTable(IServerVersion thisVersion);

    boolean needsInsertOptimization(IServerVersion thisVersion);

    boolean needsColumnTypeCastForInsert(IServerVersion thisVersion);

    boolean preservesAliasCase(HiveJDBCSettings connSettings);

    boolean supportsTimeOnlyTimestamp(IServerVersion serverVersion);

    boolean supportsDateOnlyTimestamp(IServerVersion serverVersion);

    boolean supportsNewLineCharacter(IServerVersion serverVersion);

    /**
     * AbstractServerVersionUtils answers false for all five of these function checks, so a
     * subclass has to override one to enable it.
     */
    boolean supportsLeftFunction(IServerVersion version);
    boolean supportsRightFunction(IServerVersion version);

    boolean supportsMonthNameFunction(IServerVersion version);
    boolean supportsQuarterFunction(IServerVersion version);
    boolean supportsWeekFunction(IServerVersion version);

    /**
     * The base implements this by calling the two-argument overload with a null logger, so that
     * overload has to accept a null log.
     */
    IServerVersion parseServerVersion( String dbVersion);

    /**
     * In the base, greaterThanOrEqualTo reads name() of the parsed version. "AUTO" gives 0.0.0;
     * any other name is split on "_", and tokens 1 to 3 become major, minor and patch. For
     * example, X_2_3_1 gives 2.3.1, which compares as greater than or equal to X_2_3 (2.3.0).
     */
    IServerVersion parseServerVersion(String serverVersion, ILogger log);

    boolean shouldMapUnknownTypeToVarchar(HiveJDBCSettings connSettings);

    /* Return true if the server version has been set */
    boolean isServerVersionSet(IServerVersion thisVersion);

    OAuthFlow getDefaultOAuthFlow();
    boolean supportsAuthMech(AuthMech authMech);
    boolean sendUidViaOpenSessionReq(AuthMech authTech);
    boolean supportsHttp(AuthMech authTech);
    /**
     * Chooses the mechanism per connection from its settings, unlike the per-mechanism checks just
     * above.
     */
    AuthMech resolveDefaultAuthMech(HiveJDBCSettings connSettings);
    /**
     * The base answers false for this and for supportsDMLResults and supportsQualifiedTypeNames.
     */
    boolean supportsUnsetClientProtocol();
    boolean supportsDMLResults();
    boolean supportsQualifiedTypeNames(IServerVersion thisVersion);

    /**
     * The base answers false for each of these settings-based checks, so only overriding
     * subclasses enable async metadata, native parameterized queries, or the Variant, Void and
     * TimeStamp_NTZ types.
     */
    boolean supportsAsyncModeForMetadataOperation(HiveJDBCSettings connSettings);

    boolean supportsNativeModeParameterizedQuery(HiveJDBCSettings connSettings);

    boolean supportsTypeVariant(HiveJDBCSettings connSettings);

    boolean supportsTypeVoid(HiveJDBCSettings connSettings);

    boolean supportsTypeTimeStamp_NTZ(HiveJDBCSettings connSettings);
}
