package com.nortevik.client.dsi.exceptions;

import com.nortevik.client.support.exceptions.ErrorException;

/**
 * Raised when a number does not fit the target type; reported with SQLSTATE 22003. The message is a
 * literal text.
 */
public class NumericOverflowException extends ErrorException {

    private static final long serialVersionUID = 1L;

    public NumericOverflowException(String text) {
        super("22003", -1, text, null);
    }
}
