/*
 * Reads connection settings from a ConnSettingRequestMap into ProxySettings, SSLSettings,
 * OAuthSettings and CustomNetworkHooksSettings objects that the caller passes in. Each public
 * reader looks up its keys one by one. An absent key either leaves the field as it is or takes a
 * default, and a present value is converted through Variant. Flags go through one of two helpers:
 * requireFlag, used by the proxy reader, throws an ErrorException on any value other than 0 or 1,
 * while readFlag, used by the SSL reader, posts a warning to an optional listener and keeps a
 * default. readOAuthProperties calls readSSLSettings with the "OAuth_" prefix to fill the SSL
 * settings of the token endpoint.
 */
package com.nortevik.client.jdbc.core;

import com.nortevik.client.dsi.core.utilities.ConnSettingRequestMap;
import com.nortevik.client.dsi.core.utilities.Variant;
import com.nortevik.client.jdbc.common.CustomNetworkHooksSettings;
import com.nortevik.client.jdbc.common.OAuthFlow;
import com.nortevik.client.jdbc.common.OAuthSettings;
import com.nortevik.client.jdbc.common.ProxySettings;
import com.nortevik.client.jdbc.common.SSLSettings;
import com.nortevik.client.jdbc.exceptions.CommonJDBCMessageKey;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.Warning;
import com.nortevik.client.support.WarningCode;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads groups of connection settings (SSL, proxy, OAuth, network hooks) into their settings objects.
 * Flags are given as 0 or 1.
 */
public final class DSConnectionUtils {

    /**
     * Put before each SSL key name for the identity provider's connection, so its flag comes from
     * "OAuth_ssl", its trust store from "OAuth_SSLTrustStore", and so on.
     */
    private static final String OAUTH_PREFIX = "OAuth_";

    /**
     * Only static methods are offered, so the class is never instantiated.
     */
    private DSConnectionUtils() {
    }

    /**
     * Reads "UseProxy" and, when it is 1, "ProxyHost", "ProxyPort", "ProxyIgnoreList" (a comma list)
     * and, when "ProxyAuth" is 1, "ProxyUID" and "ProxyPWD".
     *
     * @throws ErrorException if a value is invalid or the proxy host is missing
     */
    public static void readProxySettings(ConnSettingRequestMap in_requestMap, ProxySettings out_settings)
            throws ErrorException {
        // An absent "UseProxy" reads as false; the method then returns here and leaves every other
        // proxy field of out_settings as it was.
        out_settings.m_useProxy = requireFlag(in_requestMap, "UseProxy");
        if (!out_settings.m_useProxy) {
            return;
        }
        out_settings.m_proxyHost = readString(in_requestMap, "ProxyHost", null);
        // An empty host is rejected like a missing one, so a proxy that is switched on always has
        // a non-empty host name.
        if (null == out_settings.m_proxyHost || out_settings.m_proxyHost.isEmpty()) {
            throw DSDriver.s_CommonMessages.createGeneralException(
                    CommonJDBCMessageKey.REQUIRED_PROP_NOT_FOUND.name(), "ProxyHost");
        }
        // Without "ProxyPort", m_proxyPort keeps the value already in out_settings; a value that
        // is not an integer becomes a CONN_INVALID_PROPERTY_VALUE error, with the conversion error
        // as its cause.
        Variant port = in_requestMap.getProperty("ProxyPort");
        if (null != port) {
            try {
                out_settings.m_proxyPort = port.getInt();
            } catch (ErrorException e) {
                throw invalidValue("ProxyPort", port, e);
            }
        }
        // Credentials are read only when "ProxyAuth" is 1; each missing one is then set to null
        // rather than kept.
        if (requireFlag(in_requestMap, "ProxyAuth")) {
            out_settings.m_proxyUID = readString(in_requestMap, "ProxyUID", null);
            out_settings.m_proxyPWD = readString(in_requestMap, "ProxyPWD", null);
        }
        // Entries are trimmed and blanks are dropped, so " a, ,b " gives [a, b] and an empty value
        // gives an empty list; without the key, the list in out_settings is kept.
        String ignoreList = readString(in_requestMap, "ProxyIgnoreList", null);
        if (null != ignoreList) {
            List<String> hosts = new ArrayList<String>();
            for (String host : ignoreList.split(",")) {
                if (!host.trim().isEmpty()) {
                    hosts.add(host.trim());
                }
            }
            out_settings.m_proxyIgnoreList = hosts;
        }
    }

    /**
     * Reads the SSL settings named with the given prefix: "ssl", "AllowSelfSignedCerts",
     * "CAIssuedCertNamesMismatch", "AllowAllHostNames" (1 also lets names mismatch),
     * "SubjectAlternativeNamesHostNames", "SSLKeyStore", "SSLKeyStorePwd", "SSLTrustStore" and
     * "SSLTrustStorePwd". A setting that is not given takes its value from in_fallback, or keeps the
     * value in out_settings when there is no fallback. An invalid flag keeps that value too and posts a
     * warning.
     *
     * @param in_forceSSL whether SSL is on whatever "ssl" says
     */
    public static void readSSLSettings(ConnSettingRequestMap in_requestMap, SSLSettings in_fallback,
            SSLSettings out_settings, boolean in_forceSSL, String in_prefix, IWarningListener in_listener) {
        // Absent keys take their value from base: the fallback when one is given, otherwise
        // out_settings itself, in which case absent keys leave the fields unchanged.
        SSLSettings base = (null == in_fallback) ? out_settings : in_fallback;
        // With in_forceSSL true the "ssl" key is never read, because of the short-circuit, so an
        // invalid value there posts no warning.
        out_settings.m_enableSSL = in_forceSSL
                || readFlag(in_requestMap, in_prefix + "ssl", base.m_enableSSL, in_listener);
        out_settings.m_allowSelfSigned = readFlag(in_requestMap, in_prefix + "AllowSelfSignedCerts",
                base.m_allowSelfSigned, in_listener);
        // AllowAllHostNames defaults to false instead of a base value and is not stored; it can
        // only turn m_certNamesMismatch on. For example, with the base mismatch false,
        // CAIssuedCertNamesMismatch absent and AllowAllHostNames=1 the result is true, while
        // AllowAllHostNames=0 leaves a base value of true as true.
        boolean allowAllHostNames = readFlag(in_requestMap, in_prefix + "AllowAllHostNames", false, in_listener);
        out_settings.m_certNamesMismatch = readFlag(in_requestMap, in_prefix + "CAIssuedCertNamesMismatch",
                base.m_certNamesMismatch, in_listener) || allowAllHostNames;
        out_settings.m_hostNameInSAN = readFlag(in_requestMap, in_prefix + "SubjectAlternativeNamesHostNames",
                base.m_hostNameInSAN, in_listener);
        // String settings take whatever the map holds, an empty string included; only an absent
        // key falls back to base.
        out_settings.m_sslKeyStore = readString(in_requestMap, in_prefix + "SSLKeyStore", base.m_sslKeyStore);
        out_settings.m_sslKeyStorePwd = readString(in_requestMap, in_prefix + "SSLKeyStorePwd", base.m_sslKeyStorePwd);
        out_settings.m_sslTrustStore = readString(in_requestMap, in_prefix + "SSLTrustStore", base.m_sslTrustStore);
        out_settings.m_sslTrustStorePwd = readString(in_requestMap, in_prefix + "SSLTrustStorePwd",
                base.m_sslTrustStorePwd);
    }

    /**
     * Reads "Auth_Flow" (0 token pass-through, 1 client credentials, 2 browser, 3 Azure managed
     * identity; another value posts a warning and leaves the flow unset), "Auth_Client_ID",
     * "Auth_Client_Secret", "Auth_Scope", "AuthorizationUrl" (the authorization endpoint) and
     * "Auth_AccessToken". The identity provider's endpoints use in_serverSSLSettings when given, else
     * the SSL settings with the prefix "OAuth_".
     */
    public static void readOAuthProperties(ConnSettingRequestMap in_requestMap, OAuthSettings out_settings,
            SSLSettings in_serverSSLSettings, IWarningListener in_listener) {
        // A value that cannot convert to an integer, and an integer that OAuthFlow.getOAuthFlow
        // maps to null, both reach the warning branch, and m_authFlow then keeps its current
        // value.
        Variant flow = in_requestMap.getProperty("Auth_Flow");
        if (null != flow) {
            OAuthFlow value = null;
            try {
                value = OAuthFlow.getOAuthFlow(flow.getInt());
            } catch (ErrorException e) {
                // reported below
            }
            if (null == value) {
                postInvalidValue("Auth_Flow", flow, in_listener);
            } else {
                out_settings.m_authFlow = value;
            }
        }
        // Each of these fields keeps its current value when its key is absent, so values put into
        // out_settings earlier survive.
        out_settings.m_authClientID = readString(in_requestMap, "Auth_Client_ID", out_settings.m_authClientID);
        out_settings.m_authClientSecret = readString(in_requestMap, "Auth_Client_Secret",
                out_settings.m_authClientSecret);
        out_settings.m_authScope = readString(in_requestMap, "Auth_Scope", out_settings.m_authScope);
        out_settings.m_Oauth2AuthorizeEndpoint = readString(in_requestMap, "AuthorizationUrl",
                out_settings.m_Oauth2AuthorizeEndpoint);
        out_settings.m_accessToken = readString(in_requestMap, "Auth_AccessToken", out_settings.m_accessToken);
        // When server SSL settings are given, the token endpoint holds that same object, so later
        // changes to it also reach the token requests.
        if (null != in_serverSSLSettings) {
            out_settings.m_tokenEndpointSSLSettings = in_serverSSLSettings;
        } else {
            // A new SSLSettings is made only when none is held yet; later calls re-read the OAuth_
            // keys into the existing object, and since the fallback is null, absent keys keep
            // their earlier values.
            if (null == out_settings.m_tokenEndpointSSLSettings) {
                out_settings.m_tokenEndpointSSLSettings = new SSLSettings();
            }
            readSSLSettings(in_requestMap, null, out_settings.m_tokenEndpointSSLSettings, false, OAUTH_PREFIX,
                    in_listener);
        }
    }

    /**
     * Reads "SocketFactory", "SocketFactoryArg", "DnsResolver" and "DnsResolverArg".
     */
    public static void readCustomNetworkHooksProperties(ConnSettingRequestMap in_requestMap,
            CustomNetworkHooksSettings out_settings) {
        // Absent keys keep the current fields, so hooks set on out_settings beforehand stay in
        // effect.
        out_settings.m_socketFactory = readString(in_requestMap, "SocketFactory", out_settings.m_socketFactory);
        out_settings.m_socketFactoryArg = readString(in_requestMap, "SocketFactoryArg", out_settings.m_socketFactoryArg);
        out_settings.m_dnsResolver = readString(in_requestMap, "DnsResolver", out_settings.m_dnsResolver);
        out_settings.m_dnsResolverArg = readString(in_requestMap, "DnsResolverArg", out_settings.m_dnsResolverArg);
    }

    private static String readString(ConnSettingRequestMap in_requestMap, String in_key, String in_default) {
        Variant value = in_requestMap.getProperty(in_key);
        // A present key always yields value.getString(), so an empty value gives "" rather than
        // in_default.
        return (null == value) ? in_default : value.getString();
    }

    /**
     * Lenient flag reader: 0 and 1 map to false and true, and an absent key returns in_default
     * with no warning. A non-integer, or any other integer such as 2, posts
     * CONN_INVALID_PROPERTY_VALUE and also returns in_default.
     */
    static boolean readFlag(ConnSettingRequestMap in_requestMap, String in_key, boolean in_default,
            IWarningListener in_listener) {
        Variant value = in_requestMap.getProperty(in_key);
        if (null == value) {
            return in_default;
        }
        try {
            int flag = value.getInt();
            if (0 == flag || 1 == flag) {
                return 1 == flag;
            }
        } catch (ErrorException e) {
            // reported below
        }
        postInvalidValue(in_key, value, in_listener);
        return in_default;
    }

    /**
     * Strict counterpart of readFlag: an absent key is false, and a non-integer or an integer
     * other than 0 or 1 throws instead of warning.
     */
    private static boolean requireFlag(ConnSettingRequestMap in_requestMap, String in_key) throws ErrorException {
        Variant value = in_requestMap.getProperty(in_key);
        if (null == value) {
            return false;
        }
        int flag;
        try {
            flag = value.getInt();
        } catch (ErrorException e) {
            throw invalidValue(in_key, value, e);
        }
        if (0 != flag && 1 != flag) {
            throw invalidValue(in_key, value, null);
        }
        return 1 == flag;
    }

    /**
     * Builds the CONN_INVALID_PROPERTY_VALUE error, with the key and the value's string form as
     * arguments, without throwing it; callers throw the result. A cause is attached only when one
     * is passed.
     */
    private static ErrorException invalidValue(String in_key, Variant in_value, Throwable in_cause) {
        ErrorException error = DSDriver.s_CommonMessages.createGeneralException(
                CommonJDBCMessageKey.CONN_INVALID_PROPERTY_VALUE.name(), new String[] { in_key, in_value.getString() });
        if (null != in_cause) {
            error.initCause(in_cause);
        }
        return error;
    }

    static void postInvalidValue(String in_key, Variant in_value, IWarningListener in_listener) {
        // With no listener the warning is dropped, and the caller still falls back to its default.
        if (null != in_listener) {
            in_listener.postWarning(new Warning(WarningCode.GENERAL_WARNING, DSDriver.COMMON_COMPONENT_ID,
                    CommonJDBCMessageKey.CONN_INVALID_PROPERTY_VALUE.name(), new String[] { in_key, in_value.getString() }));
        }
    }
}
