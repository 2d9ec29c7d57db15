/*
 * Abstract base for Hive JDBC drivers that builds the shared driver setup in its constructor and
 * leaves the client factory, query generator and query translator to subclasses. Construction runs
 * in a fixed order: default driver properties are stored, then a "messages" resource is registered
 * on the message source and installed as the SQL engine's default, and finally the overridable
 * type-coercion hook runs. The coercion table and exception builder are static, so every driver
 * instance in the JVM shares them.
 */
package com.nortevik.client.hivecommon.core;

import com.nortevik.client.dsi.core.impl.DSILogger;
import com.nortevik.client.dsi.core.utilities.Variant;
import com.nortevik.client.hivecommon.BrandingPreferences;
import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.HiveServer2BaseBuffer;
import com.nortevik.client.hivecommon.api.IHiveClientFactory;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.hivecommon.model.TypeCoercionMap;
import com.nortevik.client.hivecommon.querytranslation.IQueryGenerator;
import com.nortevik.client.hivecommon.querytranslation.IQueryTranslator;
import com.nortevik.client.jdbc.core.DSDriver;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TColumnDesc;
import com.nortevik.client.sqlengine.SQLEngineGenericContext;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;
import com.nortevik.client.support.exceptions.ExceptionBuilder;
import com.nortevik.client.support.exceptions.ExceptionUtilities;

import java.text.MessageFormat;
import java.util.List;

public abstract class HiveJDBCCommonDriver extends DSDriver {

    /**
     * Set once by the constructor and cleared by unload, after which getDriverLog returns null.
     */
    private DSILogger m_log;
    private String m_componentName;
    private String m_catalogName;

    public static final String DRIVER_NAME = "DatabricksJDBC";
    public static final int DRIVER_MAJOR_VERSION = 2;
    public static final int DRIVER_MINOR_VERSION = 7;
    public static final int DRIVER_HOT_FIX_VERSION = 3;
    public static final int DRIVER_BUILD_NUMBER = Integer.parseInt(BrandingPreferences.defaultDriverBuildNumber);

    public static final String RESOURCE_NAME = "messages";
    public static ExceptionBuilder s_HiveMessages = new ExceptionBuilder(101);

    /**
     * Static, so each constructed driver overwrites it through setCustomTypeCoercion and the last
     * one constructed wins; null here means no custom coercions.
     */
    public static TypeCoercionMap[] s_typeCoercionMapping;

    protected HiveJDBCCommonDriver(String componentName, String catalogName, String logConfig) throws ErrorException {
        super(componentName);
        m_componentName = componentName;
        m_catalogName = catalogName;
        m_log = new DSILogger(logConfig);

        // Runs before messages are registered; any error it raises is built through the static
        // s_HiveMessages builder rather than m_msgSrc.
        setDefaultProperties();

        // Set up message source.
        StringBuilder localeClassPath = new StringBuilder(ExceptionUtilities.getPackageName(getHiveCommonDriverClass()));
        localeClassPath.append(".");
        localeClassPath.append(RESOURCE_NAME);

        // Uses the same 101 id as s_HiveMessages, and the package comes from
        // getHiveCommonDriverClass, so the resource name has the form parentPackage.messages.
        m_msgSrc.registerMessages(localeClassPath.toString(), 101, m_componentName);
        m_msgSrc.setVendorName("Databricks");

        // set default message source in case SQLEngineGenericContext is used
        SQLEngineGenericContext.setDefaultMsgSource(m_msgSrc);

        // Called from the constructor, so a subclass override runs before that subclass's own
        // field initializers have executed.
        setCustomTypeCoercion();
    }

    public boolean supportsArrowSerialization() {
        // the base driver does not support arrow serialization
        return false;
    }

    /**
     * Always throws ARROW_NOT_SUPPORTED here, matching supportsArrowSerialization returning false
     * in this base class.
     */
    public HiveServer2BaseBuffer createArrowBuffer(final ILogger logger, final List<TColumnDesc> columnDescs, final boolean cacheMemoryCheckEnabled, HiveJDBCSettings settings) throws ErrorException {
        throw s_HiveMessages.createGeneralException(HiveJDBCMessageKey.ARROW_NOT_SUPPORTED.name());
    }

    public String getCatalogName() {
        return m_catalogName;
    }

    public abstract IHiveClientFactory getClientFactory();

    public String getComponentName() {
        return m_componentName;
    }

    @Override
    public DSILogger getDriverLog() {
        return m_log;
    }

    public abstract IQueryGenerator getQueryGenerator();

    public abstract IQueryTranslator getQueryTranslator();

    // if the driver defines any custom type coercions override this method
    // and set s_typeCoercionMapping
    public void setCustomTypeCoercion() {
        s_typeCoercionMapping = null;
    }

    public void unload() {
        m_log = null;
    }

    /**
     * Returns the direct superclass of the runtime class, so a concrete driver extending this
     * class directly resolves messages from this class's package.
     */
    protected Class<?> getHiveCommonDriverClass() {
        return this.getClass().getSuperclass();
    }

    // Sets all the default driver properties to DataEngine.
    private void setDefaultProperties() throws ErrorException {
        try {
            // Set driver specific properties
            setProperty(3, new Variant(Variant.TYPE_STRING, DRIVER_NAME));

            // Driver Version
            StringBuilder driverVersion = new StringBuilder();
            // Each field has a minimum digit count with no truncation, so major 2, minor 7, hotfix
            // 3 and build 42 give "02.07.03.0042", while build 12345 stays as "12345".
            String formatStr = "{0,number,00}.{1,number,00}.{2,number,00}.{3,number,0000}";
            driverVersion.append(MessageFormat.format(formatStr, DRIVER_MAJOR_VERSION, DRIVER_MINOR_VERSION,
                    DRIVER_HOT_FIX_VERSION, DRIVER_BUILD_NUMBER));
            setProperty(5, new Variant(Variant.TYPE_STRING, driverVersion.toString()));

            setProperty(10, new Variant(Variant.TYPE_INTEGER, Integer.valueOf(1)));

            setProperty(1000, new Variant(5, Short.valueOf((short) 1)));

        } catch (Throwable t) {
            throw s_HiveMessages
                    .createGeneralException(HiveJDBCMessageKey.DRIVER_DEFAULT_PROP_ERR.name());
        }
    }
}
