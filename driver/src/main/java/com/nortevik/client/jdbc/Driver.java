package com.nortevik.client.jdbc;

import com.nortevik.client.dsi.core.impl.DSIDriverSingleton;
import com.nortevik.client.dsi.core.interfaces.IEnvironment;
import com.nortevik.client.dsi.core.utilities.ConnSettingRequestMap;
import com.nortevik.client.dsi.core.utilities.ConnSettingResponseMap;
import com.nortevik.client.dsi.core.utilities.Variant;
import com.nortevik.client.hivecommon.core.CoreUtils;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.jdbc.common.SConnection;
import com.nortevik.client.spark.core.SparkJDBCConnection;
import com.nortevik.client.spark.core.SparkJDBCDriver;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver: accepts jdbc:databricks:// and jdbc:spark:// URLs and connects them to a Spark SQL endpoint.
 */
public class Driver implements java.sql.Driver
{
    private static final String[] URL_PREFIXES = { "jdbc:databricks:", "jdbc:spark:" };

    private static final String SUBNAME_START = "//";

    private static final String DATABASE_TYPE = "Spark";

    private static final String HIVE_SERVER_TYPE = "2";

    static
    {
        try
        {
            DriverManager.registerDriver(new Driver());
        }
        catch (SQLException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url)
    {
        return null != getSubName(url);
    }

    /**
     * Parses the URL into connection settings, adds the Spark database and server type, and establishes a
     * connection, bounded by the login timeout of DriverManager.
     *
     * @return the connection, or null if the URL is not one this driver accepts
     */
    @Override
    public Connection connect(String url, Properties info) throws SQLException
    {
        String subName = getSubName(url);
        if (null == subName)
        {
            return null;
        }

        SparkJDBCConnection connection = null;
        try
        {
            setDriverSingleton();
            LogUtilities.logFunctionEntrance(DSIDriverSingleton.getInstance().getDriverLog());
            connection = createConnection();
            connection.connect(toRequestMap(subName, info), DriverManager.getLoginTimeout());
            return new SConnection(connection);
        }
        catch (ErrorException e)
        {
            if (null != connection)
            {
                connection.close();
            }
            throw SConnection.toSQLException(e);
        }
    }

    /**
     * Creates the DSI connection that connect establishes.
     */
    protected SparkJDBCConnection createConnection() throws ErrorException
    {
        return new SparkJDBCConnection(new IEnvironment() {});
    }

    @Override
    public int getMajorVersion()
    {
        return HiveJDBCCommonDriver.DRIVER_MAJOR_VERSION;
    }

    @Override
    public int getMinorVersion()
    {
        return HiveJDBCCommonDriver.DRIVER_MINOR_VERSION;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }

    /**
     * Parses the URL as connect does and asks a connection, not connected, which settings it still lacks.
     *
     * @return a required entry for each missing required setting, then an entry for each optional setting not given;
     *         none if the URL is not one this driver accepts
     */
    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
    {
        String subName = getSubName(url);
        if (null == subName)
        {
            return new DriverPropertyInfo[0];
        }

        SparkJDBCConnection connection = null;
        try
        {
            setDriverSingleton();
            LogUtilities.logFunctionEntrance(DSIDriverSingleton.getInstance().getDriverLog());
            connection = createConnection();
            ConnSettingResponseMap response = connection.updateConnectionSettings(toRequestMap(subName, info));
            List<DriverPropertyInfo> result = new ArrayList<DriverPropertyInfo>();
            for (String key : response.getMissingRequired())
            {
                DriverPropertyInfo property = new DriverPropertyInfo(key, null);
                property.required = true;
                result.add(property);
            }
            for (String key : response.getMissingOptional())
            {
                result.add(new DriverPropertyInfo(key, null));
            }
            return result.toArray(new DriverPropertyInfo[0]);
        }
        catch (ErrorException e)
        {
            throw SConnection.toSQLException(e);
        }
        finally
        {
            if (null != connection)
            {
                connection.close();
            }
        }
    }

    @Override
    public boolean jdbcCompliant()
    {
        return false;
    }

    /**
     * @return the part of the URL after the subprotocol ("//host:port/schema;key=value;..."), or null if the
     *         URL is not a jdbc:databricks:// or jdbc:spark:// URL
     */
    private static String getSubName(String url)
    {
        if (null == url)
        {
            return null;
        }
        for (String prefix : URL_PREFIXES)
        {
            if (url.startsWith(prefix + SUBNAME_START))
            {
                return url.substring(prefix.length());
            }
        }
        return null;
    }

    /**
     * @return the settings of the URL's subname and the given properties, with the Spark database and server type
     */
    private static ConnSettingRequestMap toRequestMap(String subName, Properties info)
    {
        Properties properties = new Properties();
        if (null != info)
        {
            properties.putAll(info);
        }
        CoreUtils.parseSubName(subName, properties);
        properties.setProperty("DatabaseType", DATABASE_TYPE);
        properties.setProperty("HiveServerType", HIVE_SERVER_TYPE);

        ConnSettingRequestMap requestMap = new ConnSettingRequestMap();
        for (Map.Entry<Object, Object> entry : properties.entrySet())
        {
            requestMap.setProperty(
                String.valueOf(entry.getKey()), new Variant(Variant.TYPE_STRING, String.valueOf(entry.getValue())));
        }
        return requestMap;
    }

    /**
     * Makes the Spark driver the DSI driver of the process, once.
     */
    private static synchronized void setDriverSingleton() throws ErrorException
    {
        if (!(DSIDriverSingleton.getInstance() instanceof SparkJDBCDriver))
        {
            DSIDriverSingleton.setInstance(new SparkJDBCDriver());
        }
    }
}
