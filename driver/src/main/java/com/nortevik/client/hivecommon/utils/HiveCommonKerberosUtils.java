package com.nortevik.client.hivecommon.utils;

import com.nortevik.client.dsi.core.impl.DSIDriverSingleton;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc42.internal.apache.http.HttpHeaders;
import com.nortevik.client.jdbc42.internal.apache.http.HttpRequest;
import com.nortevik.client.jdbc42.internal.apache.http.HttpRequestInterceptor;
import com.nortevik.client.jdbc42.internal.apache.http.protocol.HttpContext;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Kerberos sign-in: finds the Subject whose credentials the connection uses, as krbAuthType says, and makes the
 * SPNEGO tokens of the HTTP transport.
 */
public final class HiveCommonKerberosUtils
{
    /** The JAAS configuration entry read for krbAuthType 1: the JDK's entry for Kerberos initiators. */
    public static final String JAAS_ENTRY = "com.sun.security.jgss.krb5.initiate";

    private static final String KRB5_LOGIN_MODULE = "com.sun.security.auth.module.Krb5LoginModule";

    private static final String SPNEGO_OID = "1.3.6.1.5.5.2";

    private static final String KRB5_PRINCIPAL_NAME_OID = "1.2.840.113554.1.2.2.1";

    private HiveCommonKerberosUtils()
    {
    }

    /**
     * @return the Subject to sign in as: one holding the GSSCredential handed in, else for krbAuthType 1 a JAAS
     *         login with the JAAS_ENTRY entry, for 2 a login from the ticket cache, and for 0 (auto-detect) the
     *         Subject of the calling context, else the JAAS login when a JAAS configuration is set, else the
     *         ticket cache.
     */
    public static Subject getSubject(HiveJDBCSettings settings, ILogger logger) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(logger, settings.m_krbAuthType);
        if (null != settings.m_userGSSCredential)
        {
            return getSubject(settings.m_userGSSCredential);
        }
        switch (settings.m_krbAuthType)
        {
            case FROM_SUBJECT:
                return login(null, HiveJDBCMessageKey.CONN_KERBEROS_AUTHENTICATION_ERROR_GET_JAASCONFIGURE);
            case FROM_TICKET_CACHE:
                return login(ticketCacheConfiguration(),
                    HiveJDBCMessageKey.CONN_KERBEROS_AUTHENTICATION_ERROR_GET_TICKETCACHE);
            default:
                Subject current = getCurrentSubject();
                if (null != current && !current.getPrincipals(KerberosPrincipal.class).isEmpty())
                {
                    return current;
                }
                if (null != System.getProperty("java.security.auth.login.config"))
                {
                    return login(null, HiveJDBCMessageKey.CONN_KERBEROS_AUTHENTICATION_ERROR_GET_JAASCONFIGURE);
                }
                return login(ticketCacheConfiguration(),
                    HiveJDBCMessageKey.CONN_KERBEROS_AUTHENTICATION_ERROR_GET_TICKETCACHE);
        }
    }

    /**
     * @return the service principal service/host@realm from KrbServiceName, KrbHostFQDN and KrbRealm; without a
     *         realm the default realm of the Kerberos configuration applies.
     */
    public static String getServicePrincipal(HiveJDBCSettings settings)
    {
        boolean noRealm = null == settings.m_krbRealm || settings.m_krbRealm.isEmpty();
        return settings.m_krbServiceName + "/" + settings.m_krbHostFQDN + (noRealm ? "" : "@" + settings.m_krbRealm);
    }

    /**
     * @return the message of the innermost cause, which names what Kerberos refused.
     */
    public static String getRootMessage(Throwable e)
    {
        while (null != e.getCause())
        {
            e = e.getCause();
        }
        return String.valueOf(e.getMessage());
    }

    private static Subject getSubject(GSSCredential credential) throws ErrorException
    {
        try
        {
            Subject subject = new Subject();
            subject.getPrincipals().add(new KerberosPrincipal(credential.getName().toString()));
            subject.getPrivateCredentials().add(credential);
            return subject;
        }
        catch (GSSException e)
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_KERBEROS_AUTHENTICATION_FAILED.name(), e.getMessage(), e);
        }
    }

    @SuppressWarnings("removal")
    private static Subject getCurrentSubject()
    {
        try
        {
            return Subject.getSubject(AccessController.getContext());
        }
        catch (UnsupportedOperationException e)
        {
            // Newer JVMs without a security manager give no Subject of the calling context.
            return null;
        }
    }

    /**
     * Logs in with the given configuration, or with JAAS_ENTRY of the JVM's JAAS configuration when null.
     */
    private static Subject login(Configuration configuration, HiveJDBCMessageKey errorKey) throws ErrorException
    {
        try
        {
            LoginContext context = (null == configuration)
                ? new LoginContext(JAAS_ENTRY)
                : new LoginContext(JAAS_ENTRY, null, null, configuration);
            context.login();
            return context.getSubject();
        }
        catch (LoginException | SecurityException e)
        {
            throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(errorKey.name(), e.getMessage(), e);
        }
    }

    /**
     * A configuration with Krb5LoginModule reading the ticket cache (KRB5CCNAME or the system default).
     */
    private static Configuration ticketCacheConfiguration()
    {
        final Map<String, String> options = new HashMap<String, String>();
        options.put("useTicketCache", "true");
        options.put("doNotPrompt", "true");
        return new Configuration()
        {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name)
            {
                return new AppConfigurationEntry[] { new AppConfigurationEntry(
                    KRB5_LOGIN_MODULE, AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
            }
        };
    }

    /**
     * Puts "Authorization: Negotiate" and a base64 SPNEGO token on each request, a new token for the service principal
     * made as the Subject.
     */
    public static class SpnegoInterceptor implements HttpRequestInterceptor
    {
        private final Subject m_subject;

        private final String m_servicePrincipal;

        public SpnegoInterceptor(Subject subject, String servicePrincipal)
        {
            m_subject = subject;
            m_servicePrincipal = servicePrincipal;
        }

        @Override
        public void process(HttpRequest request, HttpContext context) throws IOException
        {
            try
            {
                byte[] token = Subject.doAs(m_subject, new PrivilegedExceptionAction<byte[]>()
                {
                    @Override
                    public byte[] run() throws GSSException
                    {
                        GSSManager manager = GSSManager.getInstance();
                        GSSName server = manager.createName(m_servicePrincipal, new Oid(KRB5_PRINCIPAL_NAME_OID));
                        GSSContext gssContext =
                            manager.createContext(server, new Oid(SPNEGO_OID), null, GSSContext.DEFAULT_LIFETIME);
                        try
                        {
                            gssContext.requestMutualAuth(false);
                            return gssContext.initSecContext(new byte[0], 0, 0);
                        }
                        finally
                        {
                            gssContext.dispose();
                        }
                    }
                });
                request.setHeader(HttpHeaders.AUTHORIZATION, "Negotiate " + Base64.getEncoder().encodeToString(token));
            }
            catch (PrivilegedActionException e)
            {
                ErrorException error = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                    HiveJDBCMessageKey.CONN_KERBEROS_PRIVILEGED_ACTION.name(),
                    new String[] { m_servicePrincipal, getRootMessage(e) }, e.getException());
                error.loadMessage(
                    DSIDriverSingleton.getInstance().getMessageSource(), DSIDriverSingleton.getInstance().getLocale());
                throw new IOException(error.getMessage(), error);
            }
        }
    }
}
