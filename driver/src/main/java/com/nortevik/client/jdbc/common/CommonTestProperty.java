package com.nortevik.client.jdbc.common;

import com.nortevik.client.dsi.core.utilities.Variant;
import com.nortevik.client.jdbc.core.DSDriver;
import com.nortevik.client.jdbc.exceptions.CommonJDBCMessageKey;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.Warning;
import com.nortevik.client.support.WarningCode;

import java.util.Locale;

/**
 * Test switches of the common layer, chosen by name with the "CommonTestProperty" connection setting.
 * The product defines none, so every value is reported as invalid.
 */
public enum CommonTestProperty {
    ;

    /**
     * @return the switch the value names (case-insensitively), or null, after posting a warning, if it
     *         names none
     */
    public static CommonTestProperty convertToTestConnectionProperty(Variant in_value, IWarningListener in_listener) {
        String name = in_value.getString();
        try {
            return valueOf(String.valueOf(name).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            if (null != in_listener) {
                in_listener.postWarning(new Warning(WarningCode.GENERAL_WARNING, DSDriver.COMMON_COMPONENT_ID,
                        CommonJDBCMessageKey.CONN_INVALID_PROPERTY_VALUE.name(), new String[] { "CommonTestProperty", name }));
            }
            return null;
        }
    }
}
