package com.nortevik.client.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

/**
 * Every message of the two bundles shows the arguments it is raised with: a stray quote or brace would
 * swallow the details of every error raised with it. Every SQLSTATE entry is a 5-character state.
 */
class MessagesTest {

    @Test
    void everyMessageShowsItsArguments() {
        // One distinct marker for each of the indexes 0 to 3; placeholders above {3} are not
        // checked.
        String[] args = {"<0>", "<1>", "<2>", "<3>"};
        for (String base : new String[] {"com.nortevik.client.hivecommon.core.messages",
                "com.nortevik.client.jdbc.core.messages"}) {
            ResourceBundle bundle = ResourceBundle.getBundle(base, Locale.ROOT);
            for (String key : bundle.keySet()) {
                String text = bundle.getString(key);
                // SQLSTATE entries are not format patterns. They must be exactly five uppercase
                // letters or digits.
                if (key.endsWith(".sqlstate")) {
                    assertTrue(text.matches("[0-9A-Z]{5}"), key);
                    continue;
                }
                // In MessageFormat a single quote opens a quoted section, so an unpaired quote
                // hides the placeholders after it. Each marker must appear exactly when its
                // placeholder is in the text.
                String out = new MessageFormat(text, Locale.ROOT).format(args);
                for (int i = 0; i < args.length; i++) {
                    assertEquals(text.contains("{" + i + "}"), out.contains(args[i]), key);
                }
                // A '{' left after formatting means a brace was never read as a placeholder.
                assertTrue(out.indexOf('{') < 0, key);
            }
        }
    }
}
