package com.nortevik.client.hivecommon.model;

/**
 * One custom type coercion of a driver: the SQL type a server type is reported as. The common driver
 * defines none (HiveJDBCCommonDriver.setCustomTypeCoercion leaves the mapping null).
 */
public class TypeCoercionMap
{
}
