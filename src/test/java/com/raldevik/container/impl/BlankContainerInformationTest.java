/*
 * Tests that a BlankContainerInformation reports no facts about its host and uses a dash instead
 * of null for the vendor.
 */
package com.raldevik.container.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The blank container information tells nothing.
 */
class BlankContainerInformationTest {

    @Test
    void tellsNothing() {
        BlankContainerInformation info = new BlankContainerInformation();

        assertNull(info.getBaseAddressLocation());
        assertFalse(info.isSSLEnabled());
        // An empty collection, not null, so callers can iterate it without a null check.
        assertTrue(info.getAlternateAddresses().isEmpty());
        assertEquals("-", info.getVendor());
    }
}
