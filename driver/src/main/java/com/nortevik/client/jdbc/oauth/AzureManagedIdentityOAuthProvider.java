package com.nortevik.client.jdbc.oauth;

import com.nortevik.client.hivecommon.BrandingPreferences;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.TEHTTPSettings;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpGet;
import com.nortevik.client.jdbc42.internal.apache.http.client.utils.URIBuilder;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * Gets a token for the Azure managed identity of the machine the driver runs on, from the token endpoint of the
 * Azure instance metadata service, or from the one set in OAuth2TokenEndPoint. The request goes there directly,
 * never through a proxy. With a client id other than the driver's default one, the token is for that user-assigned
 * identity. With azure_workspace_resource_id set, a token of the identity for the Azure management resource is sent
 * too, with the workspace's resource id, in the headers the workspace expects.
 */
public class AzureManagedIdentityOAuthProvider extends OauthProvider
{
    private static final String API_VERSION = "2018-02-01";

    private static final String IMDS_TOKEN_ENDPOINT = "http://169.254.169.254/metadata/identity/oauth2/token";

    /**
     * The application id of Azure Databricks, the resource the token is for.
     */
    private static final String AZURE_DATABRICKS_RESOURCE = "2ff814a6-3304-4ab8-85cb-cd0e6f879c1d";

    private static final String AZURE_MANAGEMENT_RESOURCE = "https://management.core.windows.net/";

    private static final String MANAGEMENT_TOKEN_HEADER = "X-Databricks-Azure-SP-Management-Token";

    private static final String WORKSPACE_RESOURCE_ID_HEADER = "X-Databricks-Azure-Workspace-Resource-Id";

    public AzureManagedIdentityOAuthProvider(HiveJDBCSettings settings, ILogger logger) throws ErrorException
    {
        super(settings, logger);
    }

    @Override
    protected void fetchAccessToken() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        setTokens(requestToken(AZURE_DATABRICKS_RESOURCE));
        String resourceId = m_oAuthSettings.m_azureResourceId;
        if (null != resourceId && !resourceId.isEmpty())
        {
            String managementToken =
                OAuthUtil.parseJsonResponse(requestToken(AZURE_MANAGEMENT_RESOURCE), "access_token");
            // On a copy of the custom headers, as HS2OAuthClientWrapper puts the bearer token there.
            TEHTTPSettings httpSettings = m_settings.m_thriftHTTPSettings;
            synchronized (httpSettings)
            {
                Map<String, String> headers = new HashMap<String, String>();
                if (null != httpSettings.getCustomHeaders())
                {
                    headers.putAll(httpSettings.getCustomHeaders());
                }
                headers.put(MANAGEMENT_TOKEN_HEADER, managementToken);
                headers.put(WORKSPACE_RESOURCE_ID_HEADER, resourceId);
                httpSettings.setCustomHeaders(headers);
            }
        }
    }

    /**
     * Gets a token of the managed identity for a resource.
     *
     * @param resource the resource the token is for.
     * @return the JSON answer of the token endpoint.
     * @throws ErrorException if no token can be had.
     */
    private String requestToken(String resource) throws ErrorException
    {
        try
        {
            // The connection's default token endpoint is that of the workspace, which has no managed identities.
            String workspaceEndpoint = "https://" + m_settings.m_host + "/oidc/oauth2/v2.0/token";
            String endpoint = m_oAuthSettings.m_Oauth2TokenEndpoint;
            URIBuilder uri = new URIBuilder(
                    (null == endpoint || workspaceEndpoint.equals(endpoint)) ? IMDS_TOKEN_ENDPOINT : endpoint)
                .addParameter("api-version", API_VERSION)
                .addParameter("resource", resource);
            String clientId = m_oAuthSettings.m_authClientID;
            if (null != clientId && !clientId.isEmpty() && !BrandingPreferences.defaultOAuth2ClientID.equals(clientId))
            {
                uri.addParameter("client_id", clientId);
            }
            HttpGet get = new HttpGet(uri.build());
            get.setHeader("Metadata", "true");
            return send(get, null);
        }
        catch (URISyntaxException e)
        {
            throw createTokenFetchError(e.getMessage(), e);
        }
    }
}
