/*
 * Checks the EndpointGenre registry. Predefined genres must be found by full id and by short id,
 * and must carry their probe type and default scheme. getOrCreateInstance must return the existing
 * instance for a known id, and must create and register a non-predefined genre for an unknown one.
 * It must reject an id that belongs to a ServiceGenre with a fixed message.
 */
package com.raldevik.util.nanoagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** Genres and probe types by id. */
class EndpointGenreTest {

    @Test
    void looksUpKnownGenresAndCreatesUnknownOnes() {
        assertSame(EndpointGenre.JMS, EndpointGenre.getInstance("urn:com.raldevik.servicegenres:JMS"));
        assertSame(EndpointGenre.JMS, EndpointGenre.getInstanceByShortId("JMS"));
        assertSame(ProbeType.JMS, EndpointGenre.JMS.getProbeType());
        assertEquals("apjms", EndpointGenre.JMS.getDefaultScheme());
        assertSame(EndpointGenre.JMS,
                EndpointGenre.getOrCreateInstance("urn:com.raldevik.servicegenres:JMS", "JMS", null));

        // The new genre is registered: lookup by short id returns the same object, and 'MQ'
        // resolves to the ProbeType instance with that id.
        EndpointGenre made = EndpointGenre.getOrCreateInstance("urn:test:MQ_LISTENER", "MQ_LISTENER", "MQ");
        assertSame(made, EndpointGenre.getInstanceByShortId("MQ_LISTENER"));
        assertSame(ProbeType.getInstance("MQ"), made.getProbeType());
        assertEquals(false, made.isPredefined());
        // For MQ_LISTENER the XML-style name must come out as mqListener.
        assertEquals("mqListener", made.getXmlStyleName());
    }

    @Test
    void refusesAServiceGenreIdAsEndpointGenre() {
        String id = ServiceGenre.MESSAGING.getGenreId();
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> EndpointGenre.getOrCreateInstance(id, "MESSAGING", null));
        // The exact wording of the message is part of what the test checks.
        assertEquals("The genre " + id + " is not an endpoint genre.", e.getMessage());
    }
}
