/*
 * Validates OAuth server URLs before they are used and works out when tokens expire. getServerURI
 * first runs checkInvalidAuthorizationUrl, which accepts a URL at once if its host resolves to an
 * allowlisted address or range (through isAuthURLEnabled, fetchIPString and ipToBigInt). Otherwise
 * it rejects null URLs, site-local hosts on Linux when the runtime environment variable is set,
 * and metadata endpoints. setExpiryTime and isAccessTokenExpired both read token JSON through
 * parseJsonResponse, and the class keeps no state beyond constants.
 */
package com.nortevik.client.jdbc.oauth;

import com.nortevik.client.jdbc.common.OAuthSettings;
import com.nortevik.client.jdbc.core.DSDriver;
import com.nortevik.client.jdbc.exceptions.CommonJDBCMessageKey;
import com.nortevik.client.jdbc42.internal.apache.commons.codec.binary.Base64;
import com.nortevik.client.jdbc42.internal.apache.commons.lang.SystemUtils;
import com.nortevik.client.jdbc42.internal.fasterxml.jackson.databind.JsonNode;
import com.nortevik.client.jdbc42.internal.fasterxml.jackson.databind.ObjectMapper;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OAuthUtil {
  /**
   * An allowlist entry containing this separator is read as an inclusive range "start-end"; any
   * other entry is a single address.
   */
  private static final String IP_LIST_SPLIT_KEY = "-";

  private static final String METADATA_ERROR_DESC = "Invalid metadata access";
  private static final String LOCAL_ADDRESS_ERROR_DESC = "Invalid local Address";
  private static final String IP_RANGE_PARSE_ERROR = "Invalid IP range parsed";

  /**
   * Matching is by suffix only, so a null URL gives false and a bare host name with a listed
   * suffix gives true.
   */
  public static boolean IsUrlAzureCloud(String url){
    if(url != null && (url.endsWith(".azuredatabricks.net")
            || url.endsWith(".databricks.azure.cn")
            || url.endsWith(".databricks.azure.cn"))) return true;
    return false;
  }

  public static boolean IsUrlAWS_GCP(String url) {
    if(url != null && (url.endsWith(".nortevik.com")
            || url.endsWith(".cloud.databricks.us")
            || url.endsWith(".cloud.databricks.mil")
            || url.endsWith(".gcp.nortevik.com"))) return true;
    return false;
  }

  /**
   * Validation runs before parsing, so a rejected URL is never turned into a URI; any URL or URI
   * syntax failure is wrapped as FAILURE_OAUTH_REQUEST.
   */
  public static URI getServerURI(String url, List<String> serverUrlAllowlist) throws ErrorException {
    checkInvalidAuthorizationUrl(url, serverUrlAllowlist); // throws AUTHORIZATIONN_URL_ERROR if fails
    URI uri = null;
    try {
      URL urlObj = new URL(url);
      uri = urlObj.toURI();
    } catch (Exception e) {
      throw DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(), new String[] {e.getMessage()});
    }
    return uri;
  }

  /**
   * Each check only sets isThrow and overwrites errorDetails, so the reported message comes from
   * the last failing check. An allowlist match returns before any of the rejection checks run.
   */
  public static void checkInvalidAuthorizationUrl(String url, List<String> serverUrlAllowList) throws ErrorException {
    String errorDetails = "";
    Boolean isThrow = false;

    if(url == null) {
      isThrow = true;
    }
    // A null or empty allowlist skips this step, and every URL then goes through the rejection
    // checks.
    try {
      if (serverUrlAllowList != null && serverUrlAllowList.size() > 0
              && isAuthURLEnabled(url, serverUrlAllowList)) return;
    } catch (UnknownHostException | MalformedURLException ex) {
      errorDetails = ex.getMessage();
      isThrow = true;
    }

    try {
      // custom defined local address will not be accepted if run in Databricks cluster
      String env = System.getenv("DATABRICKS_RUNTIME_VERSION");
      InetAddress inetAddress = Inet6Address.getByName(new URL(url).getHost());
      if(SystemUtils.IS_OS_LINUX && env != null
              && inetAddress.isSiteLocalAddress()) {
        errorDetails = LOCAL_ADDRESS_ERROR_DESC;
        isThrow = true;
      }
    } catch (UnknownHostException | MalformedURLException ex) {
      errorDetails = "Invalid URL";
      isThrow = true;
    }

    // The pattern is searched case-insensitively anywhere in the whole URL, so a host or path
    // containing "Metadata" is rejected as well as the listed addresses.
    Pattern pattern = Pattern.compile("metadata|fd00:ec2::254|169.254.169.254", Pattern.CASE_INSENSITIVE);
    if(url != null) {
      Matcher matcher = pattern.matcher(url);
      if(matcher.find()) {
        errorDetails = METADATA_ERROR_DESC;
        isThrow = true;
      }
    }

    if(isThrow) throw DSDriver.s_CommonMessages.createGeneralException(
            CommonJDBCMessageKey.AUTHORIZATIONN_URL_ERROR.name(),
            errorDetails);
  }

  public static boolean isAuthURLEnabled(String url, List<String> serverUrlAllowList) throws UnknownHostException, ErrorException, MalformedURLException {
    String str = fetchIPString(url);
    BigInteger ipInt = ipToBigInt(str);

    for (String opt : serverUrlAllowList) {
      if (!opt.contains(IP_LIST_SPLIT_KEY)) {
        if (ipToBigInt(opt).compareTo(ipInt) == 0) return true;
        continue;
      }
      String[] arr = opt.split(IP_LIST_SPLIT_KEY);
      if (arr.length != 2) {
        throw DSDriver.s_CommonMessages.createGeneralException(
                CommonJDBCMessageKey.AUTHORIZATIONN_URL_ERROR.name(),
                IP_RANGE_PARSE_ERROR);
      }
      BigInteger start = ipToBigInt(arr[0]);
      BigInteger end = ipToBigInt(arr[1]);

      BigInteger small = start.min(end);
      BigInteger large = start.max(end);
      
      // allowed when small <= ip <= large
      if (small.compareTo(ipInt)!=1 && large.compareTo(ipInt) != -1) return true;
    }
    return false;
  }

  /**
   * Input that is not a URL is returned unchanged, so ipToBigInt then reads it as a literal
   * address or host name; a host that cannot be resolved throws UnknownHostException.
   */
  public static String fetchIPString(String url) throws UnknownHostException {
    String str = url;
    try {
      InetAddress inetAddress = Inet6Address.getByName(new URL(str).getHost());
      str = inetAddress.getHostAddress();
    } catch (MalformedURLException ex) {
      // not a URL, treat the input as an IP string
    }
    return str;
  }

  public static BigInteger ipToBigInt(String ip) throws UnknownHostException, ErrorException {
    InetAddress address = Inet6Address.getByName(ip);
    byte[] addressBytes = address.getAddress();

    return new BigInteger(1, addressBytes);
  }

  /**
   * Example: expires_in 3600 with a buffer of 300 stores now plus 3,300,000 ms. A buffer of 3600
   * or more stores the current time, so the token counts as expired at once. A missing expires_in
   * makes Integer.valueOf throw NumberFormatException.
   */
  public static void setExpiryTime(String jsonTokenString, OAuthSettings oauthSettings, ILogger logger) throws ErrorException {
    LogUtilities.logFunctionEntrance(logger);
    int expiresIn = Integer.valueOf(parseJsonResponse(jsonTokenString.toString(), "expires_in"));
    int tokenExpiryTime = expiresIn;
    if (oauthSettings.m_tokenExpiryBuffer < expiresIn) {
      tokenExpiryTime = expiresIn - oauthSettings.m_tokenExpiryBuffer;
    } else {
      LogUtilities.logWarning("Token expiry buffer " + oauthSettings.m_tokenExpiryBuffer + 
              " is greater than the token expiry time " + expiresIn + ". A new token will be requested.", logger);
      tokenExpiryTime = 0;
    }
    oauthSettings.m_expiryTime = System.currentTimeMillis() + (tokenExpiryTime * 1000);
  }

  /**
   * Returns the field's text form, or null when the field is absent; JSON that cannot be parsed
   * becomes ERROR_PARSING_JSON_RESPONSE, with the IOException kept as its cause.
   */
  protected static String parseJsonResponse(String jsonString, String field) throws ErrorException {
    JsonNode responseNode = null;
    ObjectMapper mapper = new ObjectMapper();

    try {
      responseNode = mapper.readTree(jsonString);
    } catch (IOException e) {
      ErrorException errEx = DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.ERROR_PARSING_JSON_RESPONSE.name(), e.getMessage());
      errEx.initCause(e);
      throw errEx;
    }

    JsonNode node = responseNode.get(field);
    return node != null ? node.asText() : null;
  }

  /**
   * Reads the exp claim, in epoch seconds, from the second dot-separated segment. A null token,
   * fewer than two segments, or a payload that cannot be parsed count as expired. Example: exp
   * 1000, now 1030, leeway 60 compares 1000 <= 970, so the token is not expired.
   */
  public static boolean isAccessTokenExpired(String accessToken, int leeway) {
    if (accessToken == null) return true;
    String[] parts = accessToken.split("\\.");
    if (parts.length < 2) return true;
    String base64_header = parts[0];
    String base64_payload = parts[1];

    // The true flag selects URL-safe Base64, which token segments use.
    Base64 base64UrlDecoder = new Base64(true); 
    String header = new String(base64UrlDecoder.decode(base64_header));
    String payload = new String(base64UrlDecoder.decode(base64_payload));

    String exp;
    try {
      exp = parseJsonResponse(payload, "exp");
      long now = System.currentTimeMillis() / 1000;
      if (Long.parseLong(exp) <= (now-leeway)) {
        return true;
      } else {
        return false;
      }
    } catch (ErrorException e) {
      return true;
    }
  }
}
