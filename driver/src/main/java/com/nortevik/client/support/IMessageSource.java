package com.nortevik.client.support;

import java.util.Locale;

/**
 * Resolves message keys to text, per component id, from registered .properties bundles.
 */
public interface IMessageSource {

    /**
     * Registers the bundle (a ResourceBundle base name) holding the messages of a component.
     */
    void registerMessages(String bundleBaseName, int componentId, String componentName);

    void setVendorName(String vendorName);

    /**
     * @return the message text with the parameters filled in; the key itself when no message exists.
     */
    String loadMessage(Locale locale, int componentId, String key, String[] params);

    /**
     * @return the SQLSTATE the bundle gives for the key, or null when it gives none.
     */
    String loadSqlState(Locale locale, int componentId, String key);
}
