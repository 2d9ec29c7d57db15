/*
 * Keeps execution results in insertion order; getResultItr iterates the live ArrayList, so adding
 * a result mid-iteration makes the iterator throw ConcurrentModificationException.
 */
package com.nortevik.client.dsi.dataengine.utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The results of an execution, in order.
 */
public class ExecutionResults {

    private final List<ExecutionResult> m_results = new ArrayList<ExecutionResult>();

    public void addResult(ExecutionResult result) {
        m_results.add(result);
    }

    public Iterator<ExecutionResult> getResultItr() {
        return m_results.iterator();
    }
}
