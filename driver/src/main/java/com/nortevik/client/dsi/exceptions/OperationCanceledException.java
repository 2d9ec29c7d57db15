package com.nortevik.client.dsi.exceptions;

import com.nortevik.client.support.exceptions.ErrorException;

/**
 * Raised when an operation is cancelled; reported with SQLSTATE HY008.
 */
public class OperationCanceledException extends ErrorException {

    private static final long serialVersionUID = 1L;

    public OperationCanceledException(int componentId, String msgKey) {
        super("HY008", componentId, msgKey, null);
    }
}
