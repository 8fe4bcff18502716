/*
 * Checks the simulated container's reported address, SSL flag and listen addresses.
 */
package com.raldevik.container.impl.simulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.raldevik.util.UriCanonicalizer;

import org.junit.jupiter.api.Test;

/**
 * The simulated container listens on port 8818 of this machine, without SSL.
 */
class SimulatedContainerInformationTest {

    @Test
    void localhostPort8818() throws Exception {
        SimulatedContainerInformation info = new SimulatedContainerInformation();

        // The expected URL goes through UriCanonicalizer as well, so the test holds whatever form
        // it gives localhost.
        assertEquals(UriCanonicalizer.canonicalize("http://localhost:8818/"), info.getBaseAddressLocation());
        assertFalse(info.isSSLEnabled());
        // At least one listen address IP must be found.
        assertFalse(info.getListenAddressIps().isEmpty());
    }
}
