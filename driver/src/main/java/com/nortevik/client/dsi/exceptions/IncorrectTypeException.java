package com.nortevik.client.dsi.exceptions;

import com.nortevik.client.support.exceptions.ErrorException;

/**
 * Raised when a value cannot be read as the requested type; reported with SQLSTATE 22018. The message is
 * a literal text.
 */
public class IncorrectTypeException extends ErrorException {

    private static final long serialVersionUID = 1L;

    public IncorrectTypeException(String text) {
        super("22018", -1, text, null);
    }
}
