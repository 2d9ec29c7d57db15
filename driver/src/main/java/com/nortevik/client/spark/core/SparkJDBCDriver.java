package com.nortevik.client.spark.core;

import com.nortevik.client.hivecommon.BrandingPreferences;
import com.nortevik.client.hivecommon.api.IHiveClientFactory;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.querytranslation.IQueryGenerator;
import com.nortevik.client.hivecommon.querytranslation.IQueryTranslator;
import com.nortevik.client.spark.api.SparkHS2ClientFactory;
import com.nortevik.client.support.exceptions.ErrorException;

/**
 * The DSI driver for Spark SQL endpoints.
 */
public class SparkJDBCDriver extends HiveJDBCCommonDriver
{
    /**
     * The name of the catalog reported for Spark.
     */
    public static final String SPARK_CATALOG_NAME = "Spark";

    /**
     * Creates the Spark clients of every connection.
     */
    private final IHiveClientFactory m_clientFactory = new SparkHS2ClientFactory();

    public SparkJDBCDriver() throws ErrorException
    {
        super(BrandingPreferences.driverComponentName, SPARK_CATALOG_NAME, BrandingPreferences.defaultDriverLogName);
    }

    @Override
    public IHiveClientFactory getClientFactory()
    {
        return m_clientFactory;
    }

    /**
     * Spark queries are sent to the server as they are: there is no SQL engine generation.
     */
    @Override
    public IQueryGenerator getQueryGenerator()
    {
        return null;
    }

    /**
     * Spark queries are sent to the server as they are: there is no SQL engine translation.
     */
    @Override
    public IQueryTranslator getQueryTranslator()
    {
        return null;
    }
}
