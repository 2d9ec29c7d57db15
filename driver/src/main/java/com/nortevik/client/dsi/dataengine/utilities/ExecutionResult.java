package com.nortevik.client.dsi.dataengine.utilities;

/**
 * One result of an execution: a result set or a row count.
 */
public class ExecutionResult {

    private final Object m_result;

    public ExecutionResult(Object result) {
        m_result = result;
    }

    public Object getResult() {
        return m_result;
    }
}
