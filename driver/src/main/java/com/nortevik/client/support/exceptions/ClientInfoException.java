package com.nortevik.client.support.exceptions;

/**
 * Raised when a client-info property cannot be set.
 */
public class ClientInfoException extends ErrorException {

    private static final long serialVersionUID = 1L;

    public ClientInfoException(int componentId, String msgKey, String[] msgParams) {
        super(componentId, msgKey, msgParams);
    }
}
