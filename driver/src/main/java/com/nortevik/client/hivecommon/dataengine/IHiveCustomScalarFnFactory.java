package com.nortevik.client.hivecommon.dataengine;

/**
 * Supplies the scalar functions a concrete connection translates itself.
 */
public interface IHiveCustomScalarFnFactory {
}
