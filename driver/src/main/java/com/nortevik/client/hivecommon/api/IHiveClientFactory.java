package com.nortevik.client.hivecommon.api;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.ServiceDiscoveryMode;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * Creates the clients of a driver.
 */
public interface IHiveClientFactory
{
    /**
     * Builds the transport the settings ask for and opens a session over it.
     */
    IHiveClient createClient(HiveJDBCSettings settings, ILogger logger, IWarningListener listener)
        throws ErrorException;

    boolean supportServiceDiscoveryMode(ServiceDiscoveryMode mode, ILogger logger);
}
