package com.nortevik.client;

import com.nortevik.client.dsi.core.interfaces.IEnvironment;
import com.nortevik.client.jdbc.Driver;
import com.nortevik.client.jdbc.common.ProductInfoHandler;
import com.nortevik.client.spark.core.SparkJDBCConnection;
import com.nortevik.client.support.exceptions.ErrorException;
import com.nortevik.stubs.SparkEndpointStandIn;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * What the tests share: connections made through the driver's start (com.nortevik.client.jdbc.Driver) but behind
 * the licence check, and the endpoint stand-in, started once per JVM.
 */
public final class TestConnections
{
    /** The user name and password the shared endpoint accepts. */
    public static final String UID = "token";
    /**
     * The password the shared endpoint expects alongside UID; httpUrl and httpsUrl put both into
     * every URL they build.
     */
    public static final String PWD = "standin-pat";

    /**
     * Set once by endpoint() under the class lock and never closed here, so it lasts as long as
     * the JVM. Tests needing other server behaviour start their own endpoint.
     */
    private static SparkEndpointStandIn s_endpoint;

    /** The product's connection with a licence check that accepts: the one thing tests change. */
    public static class LicensedConnection extends SparkJDBCConnection
    {
        public LicensedConnection() throws ErrorException
        {
            // An anonymous class with no body compiles only because IEnvironment declares no
            // abstract methods.
            super(new IEnvironment() {});
        }

        @Override
        protected ProductInfoHandler getProductInfoHandler()
        {
            return new ProductInfoHandler()
            {
                // An empty validateLicense lets every connection through; no other method of
                // ProductInfoHandler is overridden.
                @Override
                public void validateLicense()
                {
                }
            };
        }
    }

    /** The driver's start, creating LicensedConnection. */
    public static class LicensedDriver extends Driver
    {
        /**
         * This hook is where every test connection becomes a LicensedConnection;
         * HiveCommonSettingsTest overrides it again.
         */
        @Override
        protected SparkJDBCConnection createConnection() throws ErrorException
        {
            return new LicensedConnection();
        }
    }

    private TestConnections()
    {
    }

    /** The endpoint stand-in shared by all tests (UID/PWD checked), started on first use. */
    public static synchronized SparkEndpointStandIn endpoint() throws Exception
    {
        // synchronized makes tests that run in parallel share a single start.
        if (null == s_endpoint)
        {
            s_endpoint = new SparkEndpointStandIn(UID, PWD).start();
        }
        return s_endpoint;
    }

    /**
     * @param settings further settings, "Key=Value;..." (may be empty); later keys win
     * @return the URL of the shared endpoint over plain HTTP with UID/PWD and the given settings
     */
    public static String httpUrl(String settings) throws Exception
    {
        SparkEndpointStandIn endpoint = endpoint();
        // settings goes last so its keys follow the fixed ones. With empty settings the URL ends
        // in ';'.
        return "jdbc:databricks://127.0.0.1:" + endpoint.getHttpPort() + "/default;transportMode=http;ssl=0;httpPath="
            + endpoint.getHttpPath() + ";AuthMech=3;UID=" + UID + ";PWD=" + PWD + ";" + settings;
    }

    /**
     * @param settings further settings, "Key=Value;..." (may be empty); later keys win
     * @return the URL of the shared endpoint over HTTPS, trusting its self-signed certificate, with UID/PWD
     */
    public static String httpsUrl(String settings) throws Exception
    {
        SparkEndpointStandIn endpoint = endpoint();
        return "jdbc:databricks://127.0.0.1:" + endpoint.getHttpsPort() + "/default;transportMode=http;ssl=1;httpPath="
            + endpoint.getHttpPath() + ";SSLTrustStore=" + endpoint.getKeyStorePath() + ";SSLTrustStorePwd="
            + endpoint.getKeyStorePassword() + ";AuthMech=3;UID=" + UID + ";PWD=" + PWD + ";" + settings;
    }

    /** Connects through the driver's start, behind the licence check. */
    public static Connection connect(String url) throws SQLException
    {
        return connect(url, new Properties());
    }

    public static Connection connect(String url, Properties info) throws SQLException
    {
        // A new driver is used directly on each call, not looked up through DriverManager.
        return new LicensedDriver().connect(url, info);
    }
}
