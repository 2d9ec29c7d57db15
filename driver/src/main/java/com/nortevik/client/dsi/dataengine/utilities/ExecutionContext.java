/*
 * Wraps the bound inputs of one parameter set; the list is kept by reference, so the caller's
 * changes show through getInputs().
 */
package com.nortevik.client.dsi.dataengine.utilities;

import java.util.List;

/**
 * One parameter set of an execution.
 */
public class ExecutionContext {

    private final List<ParameterInputValue> m_inputs;

    public ExecutionContext(List<ParameterInputValue> inputs) {
        m_inputs = inputs;
    }

    public List<ParameterInputValue> getInputs() {
        return m_inputs;
    }
}
