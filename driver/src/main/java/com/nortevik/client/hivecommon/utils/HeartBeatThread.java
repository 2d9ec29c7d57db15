package com.nortevik.client.hivecommon.utils;

import com.nortevik.client.hivecommon.api.HS2Client;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TOperationHandle;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps open operations alive on the server: while operation handles are registered, a daemon thread sends a
 * heartbeat (an operation status request) for each of them every interval. The thread starts when the first
 * handle is registered and ends when none is left or stop() is called.
 */
public class HeartBeatThread implements Runnable {
    private final HS2Client m_client;
    private final int m_intervalMillis;
    private final ILogger m_logger;
    private final Set<TOperationHandle> m_handles = new LinkedHashSet<TOperationHandle>();
    private Thread m_thread;

    /**
     * @param client the client whose operations are kept alive
     * @param intervalMillis the time between two heartbeats of an operation
     * @param logger the connection log
     */
    public HeartBeatThread(HS2Client client, int intervalMillis, ILogger logger) {
        m_client = client;
        m_intervalMillis = Math.max(1, intervalMillis);
        m_logger = logger;
    }

    /**
     * Registers an operation to keep alive, starting the heartbeat thread if it is not running.
     */
    public synchronized void addOperationHandle(TOperationHandle handle) {
        LogUtilities.logFunctionEntrance(m_logger);
        m_handles.add(handle);
        if (null == m_thread) {
            m_thread = new Thread(this, "HeartBeatThread");
            m_thread.setDaemon(true);
            m_thread.start();
        }
    }

    /**
     * Stops sending heartbeats for an operation.
     */
    public synchronized void removeOperationHandle(TOperationHandle handle) throws ErrorException {
        m_handles.remove(handle);
    }

    /**
     * @return the number of operations kept alive
     */
    public synchronized int countOperationHandle() {
        return m_handles.size();
    }

    /**
     * Forgets all operations and ends the heartbeat thread; a heartbeat being sent is finished.
     */
    public synchronized void stop() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        m_thread = null;
        m_handles.clear();
        notifyAll();
    }

    @Override
    public void run() {
        LogUtilities.logFunctionEntrance(m_logger);
        while (true) {
            List<TOperationHandle> handles;
            synchronized (this) {
                long end = System.currentTimeMillis() + m_intervalMillis;
                long left = m_intervalMillis;
                while (Thread.currentThread() == m_thread && !m_handles.isEmpty() && left > 0) {
                    try {
                        wait(left);
                    } catch (InterruptedException e) {
                        if (Thread.currentThread() == m_thread) {
                            m_thread = null;
                        }
                        return;
                    }
                    left = end - System.currentTimeMillis();
                }
                if (Thread.currentThread() != m_thread) {
                    return;
                }
                if (m_handles.isEmpty()) {
                    m_thread = null;
                    return;
                }
                handles = new ArrayList<TOperationHandle>(m_handles);
            }
            for (TOperationHandle handle : handles) {
                synchronized (this) {
                    if (Thread.currentThread() != m_thread || !m_handles.contains(handle)) {
                        continue;
                    }
                }
                m_client.sendHeartBeat(handle);
            }
        }
    }
}
