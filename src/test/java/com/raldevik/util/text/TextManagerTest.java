/*
 * Checks TextManager lookups through the rest package's errors manager, and through a manager
 * whose base name has no bundle.
 */
package com.raldevik.util.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.MissingResourceException;

import org.junit.jupiter.api.Test;

/** The bundle lookup every Package class rests on: own bundle, then parent, then the key itself. */
class TextManagerTest {

    @Test
    void looksUpOwnThenParentBundleAndFallsBackToTheKey() {
        TextManager rest = com.raldevik.util.rest.Package.errors;
        assertEquals("No REST signature is defined with the name S3.", rest.getText("no-signature-defined", "S3"));
        assertEquals("The genre g is not an endpoint genre.", rest.getText("not-ep-genre", new Object[] { "g" }));
        // An unknown key in getText yields the key followed by its arguments, separated by commas,
        // while getString on the same key throws.
        assertEquals("no-such-key: a, 2", rest.getText("no-such-key", "a", Integer.valueOf(2)));
        assertThrows(MissingResourceException.class, () -> rest.getString("no-such-key"));

        // A manager for a base name with no bundle still answers, returning the key unchanged.
        TextManager none = TextManager.getTextManager("com.raldevik.nowhere", "Error", null, TextManagerTest.class);
        assertEquals("some-key", none.getText("some-key"));
    }
}
