package com.nortevik.client.hivecommon.api;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.jdbc42.internal.apache.thrift.TException;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * Wraps the client of a session for HTTP error emulation (EnableErrorEmulation): each call is passed to the
 * wrapped client with the emulated HTTP error of that call, if any, set in the HTTP settings, so the HTTP
 * transport answers with it instead of sending the request.
 */
public class HS2ClientWrapperTester extends HS2ClientWrapper
{
    private final TEHTTPSettings m_httpSettings;

    private final HS2ClientWrapper m_wrapped;

    public HS2ClientWrapperTester(TProtocol in, ILogger logger, TEHTTPSettings httpSettings,
        HS2ClientWrapper wrapped, HiveJDBCSettings settings) throws ErrorException
    {
        super(in, logger, settings);
        m_httpSettings = httpSettings;
        m_wrapped = wrapped;
    }

    /**
     * Sets the emulated HTTP error of the call, keyed by its name, for the time of the call, and makes the
     * call through the wrapped client's invoke (the two share the protocol), so its handling applies.
     */
    @Override
    protected <R> R invoke(String apiName, ThriftCall<R> call) throws TException
    {
        m_httpSettings.m_currentHttpErrorEmulationSettings = m_httpSettings.m_httpErrorEmulationSettingsMap.get(apiName);
        try
        {
            return m_wrapped.invoke(apiName, call);
        }
        finally
        {
            m_httpSettings.m_currentHttpErrorEmulationSettings = null;
        }
    }
}
