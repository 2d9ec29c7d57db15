package com.nortevik.client.support;

/**
 * Receives the warnings raised while connecting or running statements.
 */
public interface IWarningListener {

    void postWarning(Warning warning);
}
