package com.nortevik.client.dsi.exceptions;

import com.nortevik.client.support.exceptions.ErrorException;

/**
 * Raised when a setting needed to connect or authenticate is missing, or authentication fails. Its
 * SQLSTATE is the one the message bundle gives for the key.
 */
public class BadAuthException extends ErrorException {

    private static final long serialVersionUID = 1L;

    public BadAuthException(int componentId, String msgKey, String[] msgParams) {
        super(componentId, msgKey, msgParams);
    }
}
