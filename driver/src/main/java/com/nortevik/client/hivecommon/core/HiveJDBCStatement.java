package com.nortevik.client.hivecommon.core;

import com.nortevik.client.dsi.core.interfaces.IStatement;
import com.nortevik.client.dsi.core.utilities.ConnSettingRequestMap;
import com.nortevik.client.dsi.core.utilities.Variant;
import com.nortevik.client.hivecommon.api.HS2Client;
import com.nortevik.client.hivecommon.api.HiveExecutionContext;
import com.nortevik.client.hivecommon.dataengine.HiveJDBCNativeQueryExecutor;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * A statement of a Hive connection: its properties, its cancel state and the ids of the operations it ran.
 */
public class HiveJDBCStatement implements IStatement {

    /**
     * Statement property holding the number of rows to fetch per request; 0 leaves it to the connection.
     */
    public static final int FETCH_SIZE_PROPERTY = 6;

    /**
     * The ids of the last operations run for this statement, oldest first.
     */
    public LinkedList<String> m_queryIds;

    /**
     * The operation types of the entries of m_queryIds.
     */
    public LinkedList<String> m_opTypes;

    private final HiveJDBCCommonConnection m_connection;

    private final Map<Integer, Variant> m_properties = new HashMap<Integer, Variant>();

    private volatile boolean m_isCanceled;

    /**
     * The context of the last operation run for this statement, or null.
     */
    private HiveExecutionContext m_exeContext;

    /**
     * @param connection The connection the statement belongs to.
     * @param requestMap The connection settings the connection was made with.
     */
    public HiveJDBCStatement(HiveJDBCCommonConnection connection, ConnSettingRequestMap requestMap) {
        m_connection = connection;
        setProperty(FETCH_SIZE_PROPERTY, new Variant(Variant.TYPE_INTEGER, Integer.valueOf(0)));
    }

    /**
     * @return True if executions return once the server accepted the statement, and are polled by the executor.
     */
    public boolean getAsyncExecution() {
        return m_connection.getSettings().m_hiveAsyncQueryTest;
    }

    /**
     * @return The client of the connection's session.
     */
    public HS2Client getClient() {
        return (HS2Client) m_connection.getHiveClient();
    }

    public HiveJDBCCommonConnection getConnection() {
        return m_connection;
    }

    public Variant getProperty(int key) {
        return m_properties.get(Integer.valueOf(key));
    }

    public void setProperty(int key, Variant value) {
        m_properties.put(Integer.valueOf(key), value);
    }

    /**
     * Asks the running operation of this statement to stop; the thread running it cancels it on the server.
     */
    public void cancel() {
        LogUtilities.logFunctionEntrance(m_connection.getConnectionLog());
        m_isCanceled = true;
    }

    public boolean isCanceled() {
        return m_isCanceled;
    }

    public HiveExecutionContext getExeContext() {
        return m_exeContext;
    }

    public void setExeContext(HiveExecutionContext context) {
        m_exeContext = context;
    }

    /**
     * Runs a statement on the server.
     *
     * @param executor The executor holding the query, its parameters and its timeout.
     * @return The context of the finished operation.
     * @throws ErrorException If the execution fails, times out or is cancelled.
     */
    public HiveExecutionContext execute(HiveJDBCNativeQueryExecutor executor) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_connection.getConnectionLog());
        m_isCanceled = false;
        m_exeContext = null;
        HS2Client client = getClient();
        HiveExecutionContext context = client.executeStatement(executor.getQuery(), executor, this);
        if (getAsyncExecution()) {
            context = (HiveExecutionContext) client.pollForOperationCompletion(context);
        }
        return context;
    }
}
