package com.nortevik.client.hivecommon.api;

import com.nortevik.client.dsi.core.impl.DSIDriverSingleton;
import com.nortevik.client.dsi.dataengine.utilities.ColumnMetadata;
import com.nortevik.client.dsi.dataengine.utilities.DataWrapper;
import com.nortevik.client.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortevik.client.dsi.dataengine.utilities.Nullable;
import com.nortevik.client.dsi.exceptions.OperationCanceledException;
import com.nortevik.client.hivecommon.AuthMech;
import com.nortevik.client.hivecommon.DatabaseMetadataInfo;
import com.nortevik.client.hivecommon.DownloadableResultSettings;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.TransportMode;
import com.nortevik.client.hivecommon.core.CoreUtils;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.core.HiveJDBCStatement;
import com.nortevik.client.hivecommon.core.QueryProfile;
import com.nortevik.client.hivecommon.dataengine.HiveJDBCNativeQueryExecutor;
import com.nortevik.client.hivecommon.dataengine.HiveJDBCPlaceholderTable;
import com.nortevik.client.hivecommon.dataengine.metadata.HiveCommonColumnMetadata;
import com.nortevik.client.hivecommon.dataengine.metadata.HiveCommonFunctionsMetadataSourceRow;
import com.nortevik.client.hivecommon.dataengine.metadata.HiveCommonSchemasMetadataSourceRow;
import com.nortevik.client.hivecommon.dataengine.metadata.HiveCommonTablesMetadataSourceRow;
import com.nortevik.client.hivecommon.dataengine.metadata.MetadataUtils;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCExceptionUtils;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.hivecommon.exceptions.TETokenExpirationException;
import com.nortevik.client.hivecommon.utils.HeartBeatThread;
import com.nortevik.client.jdbc.core.DSDriver;
import com.nortevik.client.jdbc.exceptions.CommonJDBCMessageKey;
import com.nortevik.client.jdbc.utils.HivePkFkAPINotSupportedException;
import com.nortevik.client.jdbc.utils.WarningsUtils;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelDelegationTokenReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelDelegationTokenResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelOperationReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCancelOperationResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseImpalaOperationReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseImpalaOperationResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseOperationReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseOperationResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseSessionReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TCloseSessionResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TColumn;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TColumnDesc;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TColumnValue;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TDmlResult;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TExecuteStatementReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TExecuteStatementResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchOrientation;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TFetchResultsReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCatalogsReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCatalogsResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetColumnsReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetColumnsResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCrossReferenceReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetCrossReferenceResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetDelegationTokenReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetDelegationTokenResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetFunctionsReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetFunctionsResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetInfoType;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetOperationStatusReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetOperationStatusResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetPrimaryKeysReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetPrimaryKeysResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetResultSetMetadataReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetResultSetMetadataResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetSchemasReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetSchemasResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTablesReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TGetTablesResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TNamespace;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TOpenSessionReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TOpenSessionResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationState;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TProtocolVersion;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TRenewDelegationTokenReq;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TRenewDelegationTokenResp;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TRowSet;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkArrowResultLink;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkGetDirectResults;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TSparkRowSetType;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TStatus;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TStatusCode;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TTypeEntry;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TTypeId;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TTypeQualifiers;
import com.nortevik.client.jdbc42.internal.apache.thrift.TApplicationException;
import com.nortevik.client.jdbc42.internal.apache.thrift.TBase;
import com.nortevik.client.jdbc42.internal.apache.thrift.TException;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TProtocolException;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.Warning;
import com.nortevik.client.support.WarningCode;
import com.nortevik.client.support.exceptions.DiagState;
import com.nortevik.client.support.exceptions.ErrorException;
import com.nortevik.client.support.exceptions.ExceptionType;

import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * Class representing the HiveJDBC client's connection to Hive.
 *
 */
public class HS2Client extends HiveClientBase<HiveServer2BaseBuffer>
{
    /**
     * Shared connection settings; this class both reads them and writes negotiated results back
     * (server version, protocol, catalog, schema, feature flags), so other holders of the same
     * settings object see those values once openSession has run.
     */
    public HiveJDBCSettings m_settings;
    /**
     * Keyword searched for, after upper-casing, in OpenSession error messages to decide whether a
     * failure concerns the client protocol and is worth a retry with a different protocol value.
     */
    private static final String CLIENT_PROTOCOL_ERR_KEYWORD = "PROTOCOL";
    /**
     * Fills the error-message argument of execution errors when the server's status or operation
     * status carries no message, so the formatted error still has text in that slot.
     */
    private static final String NO_ERROR_MESSAGE_FROM_SERVER = "No error message available from the server";
    
    /**
     * Statement used by getSchemas on the query path; the schema names are read from result column
     * 0.
     */
    private static final String SHOW_DATABASES_STRING = "SHOW DATABASES";
    private static final int SHOW_DATABASES_RESULT_COLUM_IDX = 0;
    /**
     * Matches, in any letter case, a 'sharkserver' marker anywhere in a line of 'set -v' output;
     * setSparkServerVersion uses it only when neither the product name nor the version string
     * identified the server.
     */
    private static final String SHARK_REGEX = ".*[Ss][Hh][Aa][Rr][Kk][Ss][Ee][Rr][Vv][Ee][Rr].*";
    /**
     * Splits a version string around '-shark-': group 1 is the part before and group 2 the part
     * after, e.g. "0.11.0-shark-0.9.1" gives "0.9.1" as the Spark version.
     */
    private static final Pattern SHARK_HIVE_VERSION = Pattern.compile("(.*)-shark-(.*)");
    /**
     * Configuration listing query and its result column scanned line by line for the shark marker.
     */
    private static final String SET_DASH_V_QUERY_STRING = "set -v";
    private static final int SET_DASH_V_RESULT_COLUM_IDX = 0;
    /**
     * Compared case-sensitively with the start of a statement, so only statements beginning with
     * upper-case SET get newline replacement in executeStatementInternal.
     */
    private static final String SET_CASE = "SET";
    /**
     * Substrings looked for in the reported product name; the Livy default version string is
     * substituted when the version query on such a server fails.
     */
    private static final String SPARK_SERVER_NAME = "Spark";
    private static final String SPARK_LIVY_SERVER_NAME = "Livy JDBC";
    private static final String SPARK_LIVY_DEFAULT_SPARK_VERSION_STR = "2.4.0";
    /**
     * Maps the first four characters of a Hive version to the Spark version used when 'set -v'
     * reveals a shark server; e.g. "0.12.0" gives key "0.12" and version "1.1". A prefix missing
     * from the map yields null.
     */
    private static final Map<String, String> HIVE_SPARK_VERSION_MAP = new HashMap<String, String>();
    static {
        HIVE_SPARK_VERSION_MAP.put("0.11", "0.9");
        HIVE_SPARK_VERSION_MAP.put("0.12", "1.1");
    }
    
    /**
     * Column positions in the result sets of the Thrift metadata calls; each block below matches
     * one call's layout, e.g. GetColumns gives the column name at 3, the type name at 5,
     * nullability at 10 and remarks at 11.
     */
    private static final int CATALOGS_MD_RS_NAME_IDX = 0;
    
    private static final int COLS_MD_RS_CATALOG_NAME_IDX = 0;
    private static final int COLS_MD_RS_SCHEMA_NAME_IDX = 1;
    private static final int COLS_MD_RS_TABLE_NAME_IDX = 2;
    private static final int COLS_MD_RS_COLUMN_NAME_IDX = 3;
    private static final int COLS_MD_RS_TYPE_NAME_IDX = 5;
    private static final int COLS_MD_RS_NULLABLE_IDX = 10;
    private static final int COLS_MD_RS_REMARKS_IDX = 11;
    
    private static final int TABLES_MD_RS_CATALOG_IDX = 0;
    private static final int TABLES_MD_RS_SCHEMA_IDX = 1;
    private static final int TABLES_MD_RS_NAME_IDX = 2;
    private static final int TABLES_MD_RS_TYPE_IDX = 3;
    private static final int TABLES_MD_RS_COMMENT_IDX = 4;
    
    private static final int FUNCTIONS_MD_RS_CATALOG_IDX = 0;
    private static final int FUNCTIONS_MD_RS_SCHEMA_IDX = 1;
    private static final int FUNCTIONS_MD_RS_NAME_IDX = 2;
    private static final int FUNCTIONS_MD_RS_COMMENT_IDX = 3;
    private static final int FUNCTIONS_MD_RS_TYPE_IDX = 4;
    private static final int FUNCTIONS_MD_RS_SPECIFIC_NAME_IDX = 5;

    private static final int SCHEMA_MD_RS_SCHEMA_IDX = 0;
    private static final int SCHEMA_MD_RS_CATALOG_IDX = 1;
    private static final String IMPALA_SERVER_NAME = "Impala";
    
    /**
     * Positions in the five-element array returned by parseFilters: catalog 0, schema 1, table 2,
     * column 3 and function 4.
     */
    private static final int FILTER_CATALOG_RESTRICTION_IDX = 0;
    private static final int FILTER_SCHEMA_RESTRICTION_IDX = 1;
    private static final int FILTER_TABLE_RESTRICTION_IDX = 2;
    private static final int FILTER_COLUMN_RESTRICTION_IDX = 3;
    
    private static final int FILTER_FUNCTION_RESTRICTION_IDX = 4;
    
    /**
     * Positions in the GetInfos list built by createOpenSessionReq: the product name is requested
     * first and the version second, so the response list is read with the same indices.
     */
    private static final int GET_INFOS_SERVER_NAME_IDX = 0;
    private static final int GET_INFOS_DBMS_VER_IDX = 1;
    
    /**
     * Positions in the names list passed to GetPrimaryKeys and GetForeignKeys; 0 to 2 describe the
     * parent (primary key) table and 3 to 5 the foreign key table.
     */
    private static final int PK_CATALOG_RESTRICTION_IDX = 0;
    private static final int PK_SCHEMA_RESTRICTION_IDX = 1;
    private static final int PK_TABLE_RESTRICTION_IDX = 2;
    
    private static final int FK_CATALOG_RESTRICTION_IDX = 3;
    private static final int FK_SCHEMA_RESTRICTION_IDX = 4;
    private static final int FK_TABLE_RESTRICTION_IDX = 5;
    
    /**
     * Table type given to every row of SHOW TABLES output in getTables, and substituted for empty
     * types when m_mapEmptyTableTypeToTable is set.
     */
    private static final String TBL_TYPE_TABLE = "TABLE";
    
    /**
     * Length of a standard SQLSTATE code; a server state of any other length is not used when
     * building exceptions.
     */
    private static final int EXPECTED_SQLSTATE_STR_LEN = 5;
    
    /**
     * Fetch type that getQueryLog sets on its FetchResults request to read the operation's log
     * instead of its result rows.
     */
    private static final short GET_QUERY_LOG_FETCH_TYPE = 1;

    /**
     * True between a successful OpenSession and its close; it guards closeSession and the protocol
     * checks that read m_openSessionResp.
     */
    private boolean m_hasOpenSession;
    /**
     * Set by setProtocolSpecificSettings: true only when the user setting asks for direct results
     * and the server protocol is at least the first Spark protocol; requests then carry
     * TSparkGetDirectResults sized to one fetch block.
     */
    private boolean m_enableDirectResults = false;
    /**
     * Same rule for Arrow results; it changes the execute request and makes runCatalogFunction and
     * getColumnsWithDescribeQuery load result set metadata before building their buffers.
     */
    private boolean m_enableArrow = false;

    /**
     * Lowest protocol, used as the initial request value and as the final fallback when the server
     * rejects others. While the negotiated protocol still equals it, openSession tries to reopen
     * the session with a higher one.
     */
    private static final TProtocolVersion DEFAULT_HIVE_CLI_SERVICE_PROTOCOL = TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V1;
    /**
     * Thrift client wrapper that every server call in this class goes through; its type is chosen
     * by auth mechanism in the constructor.
     */
    private HS2ClientWrapper m_client;
    /**
     * Response of the current session; its session handle is attached to every request and its
     * protocol version gates features such as direct results, Arrow and namespaces.
     */
    private TOpenSessionResp m_openSessionResp;
    /**
     * Product name and server version captured at the end of openSession and returned by
     * getDatabaseMetadataInfo.
     */
    private DatabaseMetadataInfo dbmdInfo;
    /**
     * Created on first need by getHeartBeatThread; it polls status for registered operation
     * handles through sendHeartBeat.
     */
    private HeartBeatThread m_heartBeatThread;
    protected  ILogger m_logger;
    /**
     * Receives warnings from failures that are not thrown; it can be replaced through
     * setWarningListener.
     */
    private IWarningListener m_warningListener;
    
    /**
     * Picks the client wrapper by auth mechanism (OAuth through the overridable
     * fetchOauthClientWrapper, SAML, or plain), wraps it in a tester when error emulation is on,
     * then opens the session. The logger and listener are assigned before openSession because it
     * logs and posts warnings. The Hive type registration runs last because each of its checks
     * reads the server version that openSession stores in the settings.
     */
    public HS2Client(HiveJDBCSettings connSettings, TProtocol inputProtocol, ILogger logger, IWarningListener listener) throws ErrorException
    {
        m_settings = connSettings;
        
        if (AuthMech.OAUTH_2 == m_settings.m_authMech) {
            this.m_client = fetchOauthClientWrapper(inputProtocol, logger);
        } else if (AuthMech.SAML_2_0 == m_settings.m_authMech) {
            this.m_client = new HS2SSOSAMLClientWrapper(inputProtocol, logger, connSettings);
        } else {
            this.m_client = new HS2ClientWrapper(inputProtocol, logger, connSettings);
        }
        
        if (connSettings.m_enableErrorEmulation) {
            // The tester is built around the wrapper chosen above, which it receives as an
            // argument, and replaces it as m_client.
            this.m_client = new HS2ClientWrapperTester(inputProtocol, logger, connSettings.m_thriftHTTPSettings, m_client, connSettings);
        }
        m_logger = logger;
        m_hasOpenSession = false;
        m_warningListener = listener;
        
        // Must come before the type checks below, which depend on the server version negotiated
        // and parsed here.
        openSession();
        
        // Register the Hive types supported by this server version.
        if (m_settings.m_platformVersionUtils.supportsUnionDataTypes(m_settings.m_serverVersion))
        {
            // Union, array, map and struct values are surfaced as VARCHAR and date values as DATE;
            // each registry entry is added only when the server version or settings support that
            // type.
            DataTypeUtilities.addHiveType(TTypeId.UNION_TYPE, (short) Types.VARCHAR);
        }
        if (m_settings.m_platformVersionUtils.supportsTypeVarchar(m_settings))
        {
            DataTypeUtilities.addHiveType(TTypeId.VARCHAR_TYPE, (short) Types.VARCHAR);
        }
        if (m_settings.m_platformVersionUtils.supportsTypeChar(m_settings))
        {
            DataTypeUtilities.addHiveType(TTypeId.CHAR_TYPE, (short) Types.CHAR);
        }
        if (m_settings.m_platformVersionUtils.supportsNestedDataTypes(m_settings.m_serverVersion))
        {
            DataTypeUtilities.addHiveType(TTypeId.ARRAY_TYPE, (short) Types.VARCHAR);
            DataTypeUtilities.addHiveType(TTypeId.MAP_TYPE, (short) Types.VARCHAR);
            DataTypeUtilities.addHiveType(TTypeId.STRUCT_TYPE, (short) Types.VARCHAR);
        }
        if (m_settings.m_platformVersionUtils.supportsTypeDate(m_settings.m_serverVersion))
        {
           DataTypeUtilities.addHiveType(TTypeId.DATE_TYPE, (short) Types.DATE);
        }
    }
    
    /**
     * Hook for subclasses to supply a different OAuth wrapper; it runs inside the constructor
     * before m_logger and m_warningListener are assigned, so an override should rely on its
     * arguments and m_settings.
     */
    protected HS2ClientWrapper fetchOauthClientWrapper(TProtocol inputProtocol, ILogger logger) throws ErrorException
    {
        return new HS2OAuthClientWrapper(inputProtocol, logger, this.m_settings);
    }

    /**
     * Sends CancelDelegationToken on the current session; a non-success status or any Thrift
     * failure becomes an ErrorException whose arguments include the token string.
     */
    public void cancelDelegationToken(String tokenStr) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        TCancelDelegationTokenReq req = new TCancelDelegationTokenReq(m_openSessionResp.getSessionHandle(), tokenStr);
        try
        {
            TCancelDelegationTokenResp resp = m_client.CancelDelegationToken(req);
            checkResponseStatus(resp.getStatus(), HiveJDBCMessageKey.CANCEL_DELEGATION_TOKEN_ERR.name(), new String[]{resp.getStatus().toString(), tokenStr});
        }
        catch (TException e)
        {
            ErrorException exp = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CANCEL_DELEGATION_TOKEN_ERR.name(), new String[]{e.getMessage(), tokenStr});
            exp.initCause(e);
            throw exp;
        }
    }

    /**
     * Asks the server to cancel the context's operation, then pauses before checking the response.
     * Every failure, including interruption, is logged and posted as a warning rather than thrown,
     * so callers that cancel while already handling another error receive no second exception.
     */
    @Override
    public void cancelOperation(HiveOperationContext context)
    {
        LogUtilities.logFunctionEntrance(m_logger);
        try
        {
            TCancelOperationReq cancelReq =new TCancelOperationReq();
            cancelReq.setOperationHandle(context.getOperationHandle());
            TCancelOperationResp cancelRes = m_client.CancelOperation(cancelReq);
            // The one-second pause happens on every cancel that gets a response, before the
            // response is even checked.
            Thread.sleep(1000); //granting time to server to kill query
            String operation = "CancelOperation";
            checkIfRespNull(cancelRes, operation);
            checkResponseStatus(cancelRes.getStatus(), operation);
        }
        catch (Exception e)
        {
            // Restores the interrupt flag cleared by the interrupted sleep so code further up
            // still sees the interruption.
            if (e instanceof InterruptedException)
            {
                Thread.currentThread().interrupt();
            }
            ErrorException error = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_OPERATION_CANCELLATION_ERR.name());
            error.initCause(e);
            HiveJDBCExceptionUtils.logException(error, m_logger);
            CoreUtils.postWarning(e, m_warningListener, WarningCode.GENERAL_WARNING, 101, HiveJDBCMessageKey.HIVE_OPERATION_CANCELLATION_ERR.name(), m_logger, WarningsUtils.DO_NOT_SUPPRESS_WARNING_AS_DEBUG_LOG);
        }
    }
    
    /**
     * A buffer that never received a fetch response is treated as error-free; otherwise the stored
     * fetch status must be SUCCESS or SUCCESS_WITH_INFO or an exception is thrown.
     */
    @Override
    public void checkFetchErrors(RowsetBuffer<HiveServer2BaseBuffer> buffer) throws ErrorException
    {
        if (buffer.getBuffer().m_hiveServer2Buffer == null) 
        {
            return;
        }
        checkResponseStatus(buffer.getBuffer().m_hiveServer2Buffer.getStatus(), HiveJDBCMessageKey.CONN_FETCH_RESULT_ERR.name(), 
                new String[]{"Buffer Fetch Error"});
    }
    
    /**
     * Test hook: with fetch-size testing on and the statement fetch size taking precedence, it
     * fails when the size actually requested differs from the expected size. Contexts without a
     * statement skip the check.
     */
    public void checkFetchSize(HiveOperationContext context, long fetchSize) throws ErrorException {
        if(context.m_statement != null && m_settings.m_enableSetFetchSizeTesting 
                && m_settings.m_setFetchSizeTakesPrecedence
                && fetchSize != m_settings.m_expectedFetchSize){
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.SET_FETCH_SIZE_ERR.name(),
                    "Fetch Size Error");
        }
    }
    
    /**
     * Closes the operation in one of two ways: by taking the close reply already contained in
     * direct results, with no server call, or by sending CloseOperation while the context still
     * marks an open operation. Contexts with neither are left alone, so repeated calls do nothing
     * further. Error statuses and exceptions are logged and posted as warnings, not thrown.
     */
    @Override
    public void closeOperation(HiveOperationContext context)
    {
        try
        {
            TCloseOperationResp closeResp = null;
            if (context.m_hasDRCloseOpResp)
            {
                // DirectResults shortcut - use the TCloseOperationResp from the TExecuteStatementResp
                // This does not send a message to the server
                LogUtilities.logDebug("Using DirectResults TCloseOperationResp", m_logger);
                closeResp = context.m_directResults.getCloseOperation();
                // Both flags are cleared so a later call does not send a second close for the same
                // operation.
                context.m_hasDRCloseOpResp = false;
                context.m_hasOpenOperation = false;
            }
            else if (context.m_hasOpenOperation)
            {
                // The handle is removed from the heartbeat first so the thread stops polling an
                // operation that is about to be closed.
                if (context.m_heartbeatRegistered)
                {
                    this.getHeartBeatThread().removeOperationHandle(context.m_fetchResultsReq.getOperationHandle());
                }
    
                TCloseOperationReq closeReq = new TCloseOperationReq();
                
                closeReq.setOperationHandle(context.m_fetchResultsReq.getOperationHandle());
                // Cleared before sending so a failed close is not attempted again by a later call.
                context.m_hasOpenOperation = false;
                closeResp = m_client.CloseOperation(closeReq);
            }
            
            if (null != closeResp)
            {
                // Only ERROR_STATUS is reported; other non-success codes in the close reply pass
                // without a warning.
                if (TStatusCode.ERROR_STATUS == closeResp.getStatus().getStatusCode())
                {
                    LogUtilities.logError(buildExceptionFromTStatus(closeResp.getStatus(), HiveJDBCMessageKey.HIVE_OPERATION_CLOSING_ERR.name(), 
                            new String[]{closeResp.getStatus().getErrorMessage()}), m_logger);
                    m_warningListener.postWarning(buildWarningFromTStatus
                    (
                        HiveJDBCMessageKey.HIVE_OPERATION_CLOSING_ERR.name(),
                        closeResp.getStatus()
                    ));
                }
            }
        }
        
        catch (Exception e)
        {
            LogUtilities.logError(e, m_logger);
            CoreUtils.postWarning(e, m_warningListener, WarningCode.GENERAL_WARNING, 
                101, HiveJDBCMessageKey.HIVE_OPERATION_CLOSING_ERR.name(), 
                    m_logger, WarningsUtils.DO_NOT_SUPPRESS_WARNING_AS_DEBUG_LOG);
        }
    }
    
    /**
     * Closes the server session and then the underlying transport; when no session is open nothing
     * happens. Failures are wrapped as a session error whose text adds the cause's message when it
     * has one. Inside the open branch, the session tag is removed whether or not the close
     * succeeded.
     */
    @Override
    public void closeSession() throws ErrorException
    {          
        if (m_hasOpenSession)
        {
            try
            {    
                TCloseSessionReq req = new TCloseSessionReq();                
                req.setSessionHandle(m_openSessionResp.getSessionHandle());
                m_client.CloseSession(req);
                if (null != m_client && null != m_client.getInputProtocol()
                        && null != m_client.getInputProtocol().getTransport())
                {
                    m_client.getInputProtocol().getTransport().close();
                }
                m_hasOpenSession = false;
                // Marks the connection as no longer alive in the shared settings.
                m_settings.m_isConnAlive = false;
            }        
            catch(Exception e)
            {
                String errMsg = "Close Session Error";
                if(null != e.getMessage() && !e.getMessage().isEmpty()){
                    errMsg = errMsg + ": " + e.getMessage();
                }
                ErrorException exp = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.CONN_SESSION_ERR.name(), errMsg);
                exp.initCause(e);
                throw exp;
            }
            finally
            {
                if (this.m_settings.m_thriftHTTPSettings.m_enableSessionTag)
                {
                    this.m_settings.m_thriftHTTPSettings.removeThriftSessionTag(m_logger);
                }
            }
        }
    }

    /**
     * Stops the heartbeat first so it does not keep polling through a session being closed, then
     * closes the session and the transport; the transport close here also runs when closeSession
     * found no open session.
     */
    @Override
    public void disconnect() throws ErrorException
    {
         if (null != m_heartBeatThread)
         {
             m_heartBeatThread.stop();
         }
        
         closeSession();  
                  
         try
         {
             if (null != m_client && null != m_client.getInputProtocol()
                     && null != m_client.getInputProtocol().getTransport())
             {
                 m_client.getInputProtocol().getTransport().close();
             }
         }
         catch (Exception e)
         {
             HiveJDBCExceptionUtils.logException(e, m_logger);
             ErrorException exp = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                 HiveJDBCMessageKey.CONN_DICONNECT_ERR.name(), e.getMessage());
             exp.initCause(e);
             throw exp;
         }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HiveExecutionContext executeStatement(
        String operation, IExecutorUtility executor, HiveJDBCStatement statement) throws ErrorException
    {
        // Only native query executors can ask for asynchronous return; all other callers,
        // including a null executor, get a context that has been polled to completion.
        boolean asyncMode = false;
        
        // Set asyncMode indicator for Native Query Api calls.
        if (executor instanceof HiveJDBCNativeQueryExecutor)
        {
            asyncMode = (((HiveJDBCNativeQueryExecutor)executor).getStatement().getAsyncExecution());
        }
        
        return executeStatementInternal(operation, executor, statement, asyncMode);
    }
    
    /**
     * Runs the statement to completion and closes its operation right away without fetching rows;
     * the null statement means no query id is recorded.
     */
    @Override
    public void executeUpdate(String statement, IExecutorUtility executor) throws ErrorException
    {
        HiveExecutionContext context = executeStatement(statement, executor, null);
        closeOperation(context);
    }
    
    /**
     * Rejects a canceled context before any server call, fetches one block, and closes the
     * operation as soon as the server reports no more rows, so callers looping on
     * m_serverHasMoreRows finish with the operation already closed.
     */
    @Override
    public void fetchNRows(HiveOperationContext context,
            RowsetBuffer<HiveServer2BaseBuffer> buffer,
            int nRows)
            throws ErrorException, OperationCanceledException
    {                
        if (context.isCanceled())
        {
            throw new OperationCanceledException(101,
                    HiveJDBCMessageKey.HIVE_OP_CANCEL.name());
        }

        fetchFromServer(context, buffer, nRows);

        /* If there are no more rows on the server, this operation should be closed 
         * and we can reclaim its resources. */
        if (!context.m_serverHasMoreRows) {
            closeOperation(context);
        }
    }
    
    /**
     * Fills the buffer with up to nRows rows. The block comes from direct results on the first
     * call when present, otherwise from FetchResults, unless the server already said it has no
     * more rows, in which case the buffer is marked empty and the method returns. After a fetch it
     * updates the row flags, refetches while the server claims more rows but sent none, and turns
     * an error status into a cancel or fetch exception after closing the operation.
     */
    public void fetchFromServer(HiveOperationContext context, RowsetBuffer<HiveServer2BaseBuffer> buffer, int nRows)
            throws ErrorException, OperationCanceledException
    {
        try
        {
            TFetchResultsReq fetchReq = context.m_fetchResultsReq;
            
            // When the statement's fetch size takes precedence it replaces nRows; e.g. a call with
            // 10000 and a statement property of 500 requests 500. The property is read once, while
            // the context's m_fetchSize is still 0.
            if (m_settings.m_setFetchSizeTakesPrecedence) 
            {
                if (context.m_statement != null && 0 == context.m_fetchSize)
                {
                    context.m_fetchSize = context.m_statement.getProperty(HiveJDBCStatement.FETCH_SIZE_PROPERTY).getInt();
                }
                                
                if (0 < context.m_fetchSize)
                {
                    nRows = context.m_fetchSize;
                }
            }
            // Offset and row limit are written into the context's request object, which is reused
            // for every block of this operation.
            fetchReq.setStartRowOffset(context.m_driverSideStartRowOffset);
            fetchReq.setMaxRows(nRows);
            checkFetchSize(context, nRows);
            
            // Byte limit per fetch taken from the Arrow setting; it is set on every fetch request.
            fetchReq.setMaxBytes(m_settings.m_arrowMaxBytesPerFetch);
    
            HiveServer2BaseBuffer result = buffer.m_buffer;
            // Direct-results rows are used once; clearing the flag sends the next call to the
            // server.
            if (context.m_hasDRFetchResp)
            {
                // DirectResults shortcut - use the TFetchResultsResp from the TExecuteStatementResp
                LogUtilities.logDebug("Using fetch response from direct results shortcut", m_logger);
                result.m_hiveServer2Buffer = context.m_directResults.getResultSet();
                context.m_hasDRFetchResp = false;
            }
            else if (!context.m_serverHasMoreRows)
            {
                // Short circuit - do not block for fetch from server if server tells us it has no more rows 
                // (do not reset it if context shortcut exists) 
                buffer.m_bufferHasMoreRows = false;
                return;
            }
            else 
            {
                try
                {
                    result.m_hiveServer2Buffer = m_client.FetchResults(fetchReq);
                }
                catch (TException e)
                {
                    // The operation is closed before the error is built so a failed fetch does not
                    // leave it open on the server.
                    closeOperation(context);
                    ErrorException error = null;
                    if (e instanceof TTransportException)
                    {
                        error = handleTTransportException((TTransportException)e, "FetchResults for query \""
                                + CoreUtils.redactQuery(context.m_operation, m_settings) + "\"");
                    }
                    else
                    {
                        error = 
                            HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(), 
                                    e.getMessage());
                        error.initCause(e);
                    }
                    throw error;
                }
            }
            
            // This operation still has outstanding rows
            context.m_hasOpenOperation = true;
            
            // Sets the buffer's and the context's row flags from this response; see
            // getRowSetInformation.
            getRowSetInformation(context, buffer);
        
            // Fetch again while the server reports more rows but returned none.
            while(correctHasMoreRowsResult() && !buffer.m_bufferHasMoreRows && 
                    result.getHiveServer2Buffer().isHasMoreRows())
            {
                // Runs only when the server's hasMoreRows is trusted, the block held no rows and
                // the server still reports more; each pass sends the same request again, e.g. an
                // empty first block with hasMoreRows true leads to a second fetch before
                // returning.
                LogUtilities.logDebug("Fetching again as hasMoreRows=true, but no rows returned", m_logger);
                result.m_hiveServer2Buffer = m_client.FetchResults(fetchReq);
                getRowSetInformation(context, buffer);
            }
            
            // The status check follows the refetch loop, so it judges the last response received.
            if (TStatusCode.ERROR_STATUS == result.getHiveServer2Buffer().getStatus().getStatusCode())
            {
                // Unsuccessful response, Exception (due to the buffer error) must be thrown
                
                // QueryCanceled exception is a potential error status, verify the reason for ERROR_STATUS.
                try
                {
                    if (null != result.getHiveServer2Buffer().getStatus().getErrorMessage())
                    {
                        String uppercaseErrorMsg = result.getHiveServer2Buffer().getStatus().getErrorMessage().toUpperCase();
                        // A message containing CANCELED or CANCELLED in any letter case becomes
                        // OperationCanceledException instead of a fetch error; the finally block
                        // still closes the operation.
                        if (uppercaseErrorMsg.contains("CANCELED") || uppercaseErrorMsg.contains("CANCELLED"))
                        {
                            /* If the message is of type "Query # has been cancelled by the user or 
                             * by an administrator" then do not throw an ErrorException.
                             */
                            throw new OperationCanceledException(101,
                                    HiveJDBCMessageKey.HIVE_QUERY_EXE_CANCEL.name());
                        }
                    }
                    
                    throw buildExceptionFromTStatus(result.getHiveServer2Buffer().getStatus(), 
                        HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(),
                        new String[] {result.getHiveServer2Buffer().getStatus().getErrorMessage()});
                }
                finally
                {
                    /* We will not be saving or returning the buffer contents in this early return,
                     * so close the operation and reclaim its resources. */
                    closeOperation(context);
                }
            }
            
            // Records whether the server answered with result links instead of inline rows; it is
            // updated only when the response carries results.
            if (result.m_hiveServer2Buffer.isSetResults())
            {
                context.m_isServerReturnedResultLinks = result.m_hiveServer2Buffer.getResults().isSetResultLinks();
            }
        }
        catch (TTransportException e)
        {
            // Transport errors, including those from the refetch loop, become communication-link
            // errors; cancel and ErrorException pass through unchanged, and anything else is
            // wrapped as a row fetching error.
            throw handleTTransportException(e, "FetchResults");
        }
        catch (OperationCanceledException e)
        {
            throw e;
        }
        catch (ErrorException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            ErrorException exp = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(), "Row Fetching Error");
            exp.initCause(e);
            throw exp;
        }
    }

    /**
     * Tries to populate the buffer object with result set, and set the hasMoreRows
     * attribute if necessary.
     * @param context   operation context from request
     * @param buffer    buffer class for processing results sets.
     * @throws ErrorException   if the buffer cannot be initialized.
     */
    protected void getRowSetInformation(HiveOperationContext context, RowsetBuffer<HiveServer2BaseBuffer> buffer) throws ErrorException
    {
     // Attempt to construct a rowset from the fetch response (only if successful)
        HiveServer2BaseBuffer result = buffer.getBuffer();
        // Flags are evaluated only for success statuses; on an error status they keep their
        // previous values and the caller inspects the status.
        if (TStatusCode.SUCCESS_STATUS == result.getHiveServer2Buffer().getStatus().getStatusCode()
         || TStatusCode.SUCCESS_WITH_INFO_STATUS == result.getHiveServer2Buffer().getStatus().getStatusCode())
        {
            // initialize buffer
            buffer.initializeBuffer();
            
            // With result links, the buffer counts as having rows once the running sum of link row
            // counts becomes positive; e.g. links with 0, 0 and 250 rows stop at the third and
            // give true, while all-zero links give false.
            if (result.getHiveServer2Buffer().getResults().isSetResultLinks()) {
                int rowCount = 0;
                for (TSparkArrowResultLink link: result.getHiveServer2Buffer().getResults().getResultLinks()) {
                    rowCount += link.getRowCount();
                    if (rowCount > 0) {
                        break;
                    }
                }
                buffer.m_bufferHasMoreRows = 0 < rowCount;
            } else {
                // For inline rows, the buffer has rows when it holds at least one.
                buffer.m_bufferHasMoreRows = 0 < buffer.getNumRows();
            }

            // If the server's hasMoreRows flag is trusted it decides whether to fetch again;
            // otherwise an empty block is read as the end and any non-empty block leads callers to
            // fetch once more.
            if (correctHasMoreRowsResult())
            {
                context.m_serverHasMoreRows = result.getHiveServer2Buffer().isHasMoreRows();
            }
            else
            {
                context.m_serverHasMoreRows = buffer.m_bufferHasMoreRows;
            }
        }
    }

    /**
     * Fetches one block of the configured default size.
     */
    @Override
    public void fetchRows(HiveOperationContext context, RowsetBuffer<HiveServer2BaseBuffer> buffer)
        throws ErrorException, OperationCanceledException
    {
        fetchNRows(context, buffer, m_settings.m_rowsFetchedPerBlock);
    }

    @Override
    public int getBinaryColumnSize()
    {
        return m_settings.m_binaryColumnSize;
    }

    /**
     * Without multi-catalog support the answer is the single platform catalog, with no server
     * call. Otherwise it runs GetCatalogs, asynchronously when enabled and supported, reads column
     * 0 of each block and returns the names. Any exception caught by the general handler yields a
     * warning and an empty list.
     */
    @Override
    public ArrayList<String> getCatalogs(HiveJDBCStatement statement) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        
        ArrayList<String> catalogList = new ArrayList<String>();
        
        if (!isMultiCatalogEnabled()) {
            catalogList.add(m_settings.m_platformCatalog);
            return catalogList;
        }
        
        boolean isAsyncRequested = m_settings.m_enableAsyncModeForMetadataOperation
        && m_settings.m_platformVersionUtils.supportsAsyncModeForMetadataOperation(m_settings);
        
        TOperationHandle catalogRspHandle = null;
        HiveCatalogContext context = null;
        try
        {
            TGetCatalogsReq catalogReq = new TGetCatalogsReq();
            TGetCatalogsResp catalogResp = null;
            catalogReq.setSessionHandle(m_openSessionResp.getSessionHandle());

            if (isAsyncRequested){
                catalogReq.setRunAsyncIsSet(true);
                catalogReq.setRunAsync(true);
            }
            
            if(m_enableDirectResults)
            {
                catalogReq.setGetDirectResults(
                        new TSparkGetDirectResults((long)m_settings.m_rowsFetchedPerBlock));
            }
                        
            // Only one thread at a time sends a request through blocks locked on this client
            // object.
            synchronized (this)
            {
                catalogResp = m_client.GetCatalogs(catalogReq);
            }
            // The handle is kept before the status checks so the finally block can close it even
            // when the checks throw.
            catalogRspHandle = catalogResp.getOperationHandle();
            // Check for error response
            String operation = "GetCatalogs";
            checkIfRespNull(catalogResp, operation);
            checkResponseStatus(catalogResp.getStatus(), operation);
            
            // Save off the operation handle and result metadata
            TFetchResultsReq fetchReq = new TFetchResultsReq();
            fetchReq.setOperationHandle(catalogRspHandle);
            
            context = new HiveCatalogContext(this.m_settings, catalogResp);
            context.m_fetchResultsReq = fetchReq;
            context.m_hasOpenOperation = true;
            
            if(catalogResp.isSetDirectResults())
            {
                // Direct results in the response let the later status, fetch and close steps use
                // the embedded replies.
                context.handleDirectResultsResp(m_logger, catalogResp.getDirectResults());
            }
            
            storeQueryId(context, statement);
            
            // Async metadata calls must wait for completion before the first fetch.
            if (isAsyncRequested){
                context = (HiveCatalogContext)pollForOperationCompletion(context);
            }
            
            RowsetBuffer<HiveServer2BaseBuffer> results = makeRowsetBuffer(context);
            // Each fetch refills the same buffer, so names are copied out per block; the loop ends
            // when the server reports no more rows, by which point fetchNRows has closed the
            // operation.
            do
            {
                fetchNRows(context, results, m_settings.m_rowsFetchedPerBlock);
                catalogList.addAll(results.getBuffer().getStringColumn(CATALOGS_MD_RS_NAME_IDX));
            } while (context.m_serverHasMoreRows);
        }
        catch (TTransportException e)
        {
            throw handleTTransportException(e, "GetCatalogs");
        }
        catch (Exception e)
        {
            CoreUtils.postWarning(e, m_warningListener, WarningCode.GENERAL_WARNING, 
                    101, e.getLocalizedMessage(), 
                    m_logger, WarningsUtils.DO_NOT_SUPPRESS_WARNING_AS_DEBUG_LOG);
            HiveJDBCExceptionUtils.logException(e, m_logger);
            return new ArrayList<String>();
        }
        finally
        {
            // If no context was built, the raw handle is closed, and a null handle is ignored;
            // otherwise closeOperation runs, which does nothing when the operation is already
            // closed.
            if( null == context)
            {
                safeCloseOperation(catalogRspHandle);
            }
            else
            {
                closeOperation(context);
            }
        }
        return catalogList;
    }


    /**
     * Entry point with plain names: it uses DESCRIBE when configured, otherwise passes the names
     * as injected filters to the Thrift path. Failures become a warning and an empty list, except
     * communication-link failures, which are rethrown.
     */
    @Override
    public ArrayList<HiveCommonColumnMetadata> getColumns(String catalogName, String schemaName, String tableOrView,
            HiveJDBCStatement statement)
            throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        if(m_settings.m_getColumnsWithQuery) {
            return this.getColumnsWithDescribeQuery(catalogName, schemaName, tableOrView, statement);
        }

        Map<MetadataSourceColumnTag, String> injectedFilters = new HashMap<MetadataSourceColumnTag, String>();
        injectedFilters.put(MetadataSourceColumnTag.CATALOG_NAME, catalogName);
        injectedFilters.put(MetadataSourceColumnTag.SCHEMA_NAME, schemaName);
        injectedFilters.put(MetadataSourceColumnTag.TABLE_NAME, tableOrView);
        try {
            return this.getColumns(injectedFilters, null, statement);
        } catch (Exception e) {
            if(MetadataUtils.checkForCommunicationLinkFailure(e)){
                //Communication link failure exception needs to propagate to the wrapper code.
                throw (ErrorException) e;
            }
            CoreUtils.postWarning(e, m_warningListener, WarningCode.GENERAL_WARNING, 101, 
                    e.getLocalizedMessage(), m_logger, WarningsUtils.DO_NOT_SUPPRESS_WARNING_AS_DEBUG_LOG);
            HiveJDBCExceptionUtils.logException(e, m_logger);
            return new ArrayList<HiveCommonColumnMetadata>();
        }
    }

    /**
     * Builds a GetColumns request from parsed filters, fetches all blocks and turns each row into
     * column metadata, all under this object's lock. Under the DESCRIBE setting it returns null;
     * the String overload branches to DESCRIBE before it would get here.
     */
    @Override
    public ArrayList<HiveCommonColumnMetadata> getColumns(Map<MetadataSourceColumnTag, String> injectedFilters, ArrayList<String> patterns, HiveJDBCStatement statement) throws Exception
    {
        LogUtilities.logFunctionEntrance(m_logger);
        if(m_settings.m_getColumnsWithQuery) {
            return null;
        }
        String[] filters = parseFilters(injectedFilters, patterns);
        String catalogName = filters[FILTER_CATALOG_RESTRICTION_IDX];
        String schemaName = filters[FILTER_SCHEMA_RESTRICTION_IDX];
        String tableOrView = filters[FILTER_TABLE_RESTRICTION_IDX];
        String columnName = filters[FILTER_COLUMN_RESTRICTION_IDX];
        
        boolean isAsyncRequested = m_settings.m_enableAsyncModeForMetadataOperation
        && m_settings.m_platformVersionUtils.supportsAsyncModeForMetadataOperation(m_settings);
        
        synchronized(this)
        {
            TOperationHandle colRspHandle = null;
            HiveColumnContext context = null;
            try
            {
                ArrayList<HiveCommonColumnMetadata> list = new ArrayList<HiveCommonColumnMetadata>();
                TGetColumnsReq colReq = new TGetColumnsReq();
                TGetColumnsResp colResp = null;
                
                String platformCatalog = getCurrentCatalog();
                // Without multi-catalog the current catalog is sent even when a catalog filter was
                // given; with it, only a given filter is sent.
                if(!isMultiCatalogEnabled()) {
                    colReq.setCatalogName(platformCatalog);
                    colReq.setCatalogNameIsSet(true);
                } else if(null != catalogName) {
                    colReq.setCatalogName(catalogName);
                    colReq.setCatalogNameIsSet(true);
                }
                
                if(null != schemaName)
                {
                    colReq.setSchemaName(schemaName);
                    colReq.setSchemaNameIsSet(true);
                }
                
                if(null != tableOrView)
                {
                    colReq.setTableName(tableOrView);
                    colReq.setTableNameIsSet(true);
                }
                
                if(null != columnName)
                {
                    colReq.setColumnName(columnName);
                    colReq.setColumnNameIsSet(true);
                } 
                else if(m_settings.m_isSparkLivyServer)
                {
                    // Livy servers receive an explicit '%' as column name when no column filter
                    // exists.
                    colReq.setColumnName("%");
                    colReq.setColumnNameIsSet(true);
                }
                
                colReq.setSessionHandle(m_openSessionResp.getSessionHandle());
                colReq.setSessionHandleIsSet(true);
                
                if (isAsyncRequested){
                    colReq.setRunAsyncIsSet(true);
                    colReq.setRunAsync(true);
                }
                
                if(m_enableDirectResults)
                {
                    colReq.setGetDirectResults(
                            new TSparkGetDirectResults((long)m_settings.m_rowsFetchedPerBlock));
                }
                colResp = m_client.GetColumns(colReq);
                colRspHandle = colResp.getOperationHandle();
                
                // Check for error response
                String operation = "GetColumns";
                checkIfRespNull(colResp, operation);
                checkResponseStatus(colResp.getStatus(), operation);
                
                // A null handle after a success status is reported as a GetColumns call error with
                // unknown details.
                if (null != colRspHandle)
                {
                    ArrayList<String> tableNames = new ArrayList<String>();
                    ArrayList<String> columnNames = new ArrayList<String>();
                    ArrayList<String> typeNames = new ArrayList<String>();
                    // Tracks the last seen table so the DESCRIBE list and its index restart for
                    // each new table; without multi-catalog the catalog part stays the platform
                    // catalog.
                    String lastCatalogName = isMultiCatalogEnabled() ? "" : platformCatalog;
                    String lastSchemaName = "";
                    String lastTableName = "";
                    // Position within the current table's DESCRIBE output; it advances once per
                    // row, including rows skipped by catalog filtering, so it stays aligned with
                    // column order.
                    int typeNameQualifierIndex = 0;
                    int rowCount = 0;
                    // DESCRIBE result for the current table, fetched on the first row whose type
                    // may carry a qualifier and reset to null for each new table.
                    ArrayList<String> typeNameQualifiedQueryList = null;
                    String typeName = "";
                    
                    // Save off the operation handle and result metadata
                    TFetchResultsReq fetchReq = new TFetchResultsReq();
                    fetchReq.setOperationHandle(colRspHandle);
                    
                    context = new HiveColumnContext(this.m_settings, colResp);
                    context.m_fetchResultsReq = fetchReq;
                    context.m_hasOpenOperation = true;
                    
                    if(colResp.isSetDirectResults())
                    {
                        context.handleDirectResultsResp(m_logger, colResp.getDirectResults());
                    }
                    
                    storeQueryId(context, statement);
                    
                    if (isAsyncRequested){
                        context = (HiveColumnContext)pollForOperationCompletion(context);
                    }
                    
                    RowsetBuffer<HiveServer2BaseBuffer> results = makeRowsetBuffer(context);
                    do
                    {
                        // The buffer object is the same across blocks; fetchNRows refills it in
                        // place, so columns are read after each fetch.
                        HiveServer2BaseBuffer buffer = results.getBuffer();
                        fetchNRows(context, results, m_settings.m_rowsFetchedPerBlock);

                        // Determine the number of rows in Metadata ResultSet
                        int count = buffer.getNumRowsInBuffer();

                        // get column names and type names from the resultset  
                        final List<String> columns = buffer.getStringColumn(COLS_MD_RS_COLUMN_NAME_IDX);
                        final List<String> types = buffer.getStringColumn(COLS_MD_RS_TYPE_NAME_IDX);
                        final List<String> remarks = buffer.getStringColumn(COLS_MD_RS_REMARKS_IDX);
                        List<String> rowCatalogNames = buffer.getStringColumn(COLS_MD_RS_CATALOG_NAME_IDX);
                        List<String> rowSchemaNames = buffer.getStringColumn(COLS_MD_RS_SCHEMA_NAME_IDX);
                        List<String> rowTableNames = buffer.getStringColumn(COLS_MD_RS_TABLE_NAME_IDX);
                        // Unless the server reports correct nullability, every column is reported as NULLABLE.
                        List<Integer> nullables = new ArrayList<Integer>(
                                Collections.nCopies(columns.size(), Nullable.NULLABLE.getIntValue()));
                        // The setting is a Boolean that may be null; only an explicit true makes
                        // the server's nullability column replace the NULLABLE defaults.
                        if (null != m_settings.m_isServerReturnsCorrectNullability
                                && m_settings.m_isServerReturnsCorrectNullability)
                        {
                            nullables = buffer.getIntColumn(COLS_MD_RS_NULLABLE_IDX);
                        }
                        
                        for(int currentRow = 0; currentRow < count; ++currentRow) {
                            // With multi-catalog each row names its own catalog; otherwise the
                            // platform catalog held in lastCatalogName is used.
                            String currentCatalogName = isMultiCatalogEnabled() ? rowCatalogNames.get(currentRow) : lastCatalogName;
                            
                            //When setting is enabled, filter catalogs to only return current catalog
                            if (m_settings.m_forceCurrentCatalogOnlyForCatalogFunc &&
                                    mismatchedCatalogOrTempCatalog(platformCatalog, currentCatalogName)) {
                                  // The index still advances for a skipped row so later rows of
                                  // the same table keep their DESCRIBE positions.
                                  typeNameQualifierIndex++;
                                  continue;
                              }
                            String currentSchemaName = rowSchemaNames.get(currentRow);
                            String currentTableName = rowTableNames.get(currentRow);
                            //If new database and table, record typeNameQualifierIndex
                            if (!lastCatalogName.equals(currentCatalogName) || !lastSchemaName.equals(currentSchemaName) 
                                    || !lastTableName.equals(currentTableName)) { 
                                lastCatalogName = currentCatalogName;
                                lastSchemaName = currentSchemaName;
                                lastTableName = currentTableName;
                                typeNameQualifierIndex = 0;
                                typeNameQualifiedQueryList = null;
                            }
                            
                            // Only DECIMAL, VARCHAR or CHAR types (CHAR also matches VARCHAR) on
                            // servers without qualified type names take the DESCRIBE path; e.g.
                            // DECIMAL for a table's second column takes the second DESCRIBE entry,
                            // such as DECIMAL(10,2).
                            if ((types.get(currentRow).contains("DECIMAL") 
                                || types.get(currentRow).contains("VARCHAR") 
                                || types.get(currentRow).contains("CHAR")) 
                                    && !m_settings.m_platformVersionUtils.supportsQualifiedTypeNames(
                                            m_settings.m_serverVersion))
                            {
                                // Only return DESCRIBE TABLE if server does not return qualified typenames
                                // and there is a data type that could be impacted by a qualifier
                                // (assuming always use qualifer if set)
                                if (null == typeNameQualifiedQueryList)
                                {
                                    typeNameQualifiedQueryList = getQualifiedTypeNames(currentSchemaName, currentTableName, statement);
                                }
                                
                                // If exception occurred during DESCRIBE TABLE, should not blow up everything
                                if (typeNameQualifiedQueryList.size() > 0)
                                {
                                    typeName = typeNameQualifiedQueryList.get(typeNameQualifierIndex);
                                }
                                else
                                {
                                    typeName = types.get(currentRow);
                                }
                            }
                            else
                            {
                                typeName = types.get(currentRow);
                            }
                            
                            // Livy type names are upper-cased and mapped to Hive type names before
                            // the checks below.
                            if (this.m_settings.m_isSparkLivyServer) {
                                typeName = DataTypeUtilities.mapLivyTypeNameToHiveTypeName(
                                        typeName.toUpperCase(), this.m_settings);
                            }
                            // Complex types are upper-cased as a whole, e.g. array<int> becomes
                            // ARRAY<INT>.
                            if(typeName.toUpperCase().contains("ARRAY<") ||
                                    typeName.toUpperCase().contains("STRUCT<") ||
                                    typeName.toUpperCase().contains("MAP<") ||
                                    typeName.toUpperCase().contains("UNIONTYPE<"))
                            {
                                typeName = typeName.toUpperCase();
                            }
                            
                            // A row that cannot be turned into metadata is skipped with a warning
                            // naming schema, table, column and type, so one bad column does not
                            // fail the whole call.
                            try{
                            list.add(DataTypeUtilities.createColumn(currentCatalogName,
                                        currentSchemaName, currentTableName, columns.get(currentRow),
                                        remarks.get(currentRow),
                                        DataTypeUtilities.mapHiveTypeNameToSqltype(
                                                typeName, 2,
                                                m_settings),
                                        typeName, 2,
                                        nullables.get(currentRow), m_settings));
                            } catch(Exception ex) {
                                m_warningListener.postWarning(new Warning(WarningCode.GENERAL_WARNING,
                                        101,
                                        HiveJDBCMessageKey.CREATE_COLUMN_METADATA_ERR.name(),
                                            new String[] { currentSchemaName, currentTableName, columns.get(currentRow), typeName }));
                            }
                            typeNameQualifierIndex++;
                        }
                    } while (context.m_serverHasMoreRows);
                    
                }
                else
                {
                    throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.GETCOLUMNS_API_CALL_ERR.name(), new String[]{"Unknown", "Unknown"});
                }
                return list;
            }
            catch (TTransportException e)
            {
                throw handleTTransportException(e, "GetColumns");
            }
            catch (Exception e)
            {
                // Other exceptions propagate unchanged; the String overload turns them into
                // warnings.
                throw e;
            }
            finally
            {
                if( null == context)
                {
                    safeCloseOperation(colRspHandle);
                }
                else
                {
                    closeOperation(context);
                }
            }
        }
    }

    /**
     * Read under the settings lock because runSetCatalog updates the same field under that lock.
     */
    @Override
    public String getCurrentCatalog()
    {
        synchronized (m_settings)
        {
            return m_settings.m_catalog;
        }
    }
    
    @Override
    public String getCurrentSchema()
    {
        // Same locking as getCurrentCatalog; runSetSchema and setCurrentSchema write this field
        // under the lock.
        synchronized (m_settings) {
            return m_settings.m_Schema;
        }
    }

    /**
     * Reads one value from the current row of the current buffer, using the SQL type recorded for
     * that column; the query text passed along is redacted according to the settings.
     */
    @Override
    public boolean getData(int columnToGet, long sourceColumn, long columnSize, DataWrapper data, HiveExecutionContext context, CurrentBufferContext bufferContext)
        throws ErrorException
    {
        IHiveServerBuffer buffer = bufferContext.m_currentBuffer.m_buffer;
        short columnType = bufferContext.m_columnTypes[columnToGet];

        return buffer.getData(columnToGet, sourceColumn, columnSize, data,
            bufferContext.m_currentRowInBuffer, columnType,
            CoreUtils.redactQuery(context.m_operation, m_settings), m_settings);
    }

    public String getDelegationToken(String owner, String renewer) throws ErrorException
    {
        // Requests a delegation token for owner and renewer on the current session; status
        // failures and Thrift failures both become GET_DELEGATION_TOKEN_ERR with the owner and
        // renewer as arguments.
        LogUtilities.logFunctionEntrance(m_logger);
        // Get the token
        TGetDelegationTokenReq delegationReq =
            new TGetDelegationTokenReq(m_openSessionResp.getSessionHandle(), owner, renewer);
        try
        {
            TGetDelegationTokenResp resp = m_client.GetDelegationToken(delegationReq);
            checkResponseStatus(resp.getStatus(), HiveJDBCMessageKey.GET_DELEGATION_TOKEN_ERR.name(), new String[]{resp.getStatus().toString(), owner, renewer});
            return resp.getDelegationToken();
        }        
        catch (TException e)
        {
            ErrorException exp = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.GET_DELEGATION_TOKEN_ERR.name(), new String[]{e.getMessage(), owner, renewer});
            exp.initCause(e);
            throw exp;
        }
    }

    @Override
    public DatabaseMetadataInfo getDatabaseMetadataInfo()
    {
        return dbmdInfo;
    }

    /**
     * @param names         List of filters for catalog/schema/table.
     * @param statement     HiveJDBCStatement for tracing query (optional). 
     * @return a context for execution.
     * @throws ErrorException on API failure.
     * @throws HivePkFkAPINotSupportedException exception when fail to find server supports internal called procedure.
     */
    public HiveForeignKeyContext GetForeignKeys(ArrayList<String> names, HiveJDBCStatement statement)
        throws ErrorException, HivePkFkAPINotSupportedException
    {
        // Unlike the other metadata calls, this returns an unfetched context. When asynchronous
        // key calls are requested and supported, the context is returned without polling;
        // otherwise it is polled to completion here. A server that does not know the call raises
        // UNKNOWN_METHOD, which becomes HivePkFkAPINotSupportedException.
        LogUtilities.logFunctionEntrance(m_logger);
        try
        {
            TGetCrossReferenceReq reqFk = new TGetCrossReferenceReq();
            TGetCrossReferenceResp respFk = null;
            
            boolean isAsyncRequested = m_settings.m_AsyncExecPKFk
                    && m_settings.m_platformVersionUtils.supportsAsynchronousOperations(m_settings.m_serverVersion);

            if (isAsyncRequested) {
                reqFk.setRunAsyncIsSet(true);
                reqFk.setRunAsync(true);
            }

            if (m_enableDirectResults) {
                reqFk.setGetDirectResults(new TSparkGetDirectResults((long) m_settings.m_rowsFetchedPerBlock));
            }

            // Only send the parent catalog name if more than one catalog is supported
            if (isMultiCatalogEnabled()) {
                // The parent catalog is sent only with multi-catalog; the foreign catalog below is
                // sent whenever it is given.
                String catalogName = names.get(PK_CATALOG_RESTRICTION_IDX);
                if (null != catalogName) {
                    reqFk.setParentCatalogName(catalogName);
                    reqFk.setParentCatalogNameIsSet(true);
                }
            }

            String schemaName = names.get(PK_SCHEMA_RESTRICTION_IDX);
            if (null != schemaName) {
                reqFk.setParentSchemaName(schemaName);
                reqFk.setParentSchemaNameIsSet(true);
            }

            String tableName = names.get(PK_TABLE_RESTRICTION_IDX);
            if (null != tableName) {
                reqFk.setParentTableName(tableName);
                reqFk.setParentTableNameIsSet(true);
            }

            String foreignCatalogName = names.get(FK_CATALOG_RESTRICTION_IDX);
            if (null != foreignCatalogName) {
                reqFk.setForeignCatalogName(foreignCatalogName);
                reqFk.setForeignCatalogNameIsSet(true);
            }

            schemaName = names.get(FK_SCHEMA_RESTRICTION_IDX);
            if (null != schemaName) {
                reqFk.setForeignSchemaName(schemaName);
                reqFk.setForeignSchemaNameIsSet(true);
            }

            tableName = names.get(FK_TABLE_RESTRICTION_IDX);
            if (null != tableName) {
                reqFk.setForeignTableName(tableName);
                reqFk.setForeignTableNameIsSet(true);
            }

            // Setting the session handle and sending share the client lock.
            synchronized (this) {
                reqFk.setSessionHandle(this.m_openSessionResp.getSessionHandle());
                respFk = m_client.GetCrossReference(reqFk);
            }
            
            // Save off the operate handle and result metadata
            HiveForeignKeyContext context = new HiveForeignKeyContext(this.m_settings, respFk);
            
            // A missing handle means the call failed; the error carries the status code and
            // message.
            if (null == context.getOperationHandle())
            {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.API_CALL_ERR.name(), new String[] { context.m_operation, 
                        Integer.toString(respFk.getStatus().getErrorCode()), respFk.getStatus().getErrorMessage()});
            }
            
            // Save off the operation handle and result metadata
            context.m_fetchResultsReq = new TFetchResultsReq();
            context.m_fetchResultsReq.setOperationHandle(context.getOperationHandle());
            if(respFk.isSetDirectResults())
            {
                context.handleDirectResultsResp(m_logger, respFk.getDirectResults());
            }
            
            storeQueryId(context, statement);
            
            return isAsyncRequested? context :
                (HiveForeignKeyContext)pollForOperationCompletion(context);
        }
        catch (TApplicationException e)
        {
            if (TApplicationException.UNKNOWN_METHOD == e.getType())
            {
                throw new HivePkFkAPINotSupportedException();
            }
            
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.API_CALL_ERR.name(), e.getMessage());
        }
        catch (TTransportException e)
        {
            throw handleTTransportException(e, "GetForeignKeys");
        }
        catch (ErrorException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            ErrorException exp = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.API_CALL_ERR.name(), e.getMessage());
            exp.initCause(e);
            throw exp;
        }
    }

    /**
     * Runs GetFunctions with '%' as function name when none is given, fetches all rows and builds
     * one source row per function. The catalog column is used only with multi-catalog; otherwise
     * the current catalog is reported. Failures other than transport errors produce a warning and
     * an empty list.
     */
    @Override
    public ArrayList<HiveCommonFunctionsMetadataSourceRow> getFunctions(Map<MetadataSourceColumnTag, String> injectedFilters, ArrayList<String> patterns, HiveJDBCStatement statement) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        
        ArrayList<HiveCommonFunctionsMetadataSourceRow> list = new ArrayList<HiveCommonFunctionsMetadataSourceRow>();
        String platformCatalog = getCurrentCatalog();
        String[] filters = parseFilters(injectedFilters, patterns);
        String catalogName = filters[FILTER_CATALOG_RESTRICTION_IDX];
        String schemaName = filters[FILTER_SCHEMA_RESTRICTION_IDX];
        String functionName = filters[FILTER_FUNCTION_RESTRICTION_IDX];
        
        boolean isAsyncRequested = m_settings.m_enableAsyncModeForMetadataOperation
        && m_settings.m_platformVersionUtils.supportsAsyncModeForMetadataOperation(m_settings);
        
        synchronized(this)
        {
        	TOperationHandle funcRspHandle = null;
            HiveFunctionContext context = null;
            try
            {
                TGetFunctionsReq funcReq = new TGetFunctionsReq();
                TGetFunctionsResp funcResp = null;
                TGetResultSetMetadataReq rsmdReq = null;
                
                if (isMultiCatalogEnabled() && null != catalogName)
                {
                	funcReq.setCatalogName(catalogName);
                	funcReq.setCatalogNameIsSet(true);
                }
                
                if(null != schemaName)
                {
                    funcReq.setSchemaName(schemaName);
                    funcReq.setSchemaNameIsSet(true);
                }
                
                if(null != functionName)
                {
                    funcReq.setFunctionName(functionName);
                    funcReq.setFunctionNameIsSet(true);
                }
                else
                {
                    // get All function names
                    funcReq.setFunctionName("%");
                    funcReq.setFunctionNameIsSet(true);
                }
                
                if(m_enableDirectResults)
                {
                    funcReq.setGetDirectResults(
                            new TSparkGetDirectResults((long)m_settings.m_rowsFetchedPerBlock));
                }
                
                funcReq.setSessionHandle(m_openSessionResp.getSessionHandle());
                
                if (isAsyncRequested){
                    funcReq.setRunAsyncIsSet(true);
                    funcReq.setRunAsync(true);
                }
                
                synchronized (this)
                {
                    funcResp = m_client.GetFunctions(funcReq);
                }
                funcRspHandle = funcResp.getOperationHandle();
                rsmdReq = new TGetResultSetMetadataReq();
                rsmdReq.setOperationHandle(funcResp.getOperationHandle());
                // Check for error response
                String operation = "GetFunctions";
                checkIfRespNull(funcResp, operation);
                checkResponseStatus(funcResp.getStatus(), operation);
                
                if (null != funcRspHandle)
                {
                	
                    // Save off the operation handle and result metadata
                    TFetchResultsReq fetchReq = new TFetchResultsReq();
                    fetchReq.setOperationHandle(funcRspHandle);
                    
                    context = new HiveFunctionContext(this.m_settings, funcResp);
                    context.m_fetchResultsReq = fetchReq;
                    context.m_hasOpenOperation = true;
                    
                    if(funcResp.isSetDirectResults())
                    {
                        context.handleDirectResultsResp(m_logger, funcResp.getDirectResults());
                    }
                    
                    storeQueryId(context, statement);
                    
                    if (isAsyncRequested){
                        context = (HiveFunctionContext)pollForOperationCompletion(context);
                    }
                    
                    RowsetBuffer<HiveServer2BaseBuffer> results = makeRowsetBuffer(context);
                    do
                    {
                        fetchNRows(context, results, m_settings.m_rowsFetchedPerBlock);
                        List<String> catResults = results.getBuffer().getStringColumn(FUNCTIONS_MD_RS_CATALOG_IDX);
                        List<String> schResults = results.getBuffer().getStringColumn(FUNCTIONS_MD_RS_SCHEMA_IDX);
                        List<String> funResults = results.getBuffer().getStringColumn(FUNCTIONS_MD_RS_NAME_IDX);
                        List<String> comResults = results.getBuffer().getStringColumn(FUNCTIONS_MD_RS_COMMENT_IDX);
                        List<Integer> typeResults = results.getBuffer().getIntColumn(FUNCTIONS_MD_RS_TYPE_IDX);
                        List<String> specificNameResults = results.getBuffer().getStringColumn(FUNCTIONS_MD_RS_SPECIFIC_NAME_IDX);
                        
                        for (int i = 0; results.getBuffer().getNumRowsInBuffer() > i; i++)
                        {
                            list.add(new HiveCommonFunctionsMetadataSourceRow(
                                    isMultiCatalogEnabled() ? catResults.get(i) : platformCatalog,
                                    schResults.get(i),
                                    funResults.get(i),
                                    comResults.get(i),
                                    typeResults.get(i),
                                    specificNameResults.get(i)));
                        }
                    } while (context.m_serverHasMoreRows);
                }
                else
                {
                    throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.API_CALL_ERR.name(), new String[]{"GetFunctions", "Unknown", "Unknown"});
                }
                return list;
            }
            catch (TTransportException e)
            {
                throw handleTTransportException(e, "getFunctions");
            }
            catch (Exception e)
            {
                CoreUtils.postWarning(e, m_warningListener, WarningCode.GENERAL_WARNING, 
                    101, e.getLocalizedMessage(), m_logger, WarningsUtils.DO_NOT_SUPPRESS_WARNING_AS_DEBUG_LOG);
                HiveJDBCExceptionUtils.logException(e, m_logger);
                return new ArrayList<HiveCommonFunctionsMetadataSourceRow>();
            }
            finally
            {
                if( null == context)
                {
                    safeCloseOperation(funcRspHandle);
                }
                else
                {
                    closeOperation(context);
                }
            }
        }
    }

    @Override
    public ILogger getLogger() {
        return m_logger;
    }
    
    /**
     * @param names         List of filters for catalog/schema/table.
     * @param statement     HiveJDBCStatement for tracing query (optional). 
     * @return a context for execution.
     * @throws ErrorException on API failure.
     * @throws HivePkFkAPINotSupportedException exception when fail to find server supports internal called procedure.
     */
    public HivePrimaryKeyContext GetPrimaryKeys(ArrayList<String> names, HiveJDBCStatement statement)
        throws ErrorException, HivePkFkAPINotSupportedException
    {
        // Same request-and-context flow as GetForeignKeys for a single table, using positions 0 to
        // 2 of the names list; the context is returned unfetched.
        LogUtilities.logFunctionEntrance(m_logger);
        try
        {
            TGetPrimaryKeysReq req = new TGetPrimaryKeysReq();
            TGetPrimaryKeysResp resp = null;
            
            boolean isAsyncRequested = m_settings.m_AsyncExecPKFk
                    && m_settings.m_platformVersionUtils.supportsAsynchronousOperations(m_settings.m_serverVersion);
            
            if (isAsyncRequested){
                req.setRunAsyncIsSet(true);
                req.setRunAsync(true);
            }
            
            // This request also marks the direct-results field as set explicitly before assigning
            // it.
            if (m_enableDirectResults){
                req.setGetDirectResultsIsSet(true);
                req.setGetDirectResults(new TSparkGetDirectResults((long) m_settings.m_rowsFetchedPerBlock));
            }
            
            // Only send the catalog name if more than one catalog is supported
            if (isMultiCatalogEnabled())
            {
                String catalogName = names.get(PK_CATALOG_RESTRICTION_IDX);
                if (null != catalogName)
                {
                    req.setCatalogName(catalogName);
                    req.setCatalogNameIsSet(true);
                }
            }
            
            String schemaName = names.get(PK_SCHEMA_RESTRICTION_IDX);
            if (null != schemaName)
            {
                req.setSchemaName(schemaName);
                req.setSchemaNameIsSet(true);
            }
            String tableName = names.get(PK_TABLE_RESTRICTION_IDX);
            if (null != tableName)
            {
                req.setTableName(tableName);
                req.setTableNameIsSet(true);
            }
            
            synchronized (this)
            {
                req.setSessionHandle(this.m_openSessionResp.getSessionHandle());
                resp = m_client.GetPrimaryKeys(req);
            }
            
            // Save off the operate handle and result metadata
            HivePrimaryKeyContext context = new HivePrimaryKeyContext(this.m_settings, resp);
            
            if (null == context.getOperationHandle())
            {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.API_CALL_ERR.name(), new String[] { context.m_operation, 
                        Integer.toString(resp.getStatus().getErrorCode()), resp.getStatus().getErrorMessage()});
            }

            // Save off the operation handle and result metadata
            context.m_fetchResultsReq = new TFetchResultsReq();
            context.m_fetchResultsReq.setOperationHandle(context.getOperationHandle());
            if(resp.isSetDirectResults())
            {
                context.handleDirectResultsResp(m_logger, resp.getDirectResults());
            }
            
            storeQueryId(context, statement);
            
            return isAsyncRequested? context :
                (HivePrimaryKeyContext)pollForOperationCompletion(context);
        }
        catch (TApplicationException e)
        {
            if (TApplicationException.UNKNOWN_METHOD == e.getType())
            {
            	throw new HivePkFkAPINotSupportedException();
            }
            
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.API_CALL_ERR.name(), e.getMessage());
        }
        catch (TTransportException e)
        {
            throw handleTTransportException(e, "GetPrimaryKeys");
        }
        catch (ErrorException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            ErrorException exp = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.API_CALL_ERR.name(), e.getMessage());
            exp.initCause(e);
            throw exp;
        }
    }

    /**
     * Turns the result schema into column metadata: each column takes its first type entry, maps
     * its primitive type to a SQL type, and gets its type name from fullColumnTypeNameBuilder. A
     * missing schema, as for statements without result sets, yields an empty list.
     */
    @Override
    public ArrayList<ColumnMetadata> getResultSetMetadata(HiveOperationContext context)
            throws ErrorException
    {
        try
        {
            TGetResultSetMetadataResp resp = getResultSetMetadataInternal(context);

            /* Handle schema less results e.g. 'USE schema_name;' */
            if (null == resp.getSchema())
            {
                return new ArrayList<ColumnMetadata>();
            }

            ArrayList<ColumnMetadata> mdlist = new ArrayList<ColumnMetadata>(resp.getSchema().getColumns().size());
            for (TColumnDesc c : resp.getSchema().getColumns())
            {
                // Only the first type entry is read, so nested types are named without their
                // element types.
                TTypeEntry te = c.getTypeDesc().getTypes().get(0);
                
                // Servers with null type metadata issues report USER_DEFINED_TYPE; treat it as BOOLEAN.
                if (m_settings.m_platformVersionUtils.hasIssueWithNullTypeMetadata(m_settings.m_serverVersion)
                    && te.isSetPrimitiveEntry() && te.getPrimitiveEntry().getType().equals(TTypeId.USER_DEFINED_TYPE)) {
                    // The rewrite changes the type entry inside the response object itself.
                    te.getPrimitiveEntry().setType(TTypeId.BOOLEAN_TYPE);
                }
                String nested = fullColumnTypeNameBuilder(te); 
                // The catalog comes from the driver singleton; schema, table and remarks stay null
                // and every column is NULLABLE.
                mdlist.add(DataTypeUtilities.createColumn(
                        ((HiveJDBCCommonDriver)DSIDriverSingleton.getInstance()).getCatalogName(), null,
                        null, c.getColumnName(), null, DataTypeUtilities
                                .mapHiveTypeToSqlType(
                                    te.getPrimitiveEntry().getType()),
                        nested, 2, Nullable.NULLABLE.getIntValue(), 
                            m_settings));
            }
            return mdlist;
        }
        catch (ErrorException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            String errMsg = "Metadata Result Set Error";
            if(null != e.getMessage() && !e.getMessage().isEmpty()){
                errMsg = errMsg + ": " + e.getMessage();
            }
            ErrorException exp = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_METADATA_RESULTSET_ERR.name(), errMsg);
            exp.initCause(e);
            throw exp;
        }
    }
    
    /**
     * Overridable factory for the context each executeStatement call fills in.
     */
    protected HiveExecutionContext createExecutionContext()
    {
        return new HiveExecutionContext(m_settings);
    }
    
    /**
     * Gets result set metadata from direct results or from a GetResultSetMetadata call, turns an
     * error status into a cancel or metadata exception after closing the operation, and records
     * Arrow and LZ4 details on the context. makeRowsetBuffer reads those details, so this must run
     * before the buffer is made whenever results may be Arrow-based.
     */
    protected TGetResultSetMetadataResp getResultSetMetadataInternal(HiveOperationContext context)
        throws TException, OperationCanceledException, ErrorException
    {
    	LogUtilities.logFunctionEntrance(m_logger, context);
        try 
        {
            TGetResultSetMetadataResp resp;
            // The embedded reply is read each time this runs; the flag is left as it is.
            if (context.m_hasDRGetRsmdResp)
            {
                // DirectResults shortcut - use the TGetResultSetMetadataResp from the TExecuteStatementResp
                // This does not send a message to the server
                LogUtilities.logDebug("Using result set metadata from direct results response", m_logger);
                resp = context.m_directResults.getResultSetMetadata();
            }
            else 
            {
                TGetResultSetMetadataReq req = new TGetResultSetMetadataReq();
                req.setOperationHandle(context.getOperationHandle());
                resp = m_client.GetResultSetMetadata(req);
            }
            
            if (TStatusCode.ERROR_STATUS == resp.getStatus().getStatusCode())
            {
                try
                {
                    // QueryCanceled exception is a potential error status, verify the reason for ERROR_STATUS.
                    if (null != resp.getStatus().getErrorMessage())
                    {
                        String uppercaseErrorMsg = resp.getStatus().getErrorMessage().toUpperCase();
                        if (uppercaseErrorMsg.contains("CANCELED") || uppercaseErrorMsg.contains("CANCELLED"))
                        {
                            /* If the message is of type "Query # has been cancelled by the user or 
                             * by an administrator" then do not throw an ErrorException.
                             */
                            throw new OperationCanceledException(
                                    101,
                                    HiveJDBCMessageKey.HIVE_QUERY_EXE_CANCEL.name());
                        }
                    }
    
                    throw buildExceptionFromTStatus(resp.getStatus(),
                        HiveJDBCMessageKey.HIVE_METADATA_RESULTSET_ERR.name(),
                        new String[] { resp.getStatus().getErrorMessage() });
                }
                finally
                {
                    /* We will not be saving or returning the buffer contents in this early return,
                     * so close the operation and reclaim its resources. */
                    closeOperation(context);
                }
            }
            
            // Arrow and URL result formats both switch the context to Arrow buffers and keep the
            // schema columns for decoding.
            if (TSparkRowSetType.ARROW_BASED_SET == resp.getResultFormat() ||
                TSparkRowSetType.URL_BASED_SET == resp.getResultFormat()) 
            {
                context.m_rsMdColumns = resp.getSchema().getColumns();
                context.m_hasArrowResults = true;
            }
            
            // Compression is taken from every response, not only Arrow ones.
            context.m_isLz4Compressed = resp.isLz4Compressed();
                
            return resp;
        }
        catch (TTransportException e)
        {
            throw handleTTransportException(e, "GetResultSetMetadata for query \""
                + CoreUtils.redactQuery(context.m_operation, m_settings) + "\"");
        }
    }

    /**
     * Two paths: the Thrift GetSchemas call, or SHOW DATABASES when configured or when the
     * connection type is Impala. The Thrift path filters rows to the current catalog when forced
     * and wraps every failure as a schema metadata error; the query path returns an empty list for
     * a filter naming another catalog and reports all databases under the current catalog.
     */
    @Override
    public ArrayList<HiveCommonSchemasMetadataSourceRow> getSchemas(Map<MetadataSourceColumnTag, String> injectedFilters,
            ArrayList<String> patterns, HiveJDBCStatement statement) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // NOTE that argument schemaFilter is not considered 
        // since the ODBC Api's treat the string as a pattern but Hive does not use it as a filter
        String catalogFilter = parseFilters(injectedFilters, patterns)[FILTER_CATALOG_RESTRICTION_IDX];
        String platformCatalog = getCurrentCatalog();
        
        ArrayList<HiveCommonSchemasMetadataSourceRow> list = new ArrayList<HiveCommonSchemasMetadataSourceRow>();
        if (!m_settings.m_getSchemasWithQuery && !m_settings.m_connDBType.equalsIgnoreCase(IMPALA_SERVER_NAME))
        {
            boolean isAsyncRequested = m_settings.m_enableAsyncModeForMetadataOperation
                    && m_settings.m_platformVersionUtils.supportsAsyncModeForMetadataOperation(m_settings);
            TOperationHandle schemaRspHandle = null;
            HiveSchemaContext context = null;
            
            synchronized (this)
            {
                try
                {
                    TGetSchemasReq schemaReq = new TGetSchemasReq();
                    TGetSchemasResp schemaResp = null;
                    
                    boolean isMultiCatalogEnabled = isMultiCatalogEnabled();
                    if (!isMultiCatalogEnabled)
                    {
                        schemaReq.setCatalogName(platformCatalog);
                        schemaReq.setCatalogNameIsSet(true);
                    }
                    else if (null != catalogFilter)
                    {
                        schemaReq.setCatalogName(catalogFilter);
                        schemaReq.setCatalogNameIsSet(true);
                    }
                    
                    schemaReq.setSessionHandle(m_openSessionResp.getSessionHandle());
                    schemaReq.setSessionHandleIsSet(true);
                    if(m_enableDirectResults)
                    {
                        schemaReq.setGetDirectResults(
                                new TSparkGetDirectResults((long)m_settings.m_rowsFetchedPerBlock));
                    }
                    
                    if (isAsyncRequested){
                        schemaReq.setRunAsyncIsSet(true);
                        schemaReq.setRunAsync(true);
                    }
                    
                    synchronized (this)
                    {
                        schemaResp = m_client.GetSchemas(schemaReq);
                    }
                    schemaRspHandle = schemaResp.getOperationHandle();
                    // Check for error response
                    String operation = "GetSchemas";
                    checkIfRespNull(schemaResp, operation);
                    checkResponseStatus(schemaResp.getStatus(), operation);
                    
                    if (null != schemaRspHandle)
                    {
                        // Save off the operation handle and result metadata
                        TFetchResultsReq fetchReq = new TFetchResultsReq();
                        fetchReq.setOperationHandle(schemaRspHandle);
                        
                        context = new HiveSchemaContext(this.m_settings, schemaResp);
                        context.m_fetchResultsReq = fetchReq;
                        context.m_hasOpenOperation = true;
                        
                        if(schemaResp.isSetDirectResults())
                        {
                            context.handleDirectResultsResp(m_logger, schemaResp.getDirectResults());
                        }
                        
                        storeQueryId(context, statement);
                        
                        if (isAsyncRequested){
                            context = (HiveSchemaContext)pollForOperationCompletion(context);
                        }
                        
                        RowsetBuffer<HiveServer2BaseBuffer> results = makeRowsetBuffer(context);
                        do
                        {
                            fetchNRows(context, results, m_settings.m_rowsFetchedPerBlock);
                            List<String> schNames = results.getBuffer().getStringColumn(SCHEMA_MD_RS_SCHEMA_IDX);
                            List<String> catNames = results.getBuffer().getStringColumn(SCHEMA_MD_RS_CATALOG_IDX);
                            for (int i = 0; results.getBuffer().getNumRowsInBuffer() > i; i++)
                            {
                                if (m_settings.m_forceCurrentCatalogOnlyForCatalogFunc &&
                                       mismatchedCatalogOrTempCatalog(platformCatalog, catNames.get(i))) {
                                   continue;
                                }
                                list.add(new HiveCommonSchemasMetadataSourceRow(
                                        isMultiCatalogEnabled ? catNames.get(i) : platformCatalog,
                                        schNames.get(i)));
                            }
                        } while (context.m_serverHasMoreRows);
                    }
                    else
                    {
                        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                            HiveJDBCMessageKey.API_CALL_ERR.name(), new String[]{"getSchemas", "Unknown", "Unknown"});
                    }
                }
                catch (TTransportException e)
                {
                    throw handleTTransportException(e, "GetSchemas");
                }
                catch (Exception e)
                {
                    // The ErrorException's text is loaded from the driver's message source before
                    // it becomes the cause of the wrapped error.
                    if (e instanceof ErrorException)
                    {
                        ((ErrorException) e)
                            .loadMessage(DSIDriverSingleton.getInstance().getMessageSource(),
                            DSIDriverSingleton.getInstance().getLocale());
                    }
                    ErrorException exp = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                            HiveJDBCMessageKey.HIVE_METADATA_SCHEMA_ERR.name(), "Schema Metadata Error");
                    exp.initCause(e);
                    throw exp;
                }
                finally
                {
                    if( null == context)
                    {
                        safeCloseOperation(schemaRspHandle);
                    }
                    else
                    {
                        closeOperation(context);
                    }
                }
            }
            
            return list;
            
        }
        else
        {
            try
            {
                // Enforce Catalog Filtering by checking argument
                if (m_settings.m_forceCurrentCatalogOnlyForCatalogFunc &&
                        isNonCurrentCatalog(platformCatalog, catalogFilter))
                {
                    // With forced current-catalog filtering, a filter naming another catalog gives
                    // an empty list; a null or empty filter does not.
                    return list;
                }
                // The returned names are already sorted by runCatalogFunction.
                ArrayList<String> currentSchemas = runCatalogFunction(SHOW_DATABASES_STRING, SHOW_DATABASES_RESULT_COLUM_IDX);
    
                for (String schema : currentSchemas)
                {
                    list.add(new HiveCommonSchemasMetadataSourceRow(platformCatalog, schema));
                }
            }
            catch (Exception e)
            {
                if(MetadataUtils.checkForCommunicationLinkFailure(e)){
                    //Communication link failure exception needs to propagate to the wrapper code.
                    throw (ErrorException) e;
                }
                ErrorException exp = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_METADATA_SCHEMA_ERR.name(), "Schema Metadata Error");
                exp.initCause(e);
                throw exp;
            }
        }
        
        return list;
    }
    
    @Override
    public short getStringColumnSize()
    {
        return m_settings.m_stringColumnSize;
    }
    
    
    /**
     * Returns null for a non-platform catalog when multi-catalog is off, and null when no columns
     * are found; a null or empty schema means the current schema.
     */
    @Override
    public HiveJDBCPlaceholderTable getTable(String catalogname, String schemaName, String tablename,
                                            HiveJDBCStatement statement)throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        HiveJDBCPlaceholderTable table = null;
        
        if (!isMultiCatalogEnabled() && isNonPlatformCatalog(catalogname))
        {
        	return null;
        } 

        if(schemaName == null || schemaName.equals("")){
            schemaName = getCurrentSchema();
        }
        
        ArrayList<HiveCommonColumnMetadata> list = getColumns(catalogname, schemaName, tablename, statement);
        if(null != list && !list.isEmpty())
        {
            table = new HiveJDBCPlaceholderTable(list);
        }
        return table;
    }
    
    /**
     * Lists table names with SHOW TABLES in the quoted schema and reports each as TABLE with no
     * remark; a null catalog means the current one. Failures other than communication-link errors
     * post a warning and return the list as built so far.
     */
    @Override
    public ArrayList<HiveCommonTablesMetadataSourceRow> getTables(String catalogName, String schemaName)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        
        ArrayList<HiveCommonTablesMetadataSourceRow> list = new ArrayList<HiveCommonTablesMetadataSourceRow>();
        
        if (null == catalogName)
        {
            catalogName = getCurrentCatalog();
        }
        
        if(schemaName == null || schemaName.equals("")){
            schemaName = getCurrentSchema();
        }
        
        // The column holding the table name is taken from m_tableNameColIndex.
        String statement = "SHOW TABLES in " + quoteIdentifier(schemaName);
        
        try
        {   
            ArrayList<String> tableNames = runCatalogFunction(statement, m_settings.m_tableNameColIndex);
    
            for (String name : tableNames)
            {
                list.add(new HiveCommonTablesMetadataSourceRow(catalogName, schemaName, name, TBL_TYPE_TABLE, null));
            }
        }
        catch (Exception e)
        {
            if(MetadataUtils.checkForCommunicationLinkFailure(e)){
                //Communication link failure exception needs to propagate to the wrapper code.
                throw (ErrorException) e;
            }
            CoreUtils.postWarning(e, m_warningListener, WarningCode.GENERAL_WARNING, 
                    101, e.getLocalizedMessage(), 
                    m_logger, WarningsUtils.DO_NOT_SUPPRESS_WARNING_AS_DEBUG_LOG);
            HiveJDBCExceptionUtils.logException(e, m_logger);
        }
        return list;
    }
    
    /**
     * Thrift GetTables path; it returns null under the query setting. With switch-restrict on, the
     * catalog and schema filters trade places, e.g. a catalog filter 'sales' is sent as the schema
     * name. Rows of other catalogs are skipped when forced, empty types may become TABLE, and
     * comments are kept only when the server version supports them.
     */
    @Override
    public ArrayList<HiveCommonTablesMetadataSourceRow> getTables(
            Map<MetadataSourceColumnTag, String> injectedFilters, ArrayList<String> patterns, HiveJDBCStatement statement) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        if(m_settings.m_getTablesWithQuery) {
            return null;
        }
        String platformCatalog = getCurrentCatalog();
        String[] filters = parseFilters(injectedFilters, patterns);
        String catalogFilter = isSwitchRestrict() ? filters[FILTER_SCHEMA_RESTRICTION_IDX] : filters[FILTER_CATALOG_RESTRICTION_IDX];
        String schemaFilter = isSwitchRestrict() ? filters[FILTER_CATALOG_RESTRICTION_IDX] : filters[FILTER_SCHEMA_RESTRICTION_IDX];
        String tableOrViewFilter = filters[FILTER_TABLE_RESTRICTION_IDX];
        
        ArrayList<HiveCommonTablesMetadataSourceRow> list = new ArrayList<HiveCommonTablesMetadataSourceRow>();
        TOperationHandle tableRspHandle = null;
        HiveTableContext context = null;
        TGetResultSetMetadataReq rsmdReq = null;
        
        try
        {
            TGetTablesReq tablesReq = new TGetTablesReq();
            tablesReq.setSessionHandle(m_openSessionResp.getSessionHandle());
            TGetTablesResp tablesResp = null;
            
            // Only send the catalog name if more than one catalog is supported
            boolean isMultiCatalogEnabled = isMultiCatalogEnabled();
            if (isMultiCatalogEnabled && null != catalogFilter)
            {
                tablesReq.setCatalogName(catalogFilter);
                tablesReq.setCatalogNameIsSet(true);
            }
            
            if(null != schemaFilter)
            {
                tablesReq.setSchemaName(schemaFilter);
                tablesReq.setSchemaNameIsSet(true);
            }
            if(null != tableOrViewFilter)
            {
                tablesReq.setTableName(tableOrViewFilter);
                tablesReq.setTableNameIsSet(true);        
            }
            
            if(m_enableDirectResults)
            {
                tablesReq.setGetDirectResults(
                        new TSparkGetDirectResults((long)m_settings.m_rowsFetchedPerBlock));
            }
            
            boolean isAsyncRequested = m_settings.m_enableAsyncModeForMetadataOperation
                    && m_settings.m_platformVersionUtils.supportsAsyncModeForMetadataOperation(m_settings);
            if (isAsyncRequested){
                tablesReq.setRunAsyncIsSet(true);
                tablesReq.setRunAsync(true);
            }
            
            synchronized (this)
            {
                tablesResp = m_client.GetTables(tablesReq);
            }
            tableRspHandle = tablesResp.getOperationHandle();
            rsmdReq = new TGetResultSetMetadataReq();
            rsmdReq.setOperationHandle(tablesResp.getOperationHandle());
            
            // Check for error response
            String operation = "GetTables";
            checkIfRespNull(tablesResp, operation);
            checkResponseStatus(tablesResp.getStatus(), operation);
            
            if (null != tableRspHandle)
            {
                // Save off the operation handle and result metadata
                TFetchResultsReq fetchReq = new TFetchResultsReq();
                fetchReq.setOperationHandle(tableRspHandle);
                
                context = new HiveTableContext(this.m_settings, tablesResp);
                context.m_fetchResultsReq = fetchReq;
                context.m_hasOpenOperation = true;
                
                if(tablesResp.isSetDirectResults())
                {
                    context.handleDirectResultsResp(m_logger, tablesResp.getDirectResults());
                }
                
                storeQueryId(context, statement);
                
                if (isAsyncRequested){
                    context = (HiveTableContext)pollForOperationCompletion(context);
                }
                
                RowsetBuffer<HiveServer2BaseBuffer> results = makeRowsetBuffer(context);
                do
                {
                    fetchNRows(context, results, m_settings.m_rowsFetchedPerBlock);
                    List<String> catResults = results.getBuffer().getStringColumn(TABLES_MD_RS_CATALOG_IDX);
                    List<String> tabResults = results.getBuffer().getStringColumn(TABLES_MD_RS_NAME_IDX);
                    List<String> typeResults = results.getBuffer().getStringColumn(TABLES_MD_RS_TYPE_IDX);
                    List<String> commentResults = results.getBuffer().getStringColumn(TABLES_MD_RS_COMMENT_IDX);
                    List<String> schemaResults = results.getBuffer().getStringColumn(TABLES_MD_RS_SCHEMA_IDX);
                    for (int i = 0; results.getBuffer().getNumRowsInBuffer() > i; i++)
                    {
                        String catalogName = catResults.get(i);
                        if (m_settings.m_forceCurrentCatalogOnlyForCatalogFunc &&
                               mismatchedCatalogOrTempCatalog(platformCatalog, catalogName)) {
                           continue;
                        }
                        String tableType = typeResults.get(i);
                        // The server may return an empty string as TABLE_TYPE.
                        if(tableType.isEmpty() && m_settings.m_mapEmptyTableTypeToTable){
                            tableType = TBL_TYPE_TABLE;
                        }
                        
                        // Servers without comment support get null remarks even when the column
                        // holds text.
                        boolean supportsComments = m_settings.m_platformVersionUtils.supportsGetTablesAPIComments(
                                m_settings.m_serverVersion);
                        
                        list.add(new HiveCommonTablesMetadataSourceRow(isMultiCatalogEnabled ? catalogName : platformCatalog,
                                schemaResults.get(i), tabResults.get(i), tableType,
                                supportsComments ? commentResults.get(i) : null));
                    }
                } while (context.m_serverHasMoreRows);
            }
            else
            {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.API_CALL_ERR.name(), new String[]{"getTables", "Unknown", "Unknown"});
            }
            return list;
        }
        catch (TTransportException e)
        {
            throw handleTTransportException(e, "GetTables");
        }
        catch (Exception e)
        {
            CoreUtils.postWarning(e, m_warningListener, WarningCode.GENERAL_WARNING, 
                    101, e.getLocalizedMessage(), 
                    m_logger, WarningsUtils.DO_NOT_SUPPRESS_WARNING_AS_DEBUG_LOG);
            HiveJDBCExceptionUtils.logException(e, m_logger);
            return new ArrayList<HiveCommonTablesMetadataSourceRow>();
        }
        finally
        {
            if( null == context)
            {
                safeCloseOperation(tableRspHandle);
            }
            else
            {
                closeOperation(context);
            }
        }
    }
    
    @Override
    public IWarningListener getWarningListener()
    {
        return m_warningListener;
    }
    
    /**
     * Set once per session by setProtocolSpecificSettings.
     */
    @Override
    public boolean isArrowEnabled() {
        return m_enableArrow;
    }
    
    /**
     * Reflects the server's answer stored by setMultiCatalogSettings, not just the user's request.
     */
    @Override
    public boolean isMultiCatalogEnabled()
    {
        return m_settings.m_enableMultiCatalog;
    }
    
    /**
     * When true, getTables swaps the catalog and schema filters.
     */
    @Override
    public boolean isSwitchRestrict()
    {
        return m_settings.m_switchCataANDSchema;
    }
    
    @Override
    public boolean isSessionValid() 
    {
        // Uses a GetInfo round trip as a liveness probe; any failure is logged and reported as an
        // invalid session.
        LogUtilities.logFunctionEntrance(m_logger);
        try 
        {
            getServerVersion();
        }
        catch (ErrorException e)
        {
            HiveJDBCExceptionUtils.logException(e, m_logger);
            return false;
        }
        return true;
    }
    
    public boolean IsSupportPrimaryKeysForeignKeys()
    {
        // Decided from the platform version rules only, without a server call.
        LogUtilities.logFunctionEntrance(m_logger);
        return m_settings.m_platformVersionUtils.supportsGetPrimaryForeignKeyAPI(m_settings);
    }

    @Override
    public RowsetBuffer<HiveServer2BaseBuffer> makeRowsetBuffer(HiveOperationContext context)
            throws ErrorException
    {
        // Chooses the buffer format: Arrow when result metadata marked the context, the v6 buffer
        // when the session protocol is V6 or later, or the older buffer otherwise.
        LogUtilities.logFunctionEntrance(m_logger, context);
        if (context.m_hasArrowResults)
        {
            return new RowsetBuffer<HiveServer2BaseBuffer>(
                ((HiveJDBCCommonDriver) DSIDriverSingleton.getInstance()).createArrowBuffer
                (m_logger, context.m_rsMdColumns, context.m_isLz4Compressed, m_settings));
        }
        else if (isAtLeastV6ProtocolSession())
        {
            return new RowsetBuffer<HiveServer2BaseBuffer>(new HS2v6Buffer(m_logger, m_settings, context));
        }
        else
        {
            return new RowsetBuffer<HiveServer2BaseBuffer>(new HS2Buffer(m_logger, m_settings));
        }
    }

    /**
     * Counts the number of operation handles stored in the m_operationHandles list
     * in the HeartBeatThread object.
     * When a query thread completes execution, if the query's TOperationHandle is closed,
     * the query's corresponding TOperationHandle is removed from m_operationHandles.
     * @return the number of operation handles in the heartbeat thread.
     */
    public int operationHandleCountInHeartbeatThread()
    {
        // Throws RuntimeException when no heartbeat thread was ever created, instead of returning
        // zero.
        LogUtilities.logFunctionEntrance(m_logger);
        int handleCount = 0; // default
        if (null != m_heartBeatThread)
        {
            handleCount = m_heartBeatThread.countOperationHandle();
        }
        else
        {
            throw new RuntimeException("Heartbeat thread should not contains operation handle after execution of query.");
        }
        return handleCount;
    }
    
    /**
     * Waits until the operation finishes, sleeping m_asyncExecPollInterval between
     * GetOperationStatus calls and enforcing the query timeout. The first status may come from
     * direct results, saving one call. Terminal states other than FINISHED become exceptions, and
     * cancellation is checked before polling, during sleep and after the loop. On success the
     * context gets a FETCH_NEXT request for its handle and may be registered with the heartbeat.
     */
    public HiveOperationContext pollForOperationCompletion(HiveOperationContext context)
            throws ErrorException
    {
        if (context.isCanceled())
        {
            cancelOperation(context);
            throw new OperationCanceledException(101,
                    HiveJDBCMessageKey.HIVE_OP_CANCEL.name());
        }

        try
        {
            TGetOperationStatusReq operationStatusReq = new TGetOperationStatusReq();
            TGetOperationStatusResp operationStatusResp = null;
            // A context without a handle cannot be polled; the error names the redacted query.
            if( null == context.getOperationHandle())
            {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.HIVE_QUERY_NULL_OPERATION_HANDLE.name(), new String[] {
                        CoreUtils.redactQuery(context.m_operation, m_settings) });
            }
            operationStatusReq.setOperationHandle(context.getOperationHandle());
            operationStatusReq.setOperationHandleIsSet(true);
            // Direct results carry the first status, so the first check needs no server call; its
            // state is only logged.
            if (!context.m_hasDROperationStatusResp)
            {
                // Actively check the status of the operation
                operationStatusResp = m_client.GetOperationStatus(operationStatusReq);
                // Row counts are checked on each status from the server so DML counts are captured
                // as soon as they appear.
                checkNumModifiedRows(operationStatusResp, context);
            }
            else
            {
                // DirectResults shortcut - use the TOperationStatus from the TExecuteStatementResp.
                // This does not send a message to the server
                operationStatusResp = context.m_directResults.getOperationStatus();
                if (TOperationState.FINISHED_STATE == operationStatusResp.getOperationState())
                {
                    LogUtilities.logDebug("DirectResults operationStatus: Finished", m_logger);
                }
                else
                {
                    LogUtilities.logDebug("DirectResults operationStatus: Not finished", m_logger);
                }
            }

            // The loop ends on cancellation or when FINISHED sets m_isExecutionComplete.
            while (!context.isCanceled() && !context.m_isExecutionComplete)
            {
                String operationStatusRespErrMsg = NO_ERROR_MESSAGE_FROM_SERVER;
                if (operationStatusResp.isSetErrorMessage())
                {
                    operationStatusRespErrMsg = operationStatusResp.getErrorMessage();
                }
                // A non-success status throws here with the server's error code, SQLSTATE,
                // redacted query and message.
                checkResponseStatus(operationStatusResp.getStatus(), HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR_FROM_SERVER.name(),
                        new String[] { String.valueOf(operationStatusResp.getErrorCode()),
                                operationStatusResp.getSqlState(), CoreUtils.redactQuery(context.m_operation, m_settings),
                                operationStatusRespErrMsg });
                if (TStatusCode.SUCCESS_STATUS != operationStatusResp.getStatus().getStatusCode()
                    && TStatusCode.SUCCESS_WITH_INFO_STATUS != operationStatusResp.getStatus().getStatusCode())
                {
                    if (TStatusCode.INVALID_HANDLE_STATUS == operationStatusResp.getStatus().getStatusCode())
                    {
                        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                            HiveJDBCMessageKey.HIVE_QUERY_INVALID_OPERATION_HANDLE.name(),
                                new String[] { CoreUtils.redactQuery(context.m_operation, m_settings) });
                    }
                    else if (TStatusCode.STILL_EXECUTING_STATUS == operationStatusResp.getStatus().getStatusCode())
                    {
                        timeoutCheck(context);
                        Thread.sleep(m_settings.m_asyncExecPollInterval);
                        operationStatusResp = m_client.GetOperationStatus(operationStatusReq);
                    }
                    else
                    {
                        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                            HiveJDBCMessageKey.HIVE_QUERY_EXE_UNRECOGNIZED_STATUS_CODE.name(),
                                new String[] { CoreUtils.redactQuery(context.m_operation, m_settings) });
                    }
                }
                else
                {
                    switch (operationStatusResp.getOperationState())
                    {
                    case CLOSED_STATE:
                        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_QUERY_EXE_CLOSED_SERVER.name(),
                            new String[] { CoreUtils.redactQuery(context.m_operation, m_settings) });

                    case CANCELED_STATE:
                        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_QUERY_EXE_CANCEL_SERVER.name(),
                            new String[] { CoreUtils.redactQuery(context.m_operation, m_settings) });

                    // ERROR_STATE uses the server SQLSTATE when it qualifies, see
                    // buildExceptionFromTStatusSqlState.
                    case ERROR_STATE:
                        throw buildExceptionFromTStatusSqlState(operationStatusResp.getSqlState(),
                            HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR_FROM_SERVER.name(),
                            new String[] { String.valueOf(operationStatusResp.getErrorCode()),
                                operationStatusResp.getSqlState(), CoreUtils.redactQuery(context.m_operation, m_settings),
                                operationStatusRespErrMsg });
                    case UKNOWN_STATE:
                        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_QUERY_EXE_INVALID_STATE.name(),
                            new String[] { CoreUtils.redactQuery(context.m_operation, m_settings) });
                    // Unfinished states check the timeout, sleep and poll again; an interrupted
                    // sleep on a canceled context skips the poll so the loop exits and the
                    // operation is canceled below.
                    case PENDING_STATE:
                    case RUNNING_STATE:
                    case INITIALIZED_STATE:
                        timeoutCheck(context);
                        try
                        {
                            Thread.sleep(m_settings.m_asyncExecPollInterval);
                        }
                        catch (InterruptedException e)
                        {
                            Thread.currentThread().interrupt();
                            // When not canceled, the interrupt flag stays restored and the next
                            // status is requested anyway.
                            if (context.isCanceled())
                            {
                                // Loop will exit and cancel operation
                                continue;
                            }
                        }
                        operationStatusResp = m_client.GetOperationStatus(operationStatusReq);
                        checkNumModifiedRows(operationStatusResp, context);
                        break;

                    case FINISHED_STATE:
                        context.m_isExecutionComplete = true;
                        break;
                                    
                    default:
                        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                            HiveJDBCMessageKey.HIVE_QUERY_EXE_INVALID_STATE.name(),
                                new String[] { CoreUtils.redactQuery(context.m_operation, m_settings) });
                    }
                }
            }
            // A cancel seen at the end sends CancelOperation before throwing.
            if (context.isCanceled())
            {
                cancelOperation(context);
                throw new OperationCanceledException(101,
                        HiveJDBCMessageKey.HIVE_OP_CANCEL.name());
            }
            else if (!context.m_isManualCanceled.get() && context.m_isExecutionComplete)
            {
                context.m_fetchResultsReq = new TFetchResultsReq();
                context.m_fetchResultsReq.setOrientation(TFetchOrientation.FETCH_NEXT);
                context.m_fetchResultsReq.setOperationHandle(context.getOperationHandle());
                context.m_hasOpenOperation = true;
            }
            // Check if numModifiedRows set if not already via direct results.
            checkNumModifiedRows(operationStatusResp, context);
            
            // Heartbeat registration applies only to open operations that are not row-count
            // queries and whose close did not already arrive in direct results; closeOperation
            // removes the handle again.
            if ( m_settings.m_isEnableHeartBeat &&
                 context.m_hasOpenOperation && !context.m_hasRowcountResult &&
                 (null == context.m_directResults || !context.m_directResults.isSetCloseOperation()) )
            {
                this.getHeartBeatThread().addOperationHandle(context.m_fetchResultsReq.getOperationHandle());
                context.m_heartbeatRegistered = true;
            }
            
            return context;
        }
        catch (TTransportException e)
        {
            LogUtilities.logError(e, m_logger);
            ErrorException errorException;
            
            // A socket timeout is reported as a query timeout when the context has a timeout
            // value, and as a statement socket timeout otherwise.
            if (null != e.getCause() && e.getCause() instanceof SocketTimeoutException)
            {
                if (0 != context.m_timeoutVal)
                {
                    errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.QUERY_TIMEOUT_ERR.name(),
                        new String[] { CoreUtils.redactQuery(context.m_operation, m_settings) }, e, ExceptionType.TIME_OUT);
                }
                else
                {
                    errorException =
                        HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.CONN_STMT_EXEC_SOCKETTIMEOUT_ERR.name(),
                            new String[] { CoreUtils.redactQuery(context.m_operation, m_settings) }, e);
                }
            }
            else
            {
                errorException = handleTTransportException(e,
                    "GetOperationStatus for query \"" + CoreUtils.redactQuery(context.m_operation, m_settings) + "\"");
            }
            throw errorException;
        }
        catch (ErrorException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            if (e instanceof InterruptedException)
            {
                Thread.currentThread().interrupt();
            }
            
            // Other failures, including interruption, become a general execution error with state
            // HY000.
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR_GENERAL.name(), new String[] { "HY000",
                    CoreUtils.redactQuery(context.m_operation, m_settings),
                    e.getMessage() }, e);
        }
    }

    public void renewDelegationToken(String tokenStr) throws ErrorException
    {
        // Renews the token on the current session; status failures and Thrift failures both become
        // RENEW_DELEGATION_TOKEN_ERR with the token as argument.
        LogUtilities.logFunctionEntrance(m_logger);
        TRenewDelegationTokenReq req = new TRenewDelegationTokenReq(m_openSessionResp.getSessionHandle(), tokenStr);
        try
        {
            TRenewDelegationTokenResp resp = m_client.RenewDelegationToken(req);
            checkResponseStatus(resp.getStatus(), HiveJDBCMessageKey.RENEW_DELEGATION_TOKEN_ERR.name(), 
                                new String[]{resp.getStatus().toString(), tokenStr});
        }
        catch (TException e)
        {
            ErrorException exp = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.RENEW_DELEGATION_TOKEN_ERR.name(), new String[]{e.getMessage(), tokenStr});
            exp.initCause(e);
            throw exp;
        }
    }
    
    @Override
    public void removeOperationHandleFromHeartbeatThread(HiveOperationContext context) throws ErrorException
    {
        // Does nothing when no heartbeat thread exists or the context has no fetch request yet.
        if (null != m_heartBeatThread && null != context.m_fetchResultsReq)
        {
            this.m_heartBeatThread.removeOperationHandle(context.m_fetchResultsReq.getOperationHandle());
        }
    }

    /**
     * Requests the operation status to keep the operation alive.
     * @return true if the operation has finished, false otherwise or on any error.
     */
    public boolean sendHeartBeat(TOperationHandle opHandle)
    {
        // Polls one registered handle; returns true only for a success status with FINISHED state.
        // Every other outcome, including exceptions, is logged as a warning and returns false, so
        // nothing is thrown to the heartbeat thread.
        LogUtilities.logFunctionEntrance(m_logger);
        try
        {
            TGetOperationStatusReq operationStatusReq = new TGetOperationStatusReq();
            TGetOperationStatusResp operationStatusResp = null;
            operationStatusReq.setOperationHandle(opHandle);
            operationStatusReq.setOperationHandleIsSet(true);           

            operationStatusResp = m_client.GetOperationStatus(operationStatusReq);
            
            if (TStatusCode.SUCCESS_STATUS == operationStatusResp.getStatus().getStatusCode()
                || TStatusCode.SUCCESS_WITH_INFO_STATUS == operationStatusResp.getStatus().getStatusCode())
            {
                if (TOperationState.FINISHED_STATE == operationStatusResp.getOperationState())
                {
                    return true;
                }
                else
                {
                    LogUtilities.logWarning("Got wrong status " + operationStatusResp.getStatus().getStatusCode()+ 
                            " while sending heart beat for operation handler: "+ opHandle.getOperationId() + 
                            ". The error message is: "+operationStatusResp.getStatus().getErrorMessage(), m_logger);
                }
            }
            else
            {
                LogUtilities.logWarning("Got wrong status " + operationStatusResp.getStatus().getStatusCode()+ 
                        " while sending heart beat for operation handler: "+ opHandle.getOperationId() + 
                        ". The error message is: "+operationStatusResp.getStatus().getErrorMessage(), m_logger);
            }
        }
        catch (TTransportException e)
        {
            LogUtilities.logWarning("Got a TTransportExceptionwhile sending heart beat for operation handler: "+ opHandle.getOperationId() + 
                    ". The exception is: "+e.getMessage(), m_logger);
        }
        catch (Exception e)
        {
            LogUtilities.logWarning("Got an Exceptionwhile sending heart beat for operation handler: "+ opHandle.getOperationId()+ 
                    ". The exception is: "+e.getMessage(), m_logger);
        }
        return false;
    }

    @Override
    public void setCurrentCatalog(final String catalog) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Only with multi-catalog and the SET-on-catalog setting does this run USE CATALOG and
        // record the catalog; otherwise the call changes nothing.
        if (isMultiCatalogEnabled() && m_settings.m_executeSetQueryOnSetCatalogCall) 
        {
            runSetCatalog(catalog);
        }
    }
    
    @Override
    public void setCurrentSchema(final String schema) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Either switches the server with USE, recording the schema only after that succeeds, or
        // just records the schema in the settings.
        if (m_settings.m_executeSetQueryOnSetSchemaCall)
        {
            runSetSchema(schema);
        }
        else
        {
            synchronized (m_settings)
            {
                m_settings.m_Schema = schema;
            }
        }
    }
    
    @Override
    public void setWarningListener(IWarningListener listener)
    {
        m_warningListener = listener;    
    }
    
    protected void checkIfRespNull(TBase resp, String operation) throws ErrorException
    {
        // Reports a missing response as an API call error with unknown code and message.
        if(null == resp)
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.API_CALL_ERR.name(), new String[]{operation, "Unknown", "Unknown"});
        }
    }
    
    protected void checkOpenSessionStatus() throws ErrorException
    {
        // Validates the stored OpenSession response; on failure the session is marked not open so
        // closeSession will not try to close it.
        try
        {
            String operation = "OpenSession";
            checkIfRespNull(m_openSessionResp, operation);
            checkResponseStatus(m_openSessionResp.getStatus(), operation);        
        }
        catch (ErrorException e)
        {
            m_hasOpenSession = false;
            throw e;
        }
     }
    
    @Override
    protected TProtocol getProtocol()
    {
        return m_client.getOutputProtocol();
    }
    
    protected String getServerVersion() throws ErrorException
    {
        // Asks for CLI_DBMS_VER on the open session; every failure, including status errors, is
        // wrapped as a server version error with the cause's message or 'no details available'.
        LogUtilities.logFunctionEntrance(m_logger);
        try
        {
            TGetInfoReq req = new TGetInfoReq();
            TGetInfoResp resp = null;

            req.setInfoType(TGetInfoType.CLI_DBMS_VER);
            req.setInfoTypeIsSet(true);
            req.setSessionHandle(m_openSessionResp.getSessionHandle());
            req.setSessionHandleIsSet(true);
            resp = m_client.GetInfo(req);
            String operation = "GetInfo - Server Version";
            checkIfRespNull(resp, operation);
            checkResponseStatus(resp.getStatus(), operation);
            return resp.getInfoValue().getStringValue();
        }
        catch (Exception e)
        {
            if (e instanceof ErrorException)
            {
                ((ErrorException) e)
                    .loadMessage(DSIDriverSingleton.getInstance().getMessageSource(),
                    DSIDriverSingleton.getInstance().getLocale());
            }
            
            ErrorException exp;
            if(null != e.getMessage())
            {
                exp = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.CONN_GET_SERVER_VERSION_ERROR.name(), e.getMessage());
            }
            else
            {
                exp = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.CONN_GET_SERVER_VERSION_ERROR.name(), "no details available");
            }
            exp.initCause(e);
            throw exp;
        }
    }
    
    protected String getServerVersionViaVersionQuery() throws Exception
    {
        // Runs a version() query and takes the first value of the sorted result; no rows at all is
        // reported as an error.
        LogUtilities.logFunctionEntrance(m_logger);
        String version = null;
        try
        {
            ArrayList<String> versions = runCatalogFunction("select version()", 0);
            if (versions.size() > 0)
            {
                version = versions.get(0);
            }
            else
            {
                throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.SERVER_VERSION_NO_RESULT_ERROR.name());
            }
        }
        catch (ErrorException e)
        {
            e.loadMessage(DSIDriverSingleton.getInstance().getMessageSource(),
                DSIDriverSingleton.getInstance().getLocale());
            throw e;
        }
        catch (Exception e)
        {
            throw e;
        }
        return version;
    }

    protected void checkResponseStatus(TStatus status, String operation) throws ErrorException
    {
        // Builds API_CALL_ERR arguments from the status: the error code and the full status text,
        // or 'Unknown' for both when the status is null.
        final String errCode = null == status ? "Unknown" : Integer.toString(status.getErrorCode());
        final String errMsg = null == status ? "Unknown" : status.toString();
        checkResponseStatus(status, HiveJDBCMessageKey.API_CALL_ERR.name(), new String[]{operation, errCode, errMsg});
    }

    protected void checkResponseStatus(TStatus status, String key, String[] args) throws ErrorException
    {
        // Throws the given message when the status is null or is neither SUCCESS nor
        // SUCCESS_WITH_INFO, so codes such as STILL_EXECUTING count as failures here.
        if (null == status)
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(key, args);
        }

        if (TStatusCode.SUCCESS_STATUS != status.getStatusCode()
         && TStatusCode.SUCCESS_WITH_INFO_STATUS != status.getStatusCode())
        {
            throw buildExceptionFromTStatus(status, key, args);
        }
    }
    
    protected boolean correctHasMoreRowsResult()
    {
        // Whether the server's hasMoreRows flag can be trusted: an explicit setting wins;
        // otherwise true for protocols from the first Spark protocol upward or for an Impala
        // connection type. It reads m_openSessionResp, so a session response must exist.
        return (null != m_settings.m_isServerReturnsCorrectHasMoreRows ?
            m_settings.m_isServerReturnsCorrectHasMoreRows : 
            TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V1.getValue() <=
                m_openSessionResp.getServerProtocolVersion().getValue() ||
                m_settings.m_connDBType.equalsIgnoreCase(IMPALA_SERVER_NAME));
    }
    
    protected boolean isAtLeastV6ProtocolSession()
    {
        // False without an open session, so buffers made then use the older format.
        if(m_hasOpenSession && null != m_openSessionResp){
            return (m_openSessionResp.getServerProtocolVersion().getValue() >= 
                TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6.getValue());
        }
        return false;
    }
    
    /**
     * True if the session is HS2 protocol version SparkV4 or later, which supports InitialNamespace.
     */
    protected boolean supportsNamespaceInConfiguration()
    {
        // openSession uses this to decide whether the response must carry an initial namespace.
        if(m_hasOpenSession && null != m_openSessionResp){
            return (m_openSessionResp.getServerProtocolVersion().getValue() >= 
                TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V4.getValue());
        }
        return false;
    }
    
    protected void openSession() throws ErrorException
    {
        // Opens the session and settles everything depending on it. If the server version is
        // unknown, it opens with the client protocol possibly unset, retries on protocol errors,
        // reads the version, and closes again when the session fell back to V1 but the version
        // allows V3, V6 or V8. It then picks the highest protocol the version supports while on
        // V1, opens if no session is open, and derives product name, protocol features,
        // multi-catalog, Livy handling, and the initial catalog and schema. Transport failures
        // become communication-link errors; all others become session errors.
        LogUtilities.logFunctionEntrance(m_logger);
        try
        {
            TOpenSessionReq req = createOpenSessionReq();
            boolean platformSupportsUnsetClientProtocol = m_settings.m_platformVersionUtils.supportsUnsetClientProtocol();

            // This negotiation block runs only while the version is unknown; a preset version goes
            // straight to protocol selection below.
            if (!m_settings.m_platformVersionUtils.isServerVersionSet(m_settings.m_serverVersion))
            {
                try
                {
                    // First attempt, with the protocol unset or fixed as createOpenSessionReq
                    // decided.
                    m_openSessionResp = m_client.OpenSession(req);
                    checkOpenSessionStatus();
                    m_hasOpenSession = true;
                    m_settings.m_isConnAlive = true;
                } 
                catch (TProtocolException e) 
                {
                    // Rethrown unless the platform allows an unset protocol and the message
                    // mentions PROTOCOL.
                    if (!m_settings.m_platformVersionUtils.supportsUnsetClientProtocol() ||
                            !e.getMessage().toUpperCase().contains(CLIENT_PROTOCOL_ERR_KEYWORD))
                    {
                        throw e;
                    }

                    LogUtilities.logInfo("Error received when leaving the client protocol unset, trying OpenSession again with highest supported protocol: " 
                                + m_settings.m_platformVersionUtils.getHighestClientProtocol().toString(), m_logger);
                    // Second attempt names the highest client protocol explicitly.
                    req.setClient_protocol(m_settings.m_platformVersionUtils.getHighestClientProtocol());
                    // Try to open session again with max protocol version
                    try 
                    {
                        m_openSessionResp = m_client.OpenSession(req);
                        checkOpenSessionStatus();
                        m_hasOpenSession = true;
                    } 
                    catch (TApplicationException e2)
                    {
                        // A third attempt uses a fresh V1 request; the flag is cleared so the
                        // server's reported protocol is not stored below.
                        if (e2.getMessage().toUpperCase().contains(CLIENT_PROTOCOL_ERR_KEYWORD))
                        {
                            // Try again with HS2 protocol V1
                            req = createOpenSessionReq();
                            req.setClient_protocol(DEFAULT_HIVE_CLI_SERVICE_PROTOCOL);
                            platformSupportsUnsetClientProtocol = false;

                            m_openSessionResp = m_client.OpenSession(req);
                            checkOpenSessionStatus();
                            m_hasOpenSession = true;
                        }
                        else
                        {
                            throw e2;
                        }
                    }
                }

                // The server's protocol is stored only when the request left it open to
                // negotiation and the platform supports that version; otherwise m_protocolVersion
                // keeps its earlier value.
                if (platformSupportsUnsetClientProtocol && m_settings.m_platformVersionUtils.isSupportedProtocol(
                        m_openSessionResp.getServerProtocolVersion()))
                {
                    m_settings.m_protocolVersion = m_openSessionResp.getServerProtocolVersion();
                }
                
                // Two GetInfos entries mean the version was requested and returned at index 1;
                // otherwise a separate GetInfo call on the new session is made.
                if (m_openSessionResp.isSetGetInfos() && 2 == m_openSessionResp.getGetInfos().size())
                {
                    m_settings.m_strServerVersion = m_openSessionResp.getGetInfos().get(GET_INFOS_DBMS_VER_IDX).getStringValue();
                }
                else
                {
                    m_settings.m_strServerVersion = getServerVersion();
                }
                
                // Impala versions are regrouped before parsing; other servers also get their Spark
                // version resolved, which may run 'set -v' on the open session.
                if (m_settings.m_connDBType.equals(IMPALA_SERVER_NAME))
                {
                    regroupImpalaServerVersion();
                    m_settings.m_serverVersion = m_settings.m_platformVersionUtils.parseServerVersion(
                        m_settings.m_strServerVersion, m_logger);
                }
                else
                {
                    m_settings.m_serverVersion = m_settings.m_platformVersionUtils.parseServerVersion(
                        m_settings.m_strServerVersion, m_logger);
                    setSparkServerVersion();
                }

                if (DEFAULT_HIVE_CLI_SERVICE_PROTOCOL == m_settings.m_protocolVersion)
                {
                    if (m_settings.m_platformVersionUtils.supportsV3Protocol(m_settings.m_serverVersion)
                            || m_settings.m_platformVersionUtils.supportsV6Protocol(m_settings.m_serverVersion)
                            || m_settings.m_platformVersionUtils.supportsV8Protocol(m_settings.m_serverVersion))
                    {
                        // A session still on V1 whose server version allows a higher protocol is
                        // closed so it can be reopened below; close failures only post warnings
                        // and the flag is cleared either way.
                        safeCloseSession();
                        m_hasOpenSession = false;
                    }
                }

            }

            // Servers without catalog filter pushdown get catalog filtering done in the driver
            // instead.
            if (!m_settings.m_platformVersionUtils.supportPushdownCatalogFilter(m_settings.m_serverVersion))
            {
                // Force filter catalogs to only return current catalog instead of pushing filter to server
                m_settings.m_pushdownCatalogFunctionFilters = false;
            }

            // While still on HS2 protocol V1, pick the highest protocol the server version supports
            // so the session can be reopened with it.
            if (DEFAULT_HIVE_CLI_SERVICE_PROTOCOL == m_settings.m_protocolVersion)
            {
                // The order V8, V6, V3 picks the highest supported protocol; e.g. a version
                // supporting V6 and V3 gets V6.
                if (m_settings.m_platformVersionUtils.supportsV8Protocol(m_settings.m_serverVersion))
                {
                    req.setClient_protocol(TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V8);
                }
                else if (m_settings.m_platformVersionUtils.supportsV6Protocol(m_settings.m_serverVersion))
                {
                    req.setClient_protocol(TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6);
                }
                else if (m_settings.m_platformVersionUtils.supportsV3Protocol(m_settings.m_serverVersion))
                {
                    req.setClient_protocol(TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V3);
                }
            }

            // Reached after the close above, or directly when the version was known beforehand and
            // the negotiation block was skipped.
            if (!m_hasOpenSession)
            {
                m_openSessionResp = m_client.OpenSession(req);
                checkOpenSessionStatus();
                m_hasOpenSession = true;
                m_settings.m_isConnAlive = true;
            }

            // The product name is read when empty or when the server is marked as Livy, from
            // GetInfos index 0 or by a separate GetInfo call.
            if (m_settings.m_dbmsName.isEmpty() || m_settings.m_isSparkLivyServer)
            {
                // Get the product name
                if (m_openSessionResp.isSetGetInfos() && 1 <= m_openSessionResp.getGetInfos().size())
                {
                    m_settings.m_dbmsName = m_openSessionResp.getGetInfos().get(GET_INFOS_SERVER_NAME_IDX).getStringValue();
                }
                else
                {
                    m_settings.m_dbmsName = getDbmsProdName();
                }
            }
            
            // Order matters: protocol flags first, then multi-catalog from the response, then Livy
            // checks, whose version query already runs with the direct-results and Arrow flags set
            // here.
            setProtocolSpecificSettings();

            setMultiCatalogSettings();

            setLivySettings();

            boolean isSchemaSet = false;

            // Protocols from Spark V4 upward must return an initial namespace with a catalog; a
            // missing schema only produces a warning.
            if(supportsNamespaceInConfiguration()){
                if (!m_openSessionResp.isSetInitialNamespace())
                {
                    throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.INITIAL_NAMESPACE_NOT_SET.name());
                }
                TNamespace initialNamespace = m_openSessionResp.getInitialNamespace();
                if (!initialNamespace.isSetCatalogName())
                {
                    throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.INITIAL_NAMESPACE_CATALOG_NOT_SET.name());
                }
                m_settings.m_catalog = initialNamespace.getCatalogName();
                if(initialNamespace.isSetSchemaName())
                {
                    m_settings.m_Schema = initialNamespace.getSchemaName();
                    isSchemaSet = true;
                }
                else
                {
                    ErrorException e = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.INITIAL_NAMESPACE_SCHEMA_NOT_SET.name());
                    CoreUtils.postWarning(e, m_warningListener, WarningCode.GENERAL_WARNING, 
                            101, e.getLocalizedMessage(), m_logger, WarningsUtils.DO_NOT_SUPPRESS_WARNING_AS_DEBUG_LOG);
                }
            }
            else 
            {
                // Older protocols use the platform catalog as current.
                m_settings.m_catalog = m_settings.m_platformCatalog;
            }
            
            // If the server did not report the schema, execute a USE query unless the schema is 'default'.
            if (!isSchemaSet && !m_settings.m_Schema.equals("default")) 
            {
                // A failing USE falls back to 'default' with a warning, except communication-link
                // failures, which end the open.
                try 
                {
                    runSetSchema(m_settings.m_Schema);
                }
                catch(ErrorException e)
                {
                    if(MetadataUtils.checkForCommunicationLinkFailure(e)){
                        //Communication link failure exception needs to propagate to the wrapper code.
                        throw e;
                    }
                    CoreUtils.postWarning(e, m_warningListener, WarningCode.GENERAL_WARNING, 
                            101, e.getLocalizedMessage(), 
                            m_logger, WarningsUtils.DO_NOT_SUPPRESS_WARNING_AS_DEBUG_LOG);
                    HiveJDBCExceptionUtils.logException(e, m_logger);
                    m_settings.m_Schema = "default";
                }
            }
            dbmdInfo = new DatabaseMetadataInfo(m_settings.m_dbmsName, m_settings.m_strServerVersion);
        }
        catch (TTransportException e)
        {
            LogUtilities.logError(e, m_logger);
            throw handleTTransportException(e, "OpenSession");
        }
        catch (Exception e)
        {
            LogUtilities.logError(e, m_logger);
            if(e instanceof ErrorException)
            {
                ((ErrorException) e)
                    .loadMessage(DSIDriverSingleton.getInstance().getMessageSource(),
                    DSIDriverSingleton.getInstance().getLocale());
            }
            ErrorException exp;
            if(null != e.getMessage())
            {
                exp = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.CONN_SESSION_ERR.name(), e.getMessage());
            }
            else
            {
                exp = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.CONN_SESSION_ERR_NO_DETAIL.name());
            }
            exp.initCause(e);
            throw exp;
        }
    }
    
    protected String getDbmsProdName() throws ErrorException, TException
    {
        // Asks for CLI_DBMS_NAME; used when OpenSession returned no GetInfos.
        TGetInfoReq req = new TGetInfoReq();
        TGetInfoResp resp = null;
        
        req.setInfoType(TGetInfoType.CLI_DBMS_NAME);
        req.setInfoTypeIsSet(true);
        req.setSessionHandle(m_openSessionResp.getSessionHandle());
        req.setSessionHandleIsSet(true);
        resp = m_client.GetInfo(req);
        String operation = "GetInfo - Product Name";
        checkIfRespNull(resp, operation);
        checkResponseStatus(resp.getStatus(), operation);
        return resp.getInfoValue().getStringValue();
    }
    
    /**
     * Executes a catalog query and returns the values of one column of its result set,
     * sorted. The operation is closed afterwards.
     *
     * @param query        the query to execute.
     * @param valueColumn  index of the result column to collect.
     * @return the sorted values of the column.
     * @throws ErrorException if the column index is out of range or the query fails.
     * @throws Exception on other failures.
     */
    protected ArrayList<String> runCatalogFunction(String query, int valueColumn) throws ErrorException, Exception
    {
        // Runs without an executor or statement, so the statement is polled to completion and no
        // query id is recorded. Metadata is loaded first under Arrow because makeRowsetBuffer
        // needs it to choose the Arrow buffer.
        LogUtilities.logFunctionEntrance(m_logger);
        try
        {
            LogUtilities.logFunctionEntrance(m_logger, query, valueColumn);
            ArrayList<String> values = new ArrayList<String>();
            HiveExecutionContext context = executeStatement(query, null, null);            
            if (m_enableArrow) 
            {
                getResultSetMetadataInternal(context);
            }
            RowsetBuffer<HiveServer2BaseBuffer> results = makeRowsetBuffer(context);
            
            do
            {
                fetchNRows(context, results, m_settings.m_rowsFetchedPerBlock);
                checkFetchErrors(results);
    
                if (results.m_bufferHasMoreRows)
                {
                
                    int columns = results.m_buffer.getNumColumns();
                    
                    // The column index is checked only for blocks that have rows; e.g. asking for
                    // column 3 of a two-column result throws with the query and both numbers.
                    if (columns <= valueColumn)
                    {
                        throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                            HiveJDBCMessageKey.CATALOG_FUNCTION_COL_IDX_ERR.name(),
                            new String[] { query, Integer.toString(valueColumn), Integer.toString(columns) });
                    }
                    values.addAll(results.m_buffer.getStringColumn(valueColumn));
                }
            } while(context.m_serverHasMoreRows);
            // After the last block fetchNRows has usually closed the operation already, and this
            // call then does nothing.
            closeOperation(context);
            // sort before returning
            Collections.sort(values);
            return values;
        } catch (TTransportException e) {
            throw handleTTransportException(e, "CatalogFunction");
        }
    }

    /**
     * Switches the session to the given catalog with a USE CATALOG query.
     *
     * @param catalog the catalog to use.
     * @throws ErrorException if the query fails.
     */
    protected void runSetCatalog(String catalog) throws ErrorException
    {
        // The recorded catalog changes only after the USE CATALOG statement runs and its operation
        // closes; a failure leaves it unchanged.
        LogUtilities.logFunctionEntrance(m_logger);
        closeOperation(this.executeStatement("USE CATALOG " + quoteIdentifier(catalog), null, null));
        synchronized (m_settings)
        {
            m_settings.m_catalog = catalog;
        }
    }

    /**
     * Switches the session to the given schema with a USE query.
     *
     * @param schema the schema to use.
     * @throws ErrorException if the query fails.
     */
    protected void runSetSchema(String schema) throws ErrorException
    {
        // Same rule as runSetCatalog: the schema is recorded only after USE succeeds.
        LogUtilities.logFunctionEntrance(m_logger);
        closeOperation(this.executeStatement("USE " + quoteIdentifier(schema), null, null));
        synchronized(m_settings)
        {
            m_settings.m_Schema = schema;
        }
    }
    
    private static String quoteIdentifier(String name)
    {
        // Wraps a name in backticks and doubles inner ones, e.g. a`b becomes `a``b`; a null name
        // becomes the quoted text null.
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    /**
     * Closes by raw handle when no context exists; a null handle is ignored. Transport errors are
     * rethrown as communication-link errors, a bad status posts a warning built from that status,
     * and other failures post a general warning.
     */
    protected void safeCloseOperation(TOperationHandle handle) throws ErrorException
    {
        // Failures other than transport errors are only reported as warnings
        TStatus failureStatus = null;
        try
        {
            if (null != handle)
            {
                TCloseOperationResp closeResp = null;
                TCloseOperationReq closeReq = new TCloseOperationReq();                
                closeReq.setOperationHandle(handle);
                closeResp = m_client.CloseOperation(closeReq);
                // Check for error response
                String operation = "CloseOperation";
                checkIfRespNull(closeResp, operation);
    
                // Kept so the catch block can build its warning from the server status.
                failureStatus = closeResp.getStatus();
                checkResponseStatus(failureStatus, operation);
            }
        }
        catch (TTransportException e)
        {
            throw handleTTransportException(e, "CloseOperation");            
        }
        catch (ErrorException e)
        {
            HiveJDBCExceptionUtils.logException(e, m_logger);
            if (null != failureStatus)
            {
                m_warningListener.postWarning(buildWarningFromTStatus
                (
                    HiveJDBCMessageKey.HIVE_OPERATION_CLOSING_ERR.name(),
                    failureStatus
                ));
            }
        }
        catch (Exception e)
        {
            CoreUtils.postWarning(e, m_warningListener, WarningCode.GENERAL_WARNING, 
                101, e.getLocalizedMessage(), 
                m_logger, WarningsUtils.DO_NOT_SUPPRESS_WARNING_AS_DEBUG_LOG);
            HiveJDBCExceptionUtils.logException(e, m_logger);
        }
    }
    
    /**
     * Used by openSession before reopening with a better protocol; only transport errors are
     * thrown and anything else becomes a warning. It leaves m_hasOpenSession unchanged;
     * openSession clears it itself.
     */
    protected void safeCloseSession() throws ErrorException
    {
             
        try 
        {    
            TCloseSessionResp resp    = null;
            TCloseSessionReq req = new TCloseSessionReq();                
            req.setSessionHandle(m_openSessionResp.getSessionHandle());
            req.setSessionHandleIsSet(true);
            resp = m_client.CloseSession(req);
            // Check for error response
            String operation = "CloseSession";
            checkIfRespNull(resp, operation);        
            checkResponseStatus(resp.getStatus(), operation);
        }
        catch (TTransportException e)
        {            
            throw handleTTransportException(e, "CloseSession");
        }
        catch (Exception e)
        {
            CoreUtils.postWarning(e, m_warningListener, WarningCode.GENERAL_WARNING, 
                101, e.getLocalizedMessage(), 
                m_logger, WarningsUtils.DO_NOT_SUPPRESS_WARNING_AS_DEBUG_LOG);
            HiveJDBCExceptionUtils.logException(e, m_logger);
        }
    }

    protected ErrorException buildExceptionFromTStatus(TStatus status, String key, String[] args)
    {
        String sqlState = null;
        
        // Passes the status SQLSTATE on only when the server set one.
        if (status.isSetSqlState())
        {
            sqlState = status.getSqlState();
        }
        
        return buildExceptionFromTStatusSqlState(sqlState, key, args);
    }
    
    protected ErrorException buildExceptionFromTStatusSqlState(String sqlState, String key, String[] args)
    {
        ErrorException exception;
        
        // Uses the server state only when the setting allows it and it has five characters; e.g.
        // '42000' gives a custom exception with that state, while '4200' or null gives the general
        // one.
        if (m_settings.m_useSqlStateFromServer && null != sqlState
           && EXPECTED_SQLSTATE_STR_LEN == sqlState.length())
        {
            exception = HiveJDBCCommonDriver.s_HiveMessages.createCustomException(sqlState, key, args);
        }
        else
        {
            exception = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(key, args);
        }
        return exception;
    }
    
    private Warning buildWarningFromTStatus(String warningKey, TStatus status)
    {
        // Prefers the server's info messages as warning arguments; without any, uses the error
        // message and the error code.
        if (null != status.getInfoMessages() && status.getInfoMessages().size() > 0)
        {
            String[] warningMessages = new String[status.getInfoMessages().size()];
            status.getInfoMessages().toArray(warningMessages);
            return new Warning
            (
                WarningCode.GENERAL_WARNING,
                101,
                warningKey,
                warningMessages
            );
            
        }
        return new Warning
        (
            WarningCode.GENERAL_WARNING,
            101,
            warningKey,
            new String[] { status.getErrorMessage(), Integer.toString(status.getErrorCode()) }
        );
    }

    private void checkNumModifiedRows(TGetOperationStatusResp operationStatusResp,
        HiveOperationContext context) throws TException, ErrorException
    {
        // Set rows affected if the server reports it
        if (m_settings.m_supportsNumRowsModified && operationStatusResp.isSetNumModifiedRows())
        {
            context.m_rowCount = operationStatusResp.getNumModifiedRows();
        }
        else
        {
            /*
             * There are 2 cases that we have to exclude
             * performing CloseImpalaOperation. The 1st is
             * when the operation has no more rows to be fetched
             * and the 2nd is when the operation is executing
             * a DDL statement.
             */
            
            if (context.m_hasOpenOperation
                    && context.m_isExecutionComplete
                    && m_settings.m_supportsDMLResults
                    // Client can tell if this is a DDL/DML op.
                    && context.m_hasRowcountResult)
            {
                try
                {
                    TCloseImpalaOperationReq req = new TCloseImpalaOperationReq(context.getOperationHandle());
                    TCloseImpalaOperationResp resp = m_client.CloseImpalaOperation(req);
                    checkResponseStatus(resp.getStatus(), "closeImpalaOperation");

                    // That call ends the operation, so the context no longer counts it as open and
                    // later closes skip it.
                    context.m_hasOpenOperation = false;

                    if (resp.isSetDml_result())
                    {
                        TDmlResult dmlResult = resp.getDml_result();
                        long rowCount = 0;
                        if (dmlResult.isSetRows_modified())
                        {
                            Map<String, Long> partitionsAffected = dmlResult.getRows_modified();
                            // Sums the per-partition counts, e.g. partitions with 3 and 4 modified
                            // rows give 7.
                            for (Map.Entry<String, Long> partition : partitionsAffected.entrySet())
                            {
                                LogUtilities.logTrace("Partition name: " + partition.getKey() +
                                    ", Modify count: " + partition.getValue(), m_logger);
                                rowCount += partition.getValue();
                            }
                            context.m_rowCount = rowCount;
                        }
                        // Row errors that did not fail the statement are posted as a warning.
                        if (dmlResult.isSetNum_row_errors() && 0 < dmlResult.getNum_row_errors())
                        {
                            // Rows that failed without failing the whole operation are reported as a warning
                            this.m_warningListener.postWarning(
                                new Warning(
                                    WarningCode.GENERAL_WARNING,
                                    101,
                                    "The server returned" + Long.toString(dmlResult.getNum_row_errors()) +
                                        "row errors for the DML statement."
                                    )
                                );
                        }
                    }
                    else
                    {
                        LogUtilities.logDebug("CloseImpalaOperation successful, but no DmlResult returned.", m_logger);
                    }
                }
                catch (TException e)
                {
                    // The server does not know CloseImpalaOperation
                    if (e instanceof TApplicationException &&
                            e.getMessage().contains("CloseImpalaOperation"))
                    {
                        // A server that does not know the call disables DML results in the shared
                        // settings, so later operations do not try it again.
                        LogUtilities.logWarning("CloseImpalaOperation not supported, setting supportsDMLResults to false: " +
                            e.getLocalizedMessage(), m_logger);
                        m_settings.m_supportsDMLResults = false;
                    }
                    else
                    {
                        throw e;
                    }
                }
            }
        }
    }

    private TExecuteStatementReq createExecuteStatementReq()
    {
        // Builds the execute request for the negotiated features: direct results ask for a first
        // block of m_rowsFetchedPerBlock rows, with a byte cap under Arrow, and Arrow adds
        // download, LZ4 and Arrow flags.
        TExecuteStatementReq request = new TExecuteStatementReq();
        if (m_enableDirectResults)
        {
            LogUtilities.logDebug("DirectResults is enabled for execution", m_logger);
            TSparkGetDirectResults dr = new TSparkGetDirectResults((long)m_settings.m_rowsFetchedPerBlock);
            if (m_enableArrow)
            {
                dr.setMaxBytes(m_settings.m_arrowMaxBytesPerFetch);
            }
            request.setGetDirectResults(dr);
        }

        if (m_enableArrow)
        {
            // Downloadable results are requested only with Arrow enabled.
            if (m_settings.m_downloadableResultSettings.m_isEnableQueryResultDownload){
                request.setCanDownloadResult(true);
                /*
                 * Only if "MaxBytesPerFile" is set, inform server of this information.
                 * Otherwise the parameter is not sent and the server default applies.
                 */
                if (m_settings.m_downloadableResultSettings.m_maxBytesPerFile != DownloadableResultSettings.MAX_BYTES_PER_FILE_IS_NOT_SET){
                    request.setMaxBytesPerFile(m_settings.m_downloadableResultSettings.m_maxBytesPerFile);
                }
            }
            request.setCanDecompressLZ4Result(m_settings.m_isEnableQueryResultLZ4Compression);
            request.setCanReadArrowResult(true);
        }
        
        return request;
    }

    private TOpenSessionReq createOpenSessionReq()
    {
        // Builds OpenSession: protocol V1 by default, left unset when the platform supports
        // negotiation; then the delegation user, credentials chosen by auth mechanism, GetInfos,
        // the initial namespace, server-side properties and connection properties.
        LogUtilities.logFunctionEntrance(m_logger);
        TOpenSessionReq openSessionReq = new TOpenSessionReq();
        openSessionReq.setClient_protocol(DEFAULT_HIVE_CLI_SERVICE_PROTOCOL); 

        if (m_settings.m_platformVersionUtils.supportsUnsetClientProtocol())
        {
            LogUtilities.logDebug("Setting client protocol as unset to get highest supported version by the server", m_logger);

            // Unset lets the server answer with its own protocol; the V1 value set above stays in
            // the object.
            openSessionReq.setClient_protocolIsSet(false);

            /* Support passing max protocol in openSession req
             * when platform version requires */
            if (m_settings.m_isPassMaxProtocolVerInOpenSessionReq)
            {
                // Some platform versions also want the client's highest protocol as a number in
                // the request.
                openSessionReq.setClient_protocol_i64(m_settings.m_platformVersionUtils.getHighestClientProtocol().getValue());
            }
        }
        else 
        {
            openSessionReq.setClient_protocolIsSet(true);
        }

        if (null != m_settings.m_delegationUID)
        {
            // Starts a fresh configuration map; values added later with putToConfiguration join
            // it.
            Map<String, String> configuration = new HashMap<String,String>();
            configuration.put(m_settings.m_platformDelegationUIDPropertyKey, m_settings.m_delegationUID);
            openSessionReq.setConfiguration(configuration);
        }
        
        // Username and password travel in the request only for user/password auth over binary
        // transport; other mechanisms send at most the username, when the platform requires it.
        if (AuthMech.UIDPWD == m_settings.m_authMech && TransportMode.BINARY == m_settings.m_transportMode)
        {
            openSessionReq.setUsername(m_settings.m_username);
            openSessionReq.setPassword(m_settings.m_password);
        }
        else if (m_settings.m_platformVersionUtils.sendUidViaOpenSessionReq(m_settings.m_authMech) && 
                null != m_settings.m_username)
        {
            openSessionReq.setUsername(m_settings.m_username); 
        }
        LogUtilities.logDebug("Setting GetInfos in the OpenSession request", m_logger);
        List<TGetInfoType> tInfoTypes = new ArrayList<TGetInfoType>();
        // The order here fixes GET_INFOS_SERVER_NAME_IDX and GET_INFOS_DBMS_VER_IDX in the
        // response; the version is requested only while it is unknown.
        tInfoTypes.add(GET_INFOS_SERVER_NAME_IDX, TGetInfoType.CLI_DBMS_NAME);
        if (!m_settings.m_platformVersionUtils.isServerVersionSet(m_settings.m_serverVersion))
        {
            tInfoTypes.add(GET_INFOS_DBMS_VER_IDX, TGetInfoType.CLI_DBMS_VER);
        }
        openSessionReq.setGetInfos(tInfoTypes);

        if (m_settings.m_thriftHTTPSettings.m_enableSessionTag)
        {
            m_settings.m_thriftHTTPSettings.setThriftSessionTag(m_logger);    
        }
        String catalog = null;
        String schema = null;
        // The catalog goes into the initial namespace only if the user set it; the schema whenever
        // it is present.
        if(m_settings.m_catalogSetByUser && null != m_settings.m_catalog)
        {
            catalog = m_settings.m_catalog;
        }
        
        if(null != m_settings.m_Schema)
        {
            schema = m_settings.m_Schema;
        }
        
        if(null != catalog || null != schema)
        {
            TNamespace initialNamespace = new TNamespace();
            if(null != catalog)
            {
                initialNamespace.setCatalogName(catalog);
            }
            if(null != schema)
            {
                initialNamespace.setSchemaName(schema);
            }
            openSessionReq.setInitialNamespace(initialNamespace);
        }
        
        // Server-side properties go into the session configuration unless they are to be applied
        // with queries instead.
        if(!m_settings.m_applySSPWithQueries && null != m_settings.m_sspValues)
        {
            Iterator<String> keys = m_settings.m_sspValues.keySet().iterator();
            while(keys.hasNext())
            {
                String key = keys.next();

                openSessionReq.putToConfiguration(key, m_settings.m_sspValues.get(key));
            }
        }

        openSessionReq.putToConnectionProperties("UseNativeQuery", String.valueOf(m_settings.m_useNativeQueryVal));

        // If proxy is enabled and host is in ignorelist, then
        // proxy is not being used.  Ensure UseProxy connection property
        // is set to 0 (preventing proxy use on the service side).
        if (m_settings.m_proxySettings.m_useProxy &&
                m_settings.m_proxySettings.m_isHostInProxyIgnoreList) {
            // A host on the proxy ignore list reports UseProxy 0 even with the proxy setting on;
            // e.g. proxy on and host ignored gives 0, proxy on otherwise gives 1, proxy off gives
            // 0.
            openSessionReq.putToConnectionProperties("UseProxy", "0");
        }
        else {

            // Set the UseProxy Connection Property.
            openSessionReq.putToConnectionProperties(
                "UseProxy",
                m_settings.m_proxySettings.m_useProxy?"1":"0");
        }

        // An optional catalog value from settings is sent under its own configuration key.
        if (m_settings.m_databricksCatalogSSP != null)
        {
          openSessionReq.putToConfiguration("databricks.catalog", m_settings.m_databricksCatalogSSP);
        }
        // Asks for multi-catalog support; setMultiCatalogSettings later compares the server's
        // answer with this request.
        openSessionReq.setCanUseMultipleCatalogs(m_settings.m_requestEnableMultiCatalog);

        return openSessionReq;
    }

    private HiveExecutionContext executeStatementInternal(String operation, IExecutorUtility executor,
        HiveJDBCStatement statement, boolean asyncExec) throws ErrorException
    {
        // Sends one statement and returns its context, polled to completion unless asyncExec is
        // set. It prepares the request, binds native parameters, sets the socket timeout and sends
        // under the client lock, then unpacks direct results, starts the timeout clock, hands the
        // context to the executor and checks the status. Socket timeouts become query timeout or
        // socket timeout errors; other failures become a general execution error.
        LogUtilities.logFunctionEntrance(m_logger);
        boolean timeoutSet = false;
        try
        {
            long timeout = 0;
            final boolean isAsyncExecSupported = m_settings.m_platformVersionUtils.supportsAsynchronousOperations(m_settings.m_serverVersion);
            final HiveExecutionContext context = createExecutionContext();
            TExecuteStatementReq executeStatementReq = createExecuteStatementReq();
            
            executeStatementReq.setSessionHandle(m_openSessionResp.getSessionHandle());
            
            // Replace newlines in SET statements for servers that do not support them
            if (operation.startsWith(SET_CASE)) {
              // Servers without newline support get each CR and LF replaced by a space in SET
              // statements, e.g. 'SET a=1' followed by a newline and 'b' becomes 'SET a=1 b'.
              final String newLine = "\n";
              final String carriageReturn = "\r";
              final String oneSpace = " ";
              if(!m_settings.m_platformVersionUtils.supportsNewLineCharacter(m_settings.m_serverVersion)) {
                operation = operation.replace(newLine, oneSpace).replace(carriageReturn, oneSpace);
              }
            }
            
            executeStatementReq.setStatement(operation);
            context.m_operation = operation;
            
            // Asynchronous execution is requested whenever the server supports it; asyncExec only
            // decides whether this method polls.
            if(isAsyncExecSupported){
                executeStatementReq.setRunAsyncIsSet(true);
                executeStatementReq.setRunAsync(true);
            }

            // Native parameter binding sends the executor's parameter list with the statement.
            if(m_settings.m_useNativeQuery 
                        && m_settings.m_enableNativeParameterizedQuery
                        && m_settings.m_platformVersionUtils.supportsNativeModeParameterizedQuery(m_settings))
            {
                LogUtilities.logInfo("Natived parameterized query is enabled. Setting parameters.", m_logger);
                HiveJDBCNativeQueryExecutor parameterizedExecutor = (HiveJDBCNativeQueryExecutor)executor;
                if( null != parameterizedExecutor){
                    List parameterList = parameterizedExecutor.getParameterList();
                    if(parameterList != null)
                    {
                        executeStatementReq.setParameters(parameterList);
                    }
                }
            }
            
            TExecuteStatementResp executeStatementResp = null;

            // Socket timeout, current query text and the send share one lock, so another statement
            // cannot replace this one's timeout or query text between setting and sending.
            synchronized(this) {
                // With a query timeout on a server without async support, the socket timeout
                // becomes the query timeout so the blocking call is bounded; with async the normal
                // timeout applies and polling enforces the query timeout through timeoutCheck.
                if (null != executor && 0 != executor.getQueryTimeout())
                {
                    timeout = executor.getQueryTimeout();
                    timeoutSet = true;
                    if (!isAsyncExecSupported)
                    {
                        setSocketTimeout(executor.getQueryTimeout());
                    }
                    else
                    {
                        setSocketTimeout(m_settings.m_timeout);
                    }
                }
                else
                {
                    setSocketTimeout(m_settings.m_timeout);
                }
                                
                m_settings.m_thriftHTTPSettings.m_currentQuery = operation;

                if (null != executor)
                {
                    context.setStatement(executor.getStatement());
                    // A cancel requested before sending stops the statement without a server call.
                    if (context.isCanceled())
                    {
                        throw new OperationCanceledException(101, 
                            HiveJDBCMessageKey.HIVE_OP_CANCEL.name());
                    }
                }
                // The response is stored on the context before any check so it is available there
                // even when the status check below throws.
                executeStatementResp = context.m_executeResponse = m_client.ExecuteStatement(executeStatementReq);
            }
            // Embedded replies let later status, metadata, fetch and close steps skip server
            // calls.
            if(context.m_executeResponse.isSetDirectResults())
            {
                context.handleDirectResultsResp(m_logger, context.m_executeResponse.getDirectResults());
            }
            // Timeout measurement starts after the execute response arrives.
            context.m_startTime = System.currentTimeMillis();
            context.m_timeoutVal = timeout;
            if (null != executor)
            {
                executor.setExeContext(context);
            }

            // The status is checked after the context was handed to the executor, so the executor
            // holds the context even when execution failed.
            checkResponseStatus(executeStatementResp.getStatus(), HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR_FROM_SERVER.name(),
                new String[] { String.valueOf(executeStatementResp.getStatus().getErrorCode()),
                    executeStatementResp.getStatus().getSqlState(), operation,
                    executeStatementResp.getStatus().isSetErrorMessage() ? executeStatementResp.getStatus().getErrorMessage()
                        : NO_ERROR_MESSAGE_FROM_SERVER }
                );

			// Marking row-count queries lets checkNumModifiedRows fetch DML counts and keeps them
			// out of heartbeat registration.
			if (executor instanceof HiveJDBCNativeQueryExecutor) {
				context.m_hasRowcountResult = ((HiveJDBCNativeQueryExecutor) executor).isRowCountQuery();
			}

            storeQueryId(context, statement);
            
            return asyncExec ? context: (HiveExecutionContext)pollForOperationCompletion(context);
        }
        catch(ErrorException e)
        {
            throw e;
        }
        catch(TTransportException e)
        {    
            // A socket timeout is a query timeout when this call set one, else a statement socket
            // timeout error.
            if (null != e.getCause() && e.getCause() instanceof SocketTimeoutException)
            {
                if (timeoutSet)
                {
                    throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.QUERY_TIMEOUT_ERR.name(),
                        new String[] { operation }, e, ExceptionType.TIME_OUT);
                }
                else
                {
                    throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.CONN_STMT_EXEC_SOCKETTIMEOUT_ERR.name(),
                        new String[] { operation }, e);
                }
            }
            throw handleTTransportException(e, "ExecuteStatment for query \"" + operation + "\"");
        }
        catch(Exception e)
        {
            HiveJDBCExceptionUtils.logException(e, m_logger);
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_QUERY_EXE_ERR_GENERAL.name(), 
                new String[] { "HY000", operation, e.getMessage() }, e);
        }
    }
    
    private String fullColumnTypeNameBuilder(TTypeEntry te) 
    {
        // Builds the type name from a primitive entry and its qualifiers: CHAR(n), VARCHAR(n) or
        // DECIMAL(p, s) when the server supports that qualifier, e.g. precision 10 and scale 2
        // give 'DECIMAL(10, 2)'; ARRAY, STRUCT, MAP and UNION without parameters; and the literal
        // text 'null' for every other type.
        TTypeQualifiers typeQualifiers = te.getPrimitiveEntry().getTypeQualifiers();
        TTypeId columnType = te.getPrimitiveEntry().getType();
        int length = 0;
        
        if (m_settings.m_platformVersionUtils.supportsCharLength(m_settings.m_serverVersion)
            && columnType.name().equalsIgnoreCase(TTypeId.CHAR_TYPE.name()) && null != typeQualifiers)
        {
            length = typeQualifiers.getQualifiers().get("characterMaximumLength").getI32Value();
            return "CHAR(" + length + ")";
        }
        else if (m_settings.m_platformVersionUtils.supportsVarcharLength(m_settings.m_serverVersion) 
             && columnType.name().equalsIgnoreCase(TTypeId.VARCHAR_TYPE.name()) && null != typeQualifiers)
        {
            length = typeQualifiers.getQualifiers().get("characterMaximumLength").getI32Value();
            return "VARCHAR(" + length + ")";
        }
        // DECIMAL(precision, scale)
        else if (m_settings.m_platformVersionUtils.supportsDecimalPrecisionAndScale(m_settings.m_serverVersion)
             && columnType.name().equalsIgnoreCase(TTypeId.DECIMAL_TYPE.name()) && null != typeQualifiers)
        {
            int precision = typeQualifiers.getQualifiers().get("precision").getI32Value();
            int scale = typeQualifiers.getQualifiers().get("scale").getI32Value();
            return "DECIMAL(" + precision + ", " + scale + ")";
        }
        else if (m_settings.m_platformVersionUtils.supportsNestedDataTypes(m_settings.m_serverVersion))
        {
            if (columnType.name().equalsIgnoreCase(TTypeId.ARRAY_TYPE.name()))
            {
                return "ARRAY";
            }
            else if (columnType.name().equalsIgnoreCase(TTypeId.STRUCT_TYPE.name()))
            {
                return "STRUCT";
            }
            else if (columnType.name().equalsIgnoreCase(TTypeId.MAP_TYPE.name()))
            {
                return "MAP";
            }
        }
        
        if (m_settings.m_platformVersionUtils.supportsUnionDataTypes(m_settings.m_serverVersion)
             && columnType.name().equalsIgnoreCase(TTypeId.UNION_TYPE.name()))
        {
            return "UNION";
        }

        return "null";
    }
    
    private void timeoutCheck(HiveOperationContext context)
        throws ErrorException
    {
        // Cancels and throws a timeout once the elapsed milliseconds since m_startTime reach
        // m_timeoutVal; e.g. a value of 5000, a start at 1000 and a current time of 6000 give
        // 5000, which times out. A value of 0 disables the check.
        if (0 != context.m_timeoutVal
            && System.currentTimeMillis()
                - context.m_startTime >= context.m_timeoutVal)
        {
            context.m_isManualCanceled.set(true);
            cancelOperation(context);
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.QUERY_TIMEOUT_ERR.name(), new String[] { CoreUtils.redactQuery(context.
                    m_operation, m_settings) }, ExceptionType.TIME_OUT);
        }
    }
    
    private void regroupImpalaServerVersion()
    {
        // Puts the part starting with a digit first and keeps only the first two dash-separated
        // parts: 'x-2.1' becomes '2.1-x' and '2.1-x-y' becomes '2.1-x'. A version without a dash
        // is left unchanged.
        String[] serverVersion = m_settings.m_strServerVersion.split("-");
        if (serverVersion.length > 1)
        {
            try
            {
                Integer.parseInt(serverVersion[0].substring(0, 1));
                m_settings.m_strServerVersion = serverVersion[0] + "-" + serverVersion[1];
            }
            catch (NumberFormatException e)
            {
                m_settings.m_strServerVersion = serverVersion[1] + "-" + serverVersion[0];
            }
        }
    }
    
    private ArrayList<String> getQualifiedTypeNames(
            String schemaName, String tableName, HiveJDBCStatement statement) throws ErrorException
    {
        // Runs DESCRIBE on the table and returns the type column upper-cased and trimmed, in row
        // order, so getColumns can index it by column position. A test setting makes it throw at
        // once. Other failures, except communication-link errors, yield a warning and an empty
        // list, which getColumns reads as 'use the plain types'.
        if (m_settings.m_enableIsQualifierTypeReturnedTesting)
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.TYPE_QUALIFIER_SIZE_ERROR.name(), "Qualified Type Names Error");
        }
        
        ArrayList<String> list = new ArrayList<String>(); 
        try
        {
            // A null or empty schema falls back to the current schema; e.g. table t in schema s
            // gives DESCRIBE `s`.`t`.
            if (schemaName == null || schemaName.equals(""))
            {
                schemaName = quoteIdentifier(getCurrentSchema()) + ".";
            }
            else
            {
                schemaName = quoteIdentifier(schemaName) + ".";
            }
            String statement_string = "DESCRIBE " + schemaName + quoteIdentifier(tableName); 
            
            HiveExecutionContext context = executeStatement(statement_string, null, statement);
            RowsetBuffer<HiveServer2BaseBuffer> buffer = makeRowsetBuffer(context);
            
            do 
            {
                fetchNRows(context, buffer, m_settings.m_rowsFetchedPerBlock);
                checkFetchErrors(buffer);
    
                int rowsAvailable = buffer.m_buffer.getNumRowsInBuffer();
                List<String> typeNames = buffer.m_buffer.getStringColumn(1);
                String value;
                for (int i = 0; i < rowsAvailable; i++)
                {
                    value = typeNames.get(i);
                    // A null type ends reading of the current block only; the outer loop continues
                    // while the server reports more rows.
                    if (null == value) {
                        // signifies end of data as well, so break the loop
                        break;
                    }
                    
                    // Uppercase returned from server
                    list.add(value.toUpperCase().trim());
                }
            } while (context.m_serverHasMoreRows);
            
            closeOperation(context);
        }

        catch (Exception e)
        {
            if(MetadataUtils.checkForCommunicationLinkFailure(e)){
                //Communication link failure exception needs to propagate to the wrapper code.
                throw (ErrorException) e;
            }
            CoreUtils.postWarning(e, m_warningListener, WarningCode.GENERAL_WARNING, 
                101, e.getLocalizedMessage(), 
                m_logger, WarningsUtils.DO_NOT_SUPPRESS_WARNING_AS_DEBUG_LOG);
            HiveJDBCExceptionUtils.logException(e, m_logger);
            return new ArrayList<String>();
        }

        return list;
    }

    private ArrayList<HiveCommonColumnMetadata> getColumnsWithDescribeQuery(String catalogName,
                                                                            String schemaName, String tableName, HiveJDBCStatement statement) throws ErrorException {
        // Builds column metadata from DESCRIBE output, with name, type and comment in columns 0 to
        // 2, when GetColumns is not used. Every column is reported NULLABLE, and catalog and
        // schema are passed through as given, so a null schema stays null in the metadata even
        // though the current schema was described.
        LogUtilities.logFunctionEntrance(m_logger);
        ArrayList<HiveCommonColumnMetadata> list = new ArrayList<HiveCommonColumnMetadata>();
        try {
            // Table names containing a backslash are not described.
            if (tableName.contains("\\")) {
                // A table name containing a backslash gives an empty list without any query.
                return new ArrayList<HiveCommonColumnMetadata>();
            }

            String qualfiedTableName;
            if((null != schemaName && !schemaName.equals(""))){
                qualfiedTableName = quoteIdentifier(schemaName) + "." + quoteIdentifier(tableName);
            }else{
                qualfiedTableName = quoteIdentifier(getCurrentSchema()) + "." + quoteIdentifier(tableName);
            }

            HiveExecutionContext context = executeStatement("DESCRIBE "+ qualfiedTableName, null, statement);
            if(context == null){
                return new ArrayList<>();
            }

            // Arrow results need metadata loaded before the buffer is chosen.
            if(m_enableArrow)
            {
                getResultSetMetadataInternal(context);
            }

            RowsetBuffer<HiveServer2BaseBuffer> buffer = makeRowsetBuffer(context);

            do {
                fetchNRows(context, buffer, m_settings.m_rowsFetchedPerBlock);
                checkFetchErrors(buffer);

                List<String> colNames = buffer.m_buffer.getStringColumn(0);
                List<String> colTypes = buffer.m_buffer.getStringColumn(1);
                List<String> colComments = buffer.m_buffer.getStringColumn(2);

                for (int i = 0; i < colNames.size(); i++) {
                    String columnType = colTypes.get(i);
                    // A null or empty type ends the current block and clears the buffer's row
                    // flag; rows after it in that block are not read, while the outer loop still
                    // follows m_serverHasMoreRows.
                    if(null == columnType || 0 == columnType.length()){
                        buffer.m_bufferHasMoreRows = false;
                        break;
                    }

                    columnType = columnType.toUpperCase();
                    short sqlType = DataTypeUtilities.mapHiveTypeNameToSqltype(columnType,
                            2, m_settings);

                    list.add(DataTypeUtilities.createColumn(
                            catalogName,
                            schemaName,
                            tableName,
                            colNames.get(i),
                            colComments.get(i),
                            sqlType,
                            columnType, 2,
                            Nullable.NULLABLE.getIntValue(), m_settings));
                }

            } while (context.m_serverHasMoreRows);

            closeOperation(context);
        } catch (Exception e) {
            if(MetadataUtils.checkForCommunicationLinkFailure(e)){
                //Communication link failure exception needs to propagate to the wrapper code.
                throw (ErrorException) e;
            }
            CoreUtils.postWarning(e, m_warningListener, WarningCode.GENERAL_WARNING,
                    101, e.getLocalizedMessage(),
                    m_logger, WarningsUtils.DO_NOT_SUPPRESS_WARNING_AS_DEBUG_LOG);
            HiveJDBCExceptionUtils.logException(e, m_logger);
            return new ArrayList<>();
        }

        return list;
    }

    private synchronized HeartBeatThread getHeartBeatThread()
    {
        // Created lazily under this object's lock with the configured interval; later calls return
        // the same thread.
        if (null == m_heartBeatThread)
        {
            m_heartBeatThread = new HeartBeatThread(this, m_settings.m_heartBeatInterval, m_logger);
        }
        return m_heartBeatThread;
    }

    protected ErrorException handleTTransportException(TTransportException e, String operation)
    {
        // Turns a transport failure into an ErrorException: stops the heartbeat, marks the
        // connection dead, may append the API name, and picks an OAuth token expiry error or a
        // communication-link failure. The suffix keeps the sentence shape: 'Read timed out.' with
        // GetTables gives 'Read timed out. GetTables', and 'Read timed out' gives the same text by
        // adding '. '.
        if (null != m_heartBeatThread)
        {
            try
            {
                m_heartBeatThread.stop();
            }
            catch (ErrorException e1)
            {
                HiveJDBCExceptionUtils.logException(e1, m_logger);
            }
        }
        
        LogUtilities.logError(e, m_logger);
        m_settings.m_isConnAlive = false;   
        
        String suffix = "";
        if (m_settings.m_addApiCallToTTransportExceptionMessage && !operation.equals(""))
        {
            if (null != e.getMessage() && e.getMessage().endsWith("."))
            {
                suffix = " " + operation; // 1 space for a grammatically correct message
            }
            else
            {
                suffix = ". " + operation; // 1 space and 1 period ending the previous sentence
            }
        }
        ErrorException resultException;
        
        if (e instanceof TETokenExpirationException)
        {
            resultException = 
                new ErrorException(
                    "08006", //ODBC Out-Spec. Client Unable to establish connection
                    DSDriver.COMMON_COMPONENT_ID,
                    CommonJDBCMessageKey.CONN_OAUTH_TOKEN_EXP.name(),
                    new String[] { ((null != e.getMessage()) ? e.getMessage() : "Unknown") + suffix});
        }
        else
        {
            resultException = new ErrorException(
                DiagState.DIAG_COMM_LINK_FAILURE, 
                101,
                HiveJDBCMessageKey.COMM_LINK_FAILURE.name(),
                new String[]{
                        ((null != e.getMessage()) ? e.getMessage() : "Unknown") + suffix
                });
            resultException.loadMessage(
                    DSIDriverSingleton.getInstance().getMessageSource(),
                    DSIDriverSingleton.getInstance().getLocale());
        }
        resultException.initCause(e);
        return resultException;
    }
    
    private void setLivySettings() throws ErrorException
    {
        // Marks the server as Livy when the product name contains the Livy marker. Unless the user
        // set the version, it runs a version query and resolves the Spark version, falling back to
        // the default version string with a logged warning when that fails; a user-set version is
        // kept and only a warning is logged.
        LogUtilities.logFunctionEntrance(m_logger);

        m_settings.m_isSparkLivyServer = m_settings.m_dbmsName.contains(SPARK_LIVY_SERVER_NAME);
        if (m_settings.m_isSparkLivyServer)
        {
            if (!m_settings.m_serverVersionSetByUser)
            {
                try
                {
                    m_settings.m_strServerVersion = getServerVersionViaVersionQuery();
                    setSparkServerVersion();
                }
                catch (Exception e)
                {
                    ErrorException error =
                        HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                            HiveJDBCMessageKey.CONN_GET_SERVER_VERSION_VIA_QUERY_ERROR.name(),
                                new String[] { SPARK_LIVY_DEFAULT_SPARK_VERSION_STR, e.getMessage() });
                    error.loadMessage(DSIDriverSingleton.getInstance().getMessageSource(), DSIDriverSingleton
                        .getInstance().getLocale()); 
                    LogUtilities.logWarning(error.getMessage(), m_logger);
                    m_settings.m_strServerVersion = SPARK_LIVY_DEFAULT_SPARK_VERSION_STR;                
                    m_settings.m_serverVersion = m_settings.m_platformVersionUtils.parseServerVersion(
                        m_settings.m_strServerVersion, m_logger);
                }
            }
            else
            {
                // The user-set server version is kept; no version query is run.
                ErrorException error = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.USER_SERVER_VERSION_DISABLE_VERSION_QUERY.name(),
                        m_settings.m_strServerVersion);
                error.loadMessage(DSIDriverSingleton.getInstance().getMessageSource(),
                    DSIDriverSingleton.getInstance().getLocale());
                LogUtilities.logWarning(error.getMessage(), m_logger);                        
            }
        }
    }
    
    private void setMultiCatalogSettings() throws ErrorException
    {
        // Adopts the server's multi-catalog answer. A server that enables it although the client
        // did not ask is rejected with an error, which ends openSession. When enabled, catalog
        // switching runs USE CATALOG and the catalog-handling flags below are turned on.
        LogUtilities.logFunctionEntrance(m_logger);

        // The answer counts only when the response set the field; an unset field means single
        // catalog.
        boolean canUseMultipleCatalogs = m_openSessionResp.isSetCanUseMultipleCatalogs() && m_openSessionResp.isCanUseMultipleCatalogs();
        if (!m_settings.m_requestEnableMultiCatalog && canUseMultipleCatalogs)
        {
          throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException
          (
                  HiveJDBCMessageKey.SERVER_IGNORE_DISABLE_MULTICATALOG.name()
          );
        }
        m_settings.m_enableMultiCatalog = canUseMultipleCatalogs;
        //adjust multi catalog specific settings
        if (m_settings.m_enableMultiCatalog) {
          //For sending current catalog via SQL Execution. (MC)
          m_settings.m_executeSetQueryOnSetCatalogCall = true;
          
          //Parse and set current catalog come from result set(via catalog function). (MC)
          m_settings.m_acceptEmptyStringAsCatalog = true;
          m_settings.m_convertSyntheticCatalogToNullForCatalogFunc = true;
          m_settings.m_trackCatalogFromQueries = true;
          m_settings.m_convertSyntheticCatalogToCurrCatalogForQuery = true;
        }
    }
    
    private void setProtocolSpecificSettings()
    {
        // Derives feature flags from the server protocol: direct results and Arrow need Spark V1
        // plus the user setting, empty table type mapping needs Spark V2, and namespaces need
        // Spark V4.
        LogUtilities.logFunctionEntrance(m_logger);

        m_enableDirectResults = m_settings.m_enableDirectResults 
            && TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V1.getValue() 
            <= m_openSessionResp.getServerProtocolVersion().getValue();

        m_settings.m_mapEmptyTableTypeToTable = TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V2.getValue() 
            <= m_openSessionResp.getServerProtocolVersion().getValue();

        m_enableArrow = m_settings.m_enableArrow
            && TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V1.getValue() <= 
            m_openSessionResp.getServerProtocolVersion().getValue();

        m_settings.m_isServerSupportsNamespace =
            TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V4.getValue() <= 
            m_openSessionResp.getServerProtocolVersion().getValue();
        
        // Below Spark V1, with properties still sent in the session configuration, they are
        // switched to be applied with queries unless the bypass setting keeps the user's choice;
        // either way a warning is logged.
        if (!(TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V1.getValue() <= 
            m_openSessionResp.getServerProtocolVersion().getValue())
            && !m_settings.m_applySSPWithQueries)
        {
            if (!m_settings.m_bypassChecksForSSPWithQueries)
            {
                m_settings.m_applySSPWithQueries = true;
                ErrorException error =
                    HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.DRIVER_ENABLE_SSP_WITH_QUERY_NO_CONF_OVERLAY.name(),
                            "ApplySSPWithQueries");
                error.loadMessage(DSIDriverSingleton.getInstance().getMessageSource(),
                    DSIDriverSingleton.getInstance().getLocale());
                LogUtilities.logWarning(error.getMessage(), m_logger);
            }
            else
            {
                ErrorException error =
                    HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                        HiveJDBCMessageKey.BYPASS_CHECK_FOR_SSP_WITH_QUERY_NO_CONF_OVERLAY.name(),
                            "ApplySSPWithQueries");
                error.loadMessage(DSIDriverSingleton.getInstance().getMessageSource(),
                    DSIDriverSingleton.getInstance().getLocale());
                LogUtilities.logWarning(error.getMessage(), m_logger);
            }
        }
    }
    
    private void setSparkServerVersion() throws ErrorException, Exception
    {
        // Decides whether the server is Spark and, for connections typed as Spark, replaces the
        // Hive version with the Spark one. Clues are tried in order: product name, a 'shark'
        // marker in the version, an Impala product name (no action), and finally the 'set -v'
        // output. A mismatch between the detected kind and the configured connection type throws.
        boolean isSparkServer = false;
        String sparkServerVersion = null;
        
        // For Spark servers where the server name is available.
        if (m_settings.m_dbmsName.contains(SPARK_SERVER_NAME) ||
                m_settings.m_dbmsName.contains(SPARK_LIVY_SERVER_NAME))
        {
            isSparkServer = true;
            sparkServerVersion = m_settings.m_strServerVersion;
        }
        
        // If the server name does not contain "Spark" or "Livy JDBC",
        // try to parse server version if "Shark" is included.
        else if (m_settings.m_strServerVersion.contains("shark"))
        {
            isSparkServer = true;
            Matcher m = SHARK_HIVE_VERSION.matcher(m_settings.m_strServerVersion);              
            if (m.find())
            {
                sparkServerVersion = m.group(2);
            }
        }        
        
        // If the session uses Impala as the DBMS, short-circuit the parsing
        // for the server version below.
        else if (m_settings.m_dbmsName.contains(IMPALA_SERVER_NAME))
        {
            // do nothing if server is Impala
        }
        
        // If the conditions above are not met, execute the query
        // "set -v" to retrieve server type.
        else
        {
            ArrayList<String> sets = runCatalogFunction(SET_DASH_V_QUERY_STRING, SET_DASH_V_RESULT_COLUM_IDX);

            for (int i = 0; i < sets.size(); i++)
            {
                if (sets.get(i).matches(SHARK_REGEX))
                {
                    isSparkServer = true;
                    // The version's first four characters pick the Spark version, e.g. '0.11.0'
                    // maps to '0.9'; an unknown prefix gives null.
                    sparkServerVersion = HIVE_SPARK_VERSION_MAP.get(m_settings.m_strServerVersion.substring(0, 4));
                }
            }
        }
        
        // Replace the "normal" Hive server version with a Spark version.
        if (isSparkServer && SPARK_SERVER_NAME.equals(m_settings.m_connDBType))
        {
            // Only connections typed as Spark take over the Spark version, which is null when no
            // version was found.
            m_settings.m_strServerVersion = sparkServerVersion;
            m_settings.m_serverVersion = m_settings.m_platformVersionUtils.parseServerVersion(
                m_settings.m_strServerVersion, m_logger);
        }

        // Throws an exception if the user has set a ServerType but has
        // not connected to a server of that type.
        if ((isSparkServer && !SPARK_SERVER_NAME.equals(m_settings.m_connDBType)) || 
            (!isSparkServer && SPARK_SERVER_NAME.equals(m_settings.m_connDBType)))
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_SESSION_ERR.name(),
                "Incorrect Server Type Connected To.");
        }
    }
    
    private String[] parseFilters(Map<MetadataSourceColumnTag, String> injectedFilters, ArrayList<String> patterns)
    {
        // Default variant: catalog names are not wildcard-escaped.
        return parseFilters(injectedFilters, patterns, false);
    }
    /**
     * 
     * @param injectedFilters    Map of injected filters, override the NULL filters.
     * @param patterns           list of inject filters, sorted as catalog, schema, table ... 
     * @param escapeWildcards    to escape the wildcard in the catalog filter or not
     * @return array of filters [catalog, schema, table, column, function]
     */
    private String[] parseFilters(Map<MetadataSourceColumnTag, String> injectedFilters, ArrayList<String> patterns, boolean escapeWildcards)
    {
        // Values from injectedFilters are treated as literal names: wildcard characters in schema,
        // table, column and function are escaped with a backslash, and in the catalog only when
        // escapeWildcards is set. Values from patterns fill only the slots still null and are left
        // as patterns.
        LogUtilities.logFunctionEntrance(m_logger);
        String[] filters = {null, null, null, null, null};
        String catalogName = injectedFilters.get(MetadataSourceColumnTag.CATALOG_NAME);
        String schemaName = injectedFilters.get(MetadataSourceColumnTag.SCHEMA_NAME);
        String tableName = injectedFilters.get(MetadataSourceColumnTag.TABLE_NAME);
        String columnName = injectedFilters.get(MetadataSourceColumnTag.COLUMN_NAME);
        String functionName = injectedFilters.get(MetadataSourceColumnTag.PROCEDURE_NAME);

        if(escapeWildcards && null != catalogName)
        {
            catalogName = MetadataUtils.EscapeWildCard(catalogName, 
                    MetadataUtils.CATALOG_FUNC_WILDCARD_CHARS, '\\');
        }
        
        if(null != schemaName)
        {
            schemaName = MetadataUtils.EscapeWildCard(schemaName, 
                    MetadataUtils.CATALOG_FUNC_WILDCARD_CHARS, '\\');
        }
        
        if(null != tableName)
        {
            tableName = MetadataUtils.EscapeWildCard(tableName, 
                    MetadataUtils.CATALOG_FUNC_WILDCARD_CHARS, '\\');
        }
        
        if(null != columnName)
        {
            columnName = MetadataUtils.EscapeWildCard(columnName, 
                    MetadataUtils.CATALOG_FUNC_WILDCARD_CHARS, '\\');
        }
        
        if(null != functionName)
        {
            functionName = MetadataUtils.EscapeWildCard(functionName, 
                    MetadataUtils.CATALOG_FUNC_WILDCARD_CHARS, '\\');
        }
        
        // Fill in the filters not given in the map from the pattern list.
        if(null != patterns)
        {
            if(null == catalogName && patterns.size() > MetadataUtils.CATALOG_PATTERN_IDX)
            {
                catalogName = patterns.get(MetadataUtils.CATALOG_PATTERN_IDX);
            }
            
            if(null == schemaName && patterns.size() > MetadataUtils.SCHEMA_PATTERN_IDX)
            {
                schemaName = patterns.get(MetadataUtils.SCHEMA_PATTERN_IDX);
            }
            
            if(null == tableName && patterns.size() > MetadataUtils.TABLE_PATTERN_IDX)
            {
                tableName = patterns.get(MetadataUtils.TABLE_PATTERN_IDX);
            }
            
            if(null == columnName && patterns.size() > MetadataUtils.COLUMN_PATTERN_IDX)
            {
                columnName = patterns.get(MetadataUtils.COLUMN_PATTERN_IDX);
            }
            
            if(null == functionName && patterns.size() > MetadataUtils.FUNCTION_PATTERN_IDX)
            {
                functionName = patterns.get(MetadataUtils.FUNCTION_PATTERN_IDX);
            }
        }
    
        
        filters[FILTER_CATALOG_RESTRICTION_IDX]     = catalogName;
        filters[FILTER_SCHEMA_RESTRICTION_IDX]      = schemaName;
        filters[FILTER_TABLE_RESTRICTION_IDX]       = tableName;
        filters[FILTER_COLUMN_RESTRICTION_IDX]      = columnName;
        filters[FILTER_FUNCTION_RESTRICTION_IDX]    = functionName;
        
        return filters;
    }

    private boolean isNonCurrentCatalog(String curPlatformCatalog, String catalog){
        // True for a non-empty catalog that differs, ignoring case, from the current one; null or
        // empty counts as current.
        return (catalog != null &&
                !catalog.isEmpty() &&
                !curPlatformCatalog.equalsIgnoreCase(catalog));
    }
    
    private boolean mismatchedCatalogOrTempCatalog(String curPlatformCatalog, String catalog) {
        // True when a row's catalog is to be dropped: it is not the global temp catalog, it is not
        // an empty string accepted as a catalog, and it differs from the current one ignoring
        // case. E.g. with current 'main', 'other' is dropped while 'MAIN', the temp catalog and an
        // accepted '' are kept.
        return (!m_settings.m_globalTempCatalog.equalsIgnoreCase(catalog) &&
                (!m_settings.m_acceptEmptyStringAsCatalog || !catalog.isEmpty()) && 
                !curPlatformCatalog.equalsIgnoreCase(catalog));
    }
    
    private boolean isNonPlatformCatalog(String catalog) {
        // Null counts as the platform catalog.
        return (catalog != null && !catalog.equalsIgnoreCase(m_settings.m_platformCatalog));
    }
    
    @Override
    public List<String> getQueryLog(HiveOperationContext context,  boolean fetchNext, int maxRowCount) throws ErrorException
    {
        // Fetches log lines with the log fetch type, from the start or the next position. A null
        // context gives an empty list and a canceled one throws. Transport and Thrift failures
        // close the operation before the error is thrown.
        if (null == context) 
        {
            return Collections.emptyList();
        }
        
        if (context.isCanceled())
        {
            throw new OperationCanceledException(101, 
                HiveJDBCMessageKey.HIVE_OP_CANCEL.name());
        }

        try
        {
            TFetchResultsReq fetchReq = new TFetchResultsReq(
                    context.getOperationHandle(),
                    fetchNext? TFetchOrientation.FETCH_NEXT : TFetchOrientation.FETCH_FIRST,
                    maxRowCount);
            fetchReq.setFetchType(GET_QUERY_LOG_FETCH_TYPE);
    
            // Stored on the context so hasMoreLogs can inspect the latest log response.
            context.queryLogResultsResp = m_client.FetchResults(fetchReq);
        } 
        catch (TException e)
        {
            closeOperation(context);
            ErrorException error = null;
            if (e instanceof TTransportException)
            {
                error = handleTTransportException((TTransportException)e, "FetchResults for query \""
                        + CoreUtils.redactQuery(context.m_operation, m_settings) + "\"");
            }
            else
            {
                error = 
                    HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(HiveJDBCMessageKey.HIVE_ROW_FETCHING_ERR.name(), 
                            e.getMessage());
                error.initCause(e);
            }
            throw error;
        }
        
        TStatusCode code = context.queryLogResultsResp.getStatus().getStatusCode();
        List<String> logs = new ArrayList<String>();
        // Only success responses with results are read; rows are used when present, otherwise
        // every column's string values.
        if ((TStatusCode.SUCCESS_STATUS == code || TStatusCode.SUCCESS_WITH_INFO_STATUS == code) 
                && null != context.queryLogResultsResp && context.queryLogResultsResp.isSetResults())
        {
            TRowSet set = context.queryLogResultsResp.getResults();
            if (set.getRowsSize() > 0) 
            {
                for (int i = 0; i < set.getRowsSize(); ++i) 
                {
                    List<TColumnValue> tColumns = set.getRows().get(i).getColVals();
                    for (int j = 0; j < tColumns.size(); ++j) 
                    {
                        logs.add(tColumns.get(j).getStringVal().getValue());
                    }
                }
            } 
            else if (set.getColumns().size() > 0) 
            {
                for (int i = 0; i < set.getColumns().size(); ++i) 
                {
                    List<String> stringValues = set.getColumns().get(i).getStringVal().getValues();
                    for (int j = 0; j < stringValues.size(); ++j) 
                    {
                        logs.add(stringValues.get(j));
                    }
                }
            }
        }

        return logs;
    }
    
    @Override
    public boolean hasMoreLogs(HiveOperationContext context){
        // With no context yet or before any log fetch it reports true so callers keep asking; a
        // response without results reports false. Otherwise it uses result links or the row count,
        // overridden by the server's hasMoreRows flag when that flag is trusted.
        if (null == context) 
        {
            return true; //asynchronous operation while wating to be created.
        }
        else if (null == context.queryLogResultsResp)
        {
            return true; // not opened yet
        }
        else if (null == context.queryLogResultsResp.getResults()) 
        {
            return false;
        }
        
        int rows = getNumRows(context.queryLogResultsResp.getResults(), m_logger);
        boolean hasMoreRows = false;
        
        if (context.queryLogResultsResp.getResults().isSetResultLinks()) {
            int rowCount = 0;
            for (TSparkArrowResultLink link: context.queryLogResultsResp.getResults().getResultLinks()) {
                rowCount += link.getRowCount();
                if (rowCount > 0) {
                    break;
                }
            }
            hasMoreRows = 0 < rowCount;
        } else {
            hasMoreRows = 0 < rows;
        }
        
        
        if (correctHasMoreRowsResult())
        {
            hasMoreRows = (context.queryLogResultsResp.isHasMoreRows());
        }
        
        return hasMoreRows;
    }
    
    private int getNumRows(TRowSet results, ILogger logger) 
    {
        // Row-based sets count their rows; column-based sets use the value count of the first
        // column's set type, with strings as the fallback; an empty set gives 0.
        LogUtilities.logFunctionEntrance(logger);
        int ret = 0;
        
        if (results.getRowsSize() > 0) 
        {
            ret = results.getRowsSize();
        } 
        else if (results.getColumns().size() > 0) 
        {
            TColumn column = results.getColumns().get(0);
            if (column.isSetBinaryVal()) 
            {
                ret = column.getBinaryVal().getValuesSize();
            } 
            else if (column.isSetBoolVal()) 
            {
                ret = column.getBoolVal().getValuesSize();
            } 
            else if (column.isSetByteVal()) 
            {
                ret = column.getByteVal().getValuesSize();
            } 
            else if (column.isSetDoubleVal()) 
            {
                ret = column.getDoubleVal().getValuesSize();
            } 
            else if (column.isSetI16Val()) 
            {
                ret = column.getI16Val().getValuesSize();
            } 
            else if (column.isSetI32Val()) 
            {
                ret = column.getI32Val().getValuesSize();
            } 
            else if (column.isSetI64Val()) 
            {
                ret = column.getI64Val().getValuesSize();
            } 
            else 
            {
                ret = column.getStringVal().getValuesSize();
            }
        }
        
        return ret;
    }
    
    public void storeQueryId(HiveOperationContext context, HiveJDBCStatement statement)
    {
        // Converts the operation GUID into a UUID string, reading its first 8 bytes as the high
        // half and the next 8 as the low half, and logs it.
        byte[] guid = context.getOperationHandle().getOperationId().getGuid();
        String operationType = context.getOperationHandle().getOperationType().toString();
        ByteBuffer bb = ByteBuffer.wrap(guid);
        long high = bb.getLong();
        long low = bb.getLong();
        
        UUID uuid = new UUID(high,low);
        String uuidStr = uuid.toString();

        LogUtilities.logDebug(String.format("The operation ID is %S", uuidStr), m_logger);

        if(null != statement)
        {
            // An execute-statement operation starts new lists, so only ids from the current
            // statement and the metadata calls after it are kept.
            if(null == statement.m_queryIds || operationType.equals(QueryProfile.QueryTypes.EXECUTE_STATEMENT)){
                statement.m_queryIds = new LinkedList();
            }
            statement.m_queryIds.addLast(uuidStr);
            // Lists are bounded by m_queryIDLimit; e.g. with a limit of 3, adding a fourth id
            // removes the oldest.
            if(statement.m_queryIds.size() > m_settings.m_queryIDLimit)
            {
                statement.m_queryIds.removeFirst();
            }

            if(null == statement.m_opTypes || operationType.equals(QueryProfile.QueryTypes.EXECUTE_STATEMENT)){
                statement.m_opTypes = new LinkedList();
            }
            statement.m_opTypes.addLast(operationType);
            if(statement.m_opTypes.size() > m_settings.m_queryIDLimit)
            {
                statement.m_opTypes.removeFirst();
            }
        }
    }
    
}
