/*
 * Answers version- and protocol-dependent capability questions for a Spark server: which data
 * types, metadata calls, protocol levels and auth mechanisms the driver may rely on.
 * parseServerVersion turns the reported product version string into a SparkJDBCServerVersion
 * constant. Most checks then compare that constant against a threshold through the inherited
 * greaterThanOrEqualTo. A second group reads the negotiated m_protocolVersion from
 * HiveJDBCSettings and compares its numeric value with SPARK_CLI_SERVICE_PROTOCOL levels. Many
 * answers are fixed regardless of version. Several methods cast their IServerVersion to
 * SparkJDBCServerVersion, so callers must pass this enum's constants or get ClassCastException.
 */
package com.nortevik.client.spark.core;

import com.nortevik.client.hivecommon.AbstractServerVersionUtils;
import com.nortevik.client.hivecommon.AuthMech;
import com.nortevik.client.hivecommon.HiveJDBCCasePreservingAlias;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.IServerVersion;
import com.nortevik.client.hivecommon.TransportMode;
import com.nortevik.client.hivecommon.core.CoreUtils;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc.common.OAuthFlow;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TProtocolVersion;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;

import java.util.Arrays;
import java.util.List;

public class SparkJDBCServerVersionUtils extends AbstractServerVersionUtils{

    @Override
    public boolean isServerVersionSet(IServerVersion serverVersion)
    {
        boolean value;

        // Only AUTO counts as unset, and every concrete version counts as set. A null argument
        // throws NullPointerException at this switch.
        switch((SparkJDBCServerVersion)serverVersion)
        {
            case AUTO:
                value = false;
                break;

            default:
                value = true;
        }

        return value;
    }

    @Override
    public OAuthFlow getDefaultOAuthFlow(){
        // This is the flow that SparkHS2OAuthClientWrapper turns into a
        // TokenPassThroughOAuthProvider.
        return OAuthFlow.TOKEN_PASSTHROUGH;
    }

    @Override
    public TProtocolVersion getHighestClientProtocol()
    {
        return TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V8; 
    }

    @Override    
    public IServerVersion getHighestServerVersion()
    {
        // Relies on declaration order: the last enum constant is treated as the highest version,
        // so parse fallbacks and fallbacks for versions above 3.5 resolve to whatever constant is
        // declared last.
        SparkJDBCServerVersion [] values = SparkJDBCServerVersion.values();
        return values[values.length - 1];
    }

    @Override
    public int getIsTemporaryColIndex(IServerVersion serverVersion) 
    {
        int value;

        // Both metadata column indexes shift up by one from S_2_1 onward: isTemporary goes from 1
        // to 2 here, and the table name goes from 0 to 1 in getTableNameColIndex.
        if(greaterThanOrEqualTo(serverVersion, SparkJDBCServerVersion.S_2_1))
        {
            value = 2;
        }
        else
        {
            value = 1;
        }

        return value;
    }

    @Override
    public int getTableNameColIndex(IServerVersion serverVersion) 
    {
        int value;

        if(greaterThanOrEqualTo(serverVersion, SparkJDBCServerVersion.S_2_1))
        {
            value = 1;
        }
        else 
        {
            value = 0;
        }

        return value;
    }

    /**
     * Any negotiated protocol whose numeric value is at or above SPARK_CLI_SERVICE_PROTOCOL_V1
     * counts. A null m_protocolVersion yields false here, while the protocol checks near the end
     * of the class dereference it directly and so need it set.
     */
    public boolean isDatabricksServer(HiveJDBCSettings settings) {
      return settings.m_protocolVersion != null
          && settings.m_protocolVersion.getValue() >= TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V1.getValue();
    }

    @Override
    public boolean isSupportedProtocol(TProtocolVersion protocolVersion) {
        // Enum compareTo uses declaration order, not getValue, so any constant declared at or
        // after V1 passes. Earlier constants fall back to the base rule.
        return protocolVersion.compareTo(TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V1) >= 0 || super.isSupportedProtocol(protocolVersion);
    }

    @Override
    public IServerVersion parseServerVersion(String productVersion, ILogger logger)
    {
        SparkJDBCServerVersion serverVersion;

        try
        {
          // AUTO is returned before numeric parsing; otherwise parseInt("AUTO") would throw and
          // the catch would pick the highest version. A null productVersion fails this equals test
          // and then throws in split, which the catch also turns into the highest version.
          if(SparkJDBCServerVersion.AUTO.name().equals(productVersion)){
            return SparkJDBCServerVersion.AUTO;
          }

            // Determine the server version based on the version string.
            String [] versionTokens = productVersion.split("\\.");

            // split drops trailing empty strings, so this is false only for a string of nothing
            // but dots, such as "..", which gets S_0_9. An empty string splits to one empty token,
            // and parseInt then throws.
            if(versionTokens.length >= 1)
            {
                int majorVersion = Integer.parseInt(versionTokens[0]);
                // Missing parts default to 0, so "2" is read as 2.0 and maps to S_2_0, and "1.5"
                // is read as 1.5.0 and maps to S_1_5.
                int minorVersion = 0;   // Set the default minor version to 0.
                int patchNum = 0; // Set the default patch number to 0.

                if(versionTokens.length >= 2)
                {
                    minorVersion = Integer.parseInt(versionTokens[1]);
                }

                if (versionTokens.length >= 3)
                {
                    // Only the third token goes through extractPatchNumber. Any tokens after it
                    // are ignored.
                    patchNum = CoreUtils.extractPatchNumber(versionTokens[2]);
                }

                // Worked mappings: "0.x" gives S_0_9; "1.1.0" gives S_1_1_0 but "1.1.3" gives
                // S_1_1; "1.5.2" gives S_1_5_2 but "1.5.1" gives S_1_5; "1.7" and above give
                // S_1_6; "2.4" gives S_2_2.
                if(0 == majorVersion)
                {
                    serverVersion = SparkJDBCServerVersion.S_0_9;
                }
                else if(1 == majorVersion)
                {
                    if(1 > minorVersion)
                    {
                        serverVersion = SparkJDBCServerVersion.S_1_0;
                    }
                    else if(2 > minorVersion)
                    {
                        if (0 == patchNum)
                        {
                            serverVersion = SparkJDBCServerVersion.S_1_1_0;
                        }
                        else
                        {
                            serverVersion = SparkJDBCServerVersion.S_1_1;
                        }
                    }
                    else if(3 > minorVersion)
                    {
                        serverVersion = SparkJDBCServerVersion.S_1_2;
                    }
                    else if(4 > minorVersion)
                    {
                        serverVersion = SparkJDBCServerVersion.S_1_3;
                    }
                    else if(5 > minorVersion)
                    {
                        serverVersion = SparkJDBCServerVersion.S_1_4;
                    }
                    else if(6 > minorVersion)
                    {
                        if (2 == patchNum)
                        {
                            serverVersion = SparkJDBCServerVersion.S_1_5_2;
                        }
                        else
                        {
                            serverVersion = SparkJDBCServerVersion.S_1_5;
                        }
                    }
                    else
                    {
                        serverVersion = SparkJDBCServerVersion.S_1_6;
                    }
                }
                else if(2 == majorVersion)
                {
                    if(1 > minorVersion)
                    {
                        serverVersion = SparkJDBCServerVersion.S_2_0;
                    }
                    else if(2 > minorVersion)
                    {
                        serverVersion = SparkJDBCServerVersion.S_2_1;
                    }
                    else
                    {
                        serverVersion = SparkJDBCServerVersion.S_2_2;
                    }
                }
                else if(3 == majorVersion)
                {
                    // Minor versions 0 to 5 are mapped by position: "3.2" takes the constant two
                    // places after S_3_0. This needs the 3.x constants declared consecutively
                    // after S_3_0. An index past the end of values() throws and is caught, giving
                    // the highest version.
                    if(6 > minorVersion)
                    {
                        int index;
                        List<SparkJDBCServerVersion> list = Arrays.asList(SparkJDBCServerVersion.values());

                        // For a Spark 3.x version, offset from S_3_0 by the minor version
                        index = list.indexOf(SparkJDBCServerVersion.S_3_0);

                        serverVersion = SparkJDBCServerVersion.values()[index + minorVersion];
                    }
                    else
                    {
                        serverVersion = (SparkJDBCServerVersion)getHighestServerVersion();
                    }
                }
                else if(3 < majorVersion)
                {
                    serverVersion = (SparkJDBCServerVersion)getHighestServerVersion();
                }
                else
                {
                    serverVersion = SparkJDBCServerVersion.S_0_9;
                }
            }
            else
            {
                serverVersion = SparkJDBCServerVersion.S_0_9;
            }
        }
        catch (Exception e)
        {
            // Any parse failure, for example "x.1" throwing NumberFormatException, selects the
            // highest known version rather than failing the connection. The warning is logged only
            // when a logger was given.
            serverVersion = (SparkJDBCServerVersion)getHighestServerVersion();
            if(null != logger)
            {
                //Unexpected error when parsing IServer version
                LogUtilities.logWarning(
                        HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                                HiveJDBCMessageKey.CONN_SERVER_VERSION_SET_HIGHEST_ERR.name(),
                                new String[] {
                                        serverVersion.name(),
                                        e.getMessage()
                                }),
                        logger);
            }
        }

        return serverVersion;
    }

    @Override
    public boolean reportsTypeChar(HiveJDBCSettings settings)
    {
        // An explicit Boolean setting overrides the version rule in both directions. When it is
        // null, CHAR is reported only from S_3_1 on. reportsTypeVarchar follows the same rule.
        if (null != settings.m_reportCharAndVarcharSupportForSpark) {
          return settings.m_reportCharAndVarcharSupportForSpark;
        }
        return greaterThanOrEqualTo(settings.m_serverVersion,
          SparkJDBCServerVersion.S_3_1);
    }

    @Override
    public boolean reportsTypeVarchar(HiveJDBCSettings settings)
    {
        if (null != settings.m_reportCharAndVarcharSupportForSpark) {
          return settings.m_reportCharAndVarcharSupportForSpark;
        }
        return greaterThanOrEqualTo(settings.m_serverVersion,
          SparkJDBCServerVersion.S_3_1);
    }

    @Override
    public AuthMech resolveDefaultAuthMech(HiveJDBCSettings settings) {
        // Binary transport defaults to NOAUTH and HTTP to UIDPWD. Any other mode, including a null
        // m_transportMode, defaults to SASL_PLAIN_UID.
        if (TransportMode.BINARY == settings.m_transportMode) {
            return AuthMech.NOAUTH;
        } else if (TransportMode.HTTP == settings.m_transportMode){
            return AuthMech.UIDPWD;
        }
        return AuthMech.SASL_PLAIN_UID;
    }

    @Override
    public boolean shouldMapUnknownTypeToVarchar(HiveJDBCSettings settings) {
        // Unknown result types map to VARCHAR exactly when isDatabricksServer is true, so this
        // depends only on the negotiated protocol, not the parsed version.
        return isDatabricksServer(settings);
    }

    @Override
    public boolean supportsComplexTypesInResults()
    {
        return true;
    }

    @Override
    public boolean supportsDescribeTable(IServerVersion serverVersion)
    {
        return true;
    }

    @Override
    public boolean supportsV3Protocol(IServerVersion serverVersion)
    {
        // The V3, V6 and V8 protocol checks switch on at S_1_0, S_1_2 and S_1_6 respectively, as
        // judged by the inherited greaterThanOrEqualTo.
        return greaterThanOrEqualTo(serverVersion, SparkJDBCServerVersion.S_1_0);
    }

    @Override
    public boolean supportsV6Protocol(IServerVersion serverVersion)
    {
        return greaterThanOrEqualTo(serverVersion, SparkJDBCServerVersion.S_1_2);
    }

    @Override
    public boolean supportsV8Protocol(IServerVersion serverVersion)
    {
        return greaterThanOrEqualTo(serverVersion, SparkJDBCServerVersion.S_1_6);
    }

    @Override
    public boolean supportsAsynchronousOperations(IServerVersion serverVersion)
    {
        return greaterThanOrEqualTo(serverVersion, SparkJDBCServerVersion.S_1_2);
    }

    @Override
    public boolean supportsCharLength(IServerVersion serverVersion)
    {
        return greaterThanOrEqualTo(serverVersion, SparkJDBCServerVersion.S_1_6);
    }

    @Override
    public boolean supportsGetColumnsAPINullability(IServerVersion serverVersion)
    {
        return greaterThanOrEqualTo(serverVersion, SparkJDBCServerVersion.S_3_0);
    }

    @Override
    public boolean supportsVarcharLength(IServerVersion serverVersion)
    {
        return true;
    }

    @Override
    public boolean supportsDecimalPrecisionAndScale(IServerVersion serverVersion)
    {
        return greaterThanOrEqualTo(serverVersion, SparkJDBCServerVersion.S_1_2);
    }

    @Override
    public boolean supportsTypeBinary(IServerVersion serverVersion)
    {
        return true;
    }

    @Override
    public boolean supportsTypeChar(HiveJDBCSettings settings) {
        return true;
    }

    @Override
    public boolean supportsTypeDate(IServerVersion serverVersion)
    {
        return greaterThanOrEqualTo(serverVersion, SparkJDBCServerVersion.S_1_2);
    }

    @Override
    public boolean supportsTypeDecimal(IServerVersion serverVersion)
    {
        return true;
    }

    @Override
    public boolean supportSTypeReal(IServerVersion serverVersion)
    {
        return false;
    }

    @Override
    public boolean supportsTypeTimestamp(IServerVersion serverVersion)
    {
        return true;
    }

    @Override
    public boolean supportsTypeVarchar(HiveJDBCSettings settings) {
        return true;
    }

    @Override
    public boolean supportsNestedDataTypes(IServerVersion serverVersion)
    {
        return true;
    }

    @Override
    public boolean supportsUnionDataTypes(IServerVersion serverVersion)
    {
        return false;
    }

    @Override
    public boolean supportsDMLstatement(IServerVersion serverVersion)
    {
        return greaterThanOrEqualTo(serverVersion, SparkJDBCServerVersion.S_2_0);
    }

    @Override
    public boolean hqlSupportsDefaultOrderBy(IServerVersion serverVersion)
    {
        return true;
    }

    @Override
    public boolean hqlSupportsDefaultOuterJoin(IServerVersion serverVersion)
    {
        return greaterThanOrEqualTo(serverVersion, SparkJDBCServerVersion.S_1_1);
    }

    @Override
    public String supportsBackTickedAliases(IServerVersion serverVersion, String columnName)
    {
        // Only S_1_1_0 gets the bare column name. Every other version, AUTO included, gets it
        // wrapped in backticks, so "total" becomes `total`.
        switch ((SparkJDBCServerVersion)serverVersion)
        {
            case S_1_1_0:
              return columnName;

            default:
              return "`" + columnName + "`";
        }

    }

    @Override
    public boolean supportI16BufferForSmallInt(IServerVersion serverVersion)
    {
        // S_1_1_0 is the only version that does not use an I16 buffer for SMALLINT.
        switch ((SparkJDBCServerVersion)serverVersion)
        {
            case S_1_1_0:
                return false;

            default:
                return true;
        }
    }

    @Override
    public boolean supportPushdownCatalogFilter(IServerVersion serverVersion) {
        return true;
    }

    @Override
    public boolean supportsAliasingInScalarFun(IServerVersion serverVersion)
    {
        // S_1_2 alone is reported as not allowing aliases in scalar functions. All other versions,
        // including AUTO, fall to default.
        switch ((SparkJDBCServerVersion)serverVersion)
        {
            case S_1_2:
              return false;

            default:
              return true;
        }
    }

    @Override
    public boolean supportsGetColumnsAPI(IServerVersion serverVersion)
    {
        // True below S_1_5 or from S_3_0 on. Versions in the window between them, such as S_2_1,
        // report no GetColumns support.
        return !greaterThanOrEqualTo(serverVersion, SparkJDBCServerVersion.S_1_5) || greaterThanOrEqualTo(serverVersion, SparkJDBCServerVersion.S_3_0);
    }

    @Override
    public boolean supportsQueryCommentHints(IServerVersion serverVersion)
    {
        return false;
    }

    @Override
    public boolean isDisableLimitZeroForSimpleQuery()
    {
        return false;
    }

    @Override
    public boolean hasIssueWithNullTypeMetadata(IServerVersion serverVersion)
    {
        return false;
    }

    @Override
    public boolean hasIssueWithNullTypeData(IServerVersion serverVersion)
    {
        return false;
    }

    @Override
    public boolean supportsGetSchemasAPI(IServerVersion serverVersion)
    {
        // Same window shape as GetColumns, but it starts at S_1_5_2. GetTables and GetTables
        // comments below use the identical rule.
        return !greaterThanOrEqualTo(serverVersion, SparkJDBCServerVersion.S_1_5_2)
               || greaterThanOrEqualTo(serverVersion, SparkJDBCServerVersion.S_3_0);
    }

    @Override
    public boolean supportsGetTablesAPI(IServerVersion serverVersion)
    {
        return !greaterThanOrEqualTo(serverVersion, SparkJDBCServerVersion.S_1_5_2)
               || greaterThanOrEqualTo(serverVersion, SparkJDBCServerVersion.S_3_0);
    }

    @Override
    public boolean supportsGetTablesAPIComments(IServerVersion serverVersion)
    {
        return !greaterThanOrEqualTo(serverVersion, SparkJDBCServerVersion.S_1_5_2)
               || greaterThanOrEqualTo(serverVersion, SparkJDBCServerVersion.S_3_0);
    }

    @Override
    public boolean needsColumnTypeCastForInsert(IServerVersion serverVersion)
    {
        return false;
    }

    @Override
    public boolean needsInsertOptimization(IServerVersion serverVersion)
    {
        return false;
    }

    @Override
    public boolean preservesAliasCase(HiveJDBCSettings settings)
    {
        // An explicit LOWERCASE or PRESERVE_CASE setting wins. Any other value falls to the parsed
        // server version, where only S_1_1_0 and S_1_1 lowercase aliases.
        if (HiveJDBCCasePreservingAlias.LOWERCASE == settings.m_columnNameAliaseCase) {
            return false;
        } else if (HiveJDBCCasePreservingAlias.PRESERVE_CASE == settings.m_columnNameAliaseCase) {
            return true;
        } else {
            switch ((SparkJDBCServerVersion) settings.m_serverVersion) {
                case S_1_1_0:
                case S_1_1:
                    return false;

                default:
                    // Defaults to auto, which is the server default behaviour
                    return true;
            }
        }
    }

    @Override
    public boolean supportsTimeOnlyTimestamp(IServerVersion serverVersion)
    {
        return false;
    }

    @Override
    public boolean supportsDateOnlyTimestamp(IServerVersion serverVersion)
    {
        return false;
    }


    @Override
    public boolean supportsNewLineCharacter(IServerVersion serverVersion)
    {
        // The listed 1.x constants reject newline characters. S_0_9, S_1_0, AUTO, S_2_0 and later
        // fall to default and accept them.
        switch ((SparkJDBCServerVersion)serverVersion)
        {
            case S_1_1_0:
            case S_1_2:
            case S_1_1:
            case S_1_6:
            case S_1_5:
            case S_1_5_2:
            case S_1_4:
            case S_1_3:
                return false;

            case S_2_0:
            default:
                return true;
        }
    }

    @Override
    public boolean supportsAuthMech(AuthMech mech) {

        // The switch has only a default, so every mechanism is accepted, including a null one.
        switch(mech) {
            default:
                return true;
        }
    }

    @Override
    public boolean sendUidViaOpenSessionReq(AuthMech mech) {
      return false;
    }

    @Override
    public boolean supportsHttp(AuthMech mech) {
      // Over HTTP only these four mechanisms are allowed. NOAUTH, which resolveDefaultAuthMech
      // picks for binary transport, is rejected here.
      switch(mech) {
        case UIDPWD:
        case SASL_KERBEROS:
        case OAUTH_2:
        case SAML_2_0:
          return true;
        default:
          return false;
      }
    }

    @Override
    public boolean supportsUnsetClientProtocol() {
        return true;
    }

    @Override
    public boolean supportsQualifiedTypeNames(IServerVersion serverVersion) {
      return greaterThanOrEqualTo(serverVersion, SparkJDBCServerVersion.S_3_0);
    }

    @Override
    public boolean supportsGetPrimaryForeignKeyAPI(HiveJDBCSettings settings) {
      // This and the protocol checks after it compare numeric getValue results against the
      // negotiated m_protocolVersion, so that field must be non-null. Primary and foreign key
      // metadata needs V4 or higher.
      return TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V4.getValue() <= settings.m_protocolVersion.getValue();
    }

    @Override
    public String getDriverNamePrefix() {
      return "SparkJDBCDriver";
    }

    @Override
    public boolean supportsAsyncModeForMetadataOperation(HiveJDBCSettings settings){
      // Asynchronous metadata operations need V9, a level above the V8 returned as the highest
      // client protocol.
      return TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V9.getValue() <= settings.m_protocolVersion.getValue();
    }

    @Override
    public boolean supportsNativeModeParameterizedQuery(HiveJDBCSettings settings)
    {
      // Native parameterized queries need the negotiated protocol to be V8 or higher. The VARIANT
      // and TIMESTAMP_NTZ type checks below share the same V8 threshold.
      return TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V8.getValue() <= settings.m_protocolVersion.getValue();
    }

    @Override
    public boolean supportsTypeVariant(HiveJDBCSettings settings)
    {
      if(settings.m_protocolVersion.getValue() >= TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V8.getValue()){
        return true;
      }
      return false;
    }

    @Override
    public boolean supportsTypeVoid(HiveJDBCSettings settings)
    {
      // VOID support shares its test with unknown-type mapping, so a null m_protocolVersion yields
      // false here rather than an exception.
      return isDatabricksServer(settings);
    }
    
    @Override
    public boolean supportsTypeTimeStamp_NTZ(HiveJDBCSettings settings)
    {
      // Same V8 cut-off as supportsTypeVariant. A protocol below V8 reports no TIMESTAMP_NTZ
      // support.
      if(settings.m_protocolVersion.getValue() >= TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V8.getValue()){
        return true;
      }
      return false;
    }

}
