package com.nortevik.client.hivecommon.querytranslation;

/**
 * Generates the server's SQL dialect from a translated query (supplied by the concrete driver).
 */
public interface IQueryGenerator {
}
