/*
 * Builds the OAuth token provider for a Spark connection's Thrift client wrapper. The provider is
 * chosen from the auth flow in m_settings.m_oAuthSettings. The constructor hands the Thrift
 * protocol, logger and settings to the base wrapper. createOAuthProvider reads the flow from the
 * inherited m_settings and gives each provider it builds the same m_settings and m_logger.
 */
package com.nortevik.client.spark.api;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.HS2OAuthClientWrapper;
import com.nortevik.client.jdbc.core.DSDriver;
import com.nortevik.client.jdbc.exceptions.CommonJDBCMessageKey;
import com.nortevik.client.jdbc.oauth.AuthorizationCodeOAuthProvider;
import com.nortevik.client.jdbc.oauth.AzureManagedIdentityOAuthProvider;
import com.nortevik.client.jdbc.oauth.ClientCredentialOAuthProvider;
import com.nortevik.client.jdbc.oauth.OauthProvider;
import com.nortevik.client.jdbc.oauth.TokenPassThroughOAuthProvider;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.nortevik.client.spark.oauth.ClientCredential_JWT_OAuthProvider;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;

public class SparkHS2OAuthClientWrapper extends HS2OAuthClientWrapper {

  public SparkHS2OAuthClientWrapper(
      TProtocol in,
      ILogger logger,
      HiveJDBCSettings settings) throws ErrorException {
    super(in, logger, settings);
  }

  @Override
  protected OauthProvider createOAuthProvider() throws ErrorException {
    // Each call builds a new provider. Switching on a null m_authFlow throws NullPointerException
    // before any case is matched.
    switch(m_settings.m_oAuthSettings.m_authFlow) {
      case TOKEN_PASSTHROUGH:
         return new TokenPassThroughOAuthProvider(
            m_settings, m_logger);
      case BROWSER:
        return new AuthorizationCodeOAuthProvider(
            m_settings, m_logger);
      case CLIENT_CREDENTIALS:
        // For the client-credentials flow, m_OAuthUseJWTAssertion decides the provider: true picks
        // the JWT-assertion provider, false the plain client-credential one.
        if (m_settings.m_oAuthSettings.m_OAuthUseJWTAssertion) {
          return new ClientCredential_JWT_OAuthProvider(
              m_settings, m_logger);
        } else {
          return new ClientCredentialOAuthProvider(
              m_settings, m_logger);
        }
      case AZURE_Managed_Identity:
        return new AzureManagedIdentityOAuthProvider(
            m_settings, m_logger);
      // Any flow value without a case above ends here as an ErrorException with SQLSTATE 08006,
      // and the flow's name is formatted into the message argument.
      default:
        throw new ErrorException(
            "08006",
            DSDriver.COMMON_COMPONENT_ID,
            CommonJDBCMessageKey.UNSUPPORTED_OPERATION_ERR.name(),
            new String[]{String.format("Auth_Flow %s is not valid,",
                m_settings.m_oAuthSettings.m_authFlow)});
    } 
  }
}
