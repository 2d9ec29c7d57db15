package com.nortevik.client.spark.core;

import com.nortevik.client.dsi.core.interfaces.IEnvironment;
import com.nortevik.client.dsi.core.utilities.ConnSettingRequestMap;
import com.nortevik.client.dsi.core.utilities.ConnSettingResponseMap;
import com.nortevik.client.hivecommon.AuthMech;
import com.nortevik.client.hivecommon.BrandingPreferences;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.HttpRetrySettings;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonConnection;
import com.nortevik.client.hivecommon.dataengine.IHiveCustomScalarFnFactory;
import com.nortevik.client.jdbc.common.OAuthFlow;
import com.nortevik.client.jdbc.common.ProductInfoHandler;
import com.nortevik.client.jdbc.utils.WarningsUtils;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.EnumSet;

/**
 * A DSI connection to a Spark SQL endpoint.
 */
public class SparkJDBCConnection extends HiveJDBCCommonConnection
{
    /**
     * The DBMS name Spark servers report.
     */
    private static final String SPARK_DBMS_NAME = "Spark SQL";

    public SparkJDBCConnection(IEnvironment environment) throws ErrorException
    {
        super(environment);
    }

    @Override
    public ILogger getConnectionLog()
    {
        return m_log;
    }

    /**
     * The listener that keeps the connection's warnings, or with SuppressWarningsAsDebugLog only logs them at
     * debug level.
     */
    @Override
    public IWarningListener getWarningListener()
    {
        final IWarningListener kept = super.getWarningListener();
        return warning -> WarningsUtils.postWarning(warning, kept, m_log,
            null != m_settings && m_settings.m_suppressWarningsAsDebugLog);
    }

    /**
     * Spark has no scalar functions that the driver translates itself.
     */
    @Override
    public IHiveCustomScalarFnFactory getScalarFnHelper()
    {
        return null;
    }

    @Override
    protected String getConnectionLogFileName()
    {
        return BrandingPreferences.defaultConnectionLogFileName;
    }

    /**
     * With the browser flow and OAuthWebServerTimeoutTakesPrecedence, the wait for the browser sign-in is bounded by
     * OAuthWebServerTimeout and not cut short by the login timeout.
     */
    @Override
    protected void connectToServer(int in_loginTimeoutSecs, boolean isSocketTimeoutUnset) throws ErrorException
    {
        if (AuthMech.OAUTH_2 == m_settings.m_authMech && OAuthFlow.BROWSER == m_settings.m_oAuthSettings.m_authFlow
            && m_settings.m_oAuthSettings.m_OAuthWebServerTimeoutTakesPrecedence)
        {
            setSignInWait(m_settings.m_oAuthSettings.m_OAuthWebServerTimeout);
        }
        super.connectToServer(in_loginTimeoutSecs, isSocketTimeoutUnset);
    }

    /**
     * Reports the sign-in settings that connect reads for the AuthMech given: required those it reads as required
     * when the AuthMech is given, optional the others.
     */
    @Override
    public ConnSettingResponseMap updateConnectionSettings(HiveJDBCSettings in_settings,
        ConnSettingRequestMap in_requestMap, ConnSettingResponseMap in_responseMap)
    {
        if (null == getOptionalSetting("AuthMech", in_requestMap))
        {
            return in_responseMap;
        }
        String[] optional = new String[0];
        switch (in_settings.m_authMech)
        {
            case SASL_KERBEROS:
                optional = new String[] { "KrbHostFQDN", "KrbRealm", "KrbServiceName", "krbAuthType" };
                break;
            case SASL_PLAIN_UID:
                optional = new String[] { "UID" };
                break;
            case UIDPWD:
            case SASL_PLAIN_UIDPWD_SSL:
                verifyRequiredSetting("PWD", in_requestMap, in_responseMap);
                optional = new String[] { "UID", "allowBasicAuthentication" };
                break;
            case OAUTH_2:
            case OAUTH_CLIENT_CREDENTIALS:
                optional = new String[] { "Auth_Flow", "Auth_AccessToken", "Auth_Client_ID", "Auth_Client_Secret",
                    "Auth_Scope", "OAuth2ClientId", "OAuth2Secret", "Auth_RefreshToken" };
                break;
            case JWT:
                optional = new String[] { "JWTString" };
                break;
            default:
                break;
        }
        for (String key : optional)
        {
            verifyOptionalSetting(key, in_requestMap, in_responseMap);
        }
        return in_responseMap;
    }

    @Override
    protected ProductInfoHandler getProductInfoHandler()
    {
        return new ProductInfoHandler();
    }

    @Override
    protected void setDefaultPort()
    {
        m_settings.m_port = BrandingPreferences.defaultPort;
    }

    /**
     * Spark defaults. The DBMS name is known before the session opens: the session checks with it that the
     * server is a Spark server.
     */
    @Override
    protected void setImplementationDefaultSettings()
    {
        m_settings.m_platformVersionUtils = new SparkJDBCServerVersionUtils();
        m_settings.m_dbmsName = SPARK_DBMS_NAME;
        m_settings.m_platformCatalog = SparkJDBCDriver.SPARK_CATALOG_NAME;
        m_settings.m_thriftHTTPSettings.m_enableSessionTag = BrandingPreferences.defaultThriftSessionTagging;
    }

    /**
     * Spark endpoints answer 503 while they start and 429 when they limit the request rate: both are retried.
     * Their properties are the driver's, not server-side ones.
     */
    @Override
    protected void setSupportedHttpRetryType()
    {
        m_settings.m_supportedHttpRetryType = EnumSet.allOf(HttpRetrySettings.RetryType.class);
        for (HttpRetrySettings.RetryType type : m_settings.m_supportedHttpRetryType)
        {
            m_definedSettings.put(type.m_enableKey, true);
            m_definedSettings.put(type.m_timeoutKey, true);
        }
    }
}
