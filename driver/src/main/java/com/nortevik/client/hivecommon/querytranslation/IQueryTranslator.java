package com.nortevik.client.hivecommon.querytranslation;

/**
 * Translates JDBC SQL for the server (supplied by the concrete driver).
 */
public interface IQueryTranslator {
}
