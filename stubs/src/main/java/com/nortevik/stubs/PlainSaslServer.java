// Part of SparkEndpointStandIn (stands in for a Spark SQL endpoint): the server side of SASL PLAIN
// (RFC 4616), which the JDK does not ship, so that the SASL listener can check UID/PWD.
package com.nortevik.stubs;

import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;
import java.util.Map;
import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

final class PlainSaslServer implements SaslServer
{
    static final String UID = "standin.uid";
    static final String PWD = "standin.pwd";

    private final Map<String, ?> m_props;
    private String m_user;

    private PlainSaslServer(Map<String, ?> props)
    {
        m_props = props;
    }

    /** Registers the PLAIN server factory with the JDK's SASL framework, once. */
    static synchronized void register()
    {
        if (null == Security.getProvider("StandInSaslPlain"))
        {
            Provider p = new Provider("StandInSaslPlain", "1.0", "SASL PLAIN server of the stand-in") {};
            p.put("SaslServerFactory.PLAIN", Factory.class.getName());
            Security.addProvider(p);
        }
    }

    public static final class Factory implements SaslServerFactory
    {
        @Override
        public SaslServer createSaslServer(String mechanism, String protocol, String serverName,
            Map<String, ?> props, CallbackHandler cbh)
        {
            return "PLAIN".equals(mechanism) ? new PlainSaslServer(props) : null;
        }

        @Override
        public String[] getMechanismNames(Map<String, ?> props)
        {
            return new String[] { "PLAIN" };
        }
    }

    @Override
    public byte[] evaluateResponse(byte[] response) throws SaslException
    {
        String[] parts = new String(response, StandardCharsets.UTF_8).split("\u0000", -1);
        if (3 != parts.length)
        {
            throw new SaslException("Malformed PLAIN response");
        }
        Object uid = null == m_props ? null : m_props.get(UID);
        if (null != uid && !(uid.equals(parts[1]) && parts[2].equals(m_props.get(PWD))))
        {
            throw new SaslException("Error validating the login");
        }
        m_user = parts[1];
        return null;
    }

    @Override
    public String getMechanismName()
    {
        return "PLAIN";
    }

    @Override
    public boolean isComplete()
    {
        return null != m_user;
    }

    @Override
    public String getAuthorizationID()
    {
        return m_user;
    }

    @Override
    public byte[] unwrap(byte[] incoming, int offset, int len)
    {
        throw new IllegalStateException("PLAIN has no security layer");
    }

    @Override
    public byte[] wrap(byte[] outgoing, int offset, int len)
    {
        throw new IllegalStateException("PLAIN has no security layer");
    }

    @Override
    public Object getNegotiatedProperty(String propName)
    {
        return null;
    }

    @Override
    public void dispose()
    {
    }
}
