/*
 * Changes HS2Client only in the OAuth client wrapper it supplies, and its constructor passes every
 * argument on unchanged.
 */
package com.nortevik.client.spark.api;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.HS2Client;
import com.nortevik.client.hivecommon.api.HS2ClientWrapper;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * The HiveServer2 client for Spark: a HS2Client whose OAuth wrapper creates the Spark OAuth providers.
 */
public class SparkHS2Client extends HS2Client
{
    /**
     * Takes a protocol over a transport the caller has already opened; if construction throws
     * ErrorException, SparkHS2ClientFactory closes that transport.
     */
    public SparkHS2Client(
        HiveJDBCSettings settings,
        TProtocol inputProtocol,
        ILogger logger,
        IWarningListener listener) throws ErrorException
    {
        super(settings, inputProtocol, logger, listener);
    }

    @Override
    protected HS2ClientWrapper fetchOauthClientWrapper(TProtocol inputProtocol, ILogger logger) throws ErrorException
    {
        // Builds a new wrapper on each call from the given protocol, the logger and the inherited
        // m_settings.
        return new SparkHS2OAuthClientWrapper(inputProtocol, logger, m_settings);
    }
}
