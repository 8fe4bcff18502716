/*
 * Tests how DeploymentUnitInitializationCallback runs its deferred action after start and how end
 * stops it. Each callback is an anonymous subclass whose initializeGlobalObjects returns a given
 * Runnable. A one-element array lets that Runnable read the callback it belongs to, because the
 * callback is created in the same statement that creates the Runnable.
 */
package com.raldevik.container;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class DeploymentUnitInitializationCallbackTest {

    /** A callback whose deferred action is the given one. */
    private static DeploymentUnitInitializationCallback callback(final Runnable deferred) {
        return new DeploymentUnitInitializationCallback(null) {
            public Runnable initializeGlobalObjects(DeploymentUnit du) {
                return deferred;
            }
        };
    }

    @Test
    void actionPollingTheCancelFlagStopsWhenEnded() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final DeploymentUnitInitializationCallback[] cb = new DeploymentUnitInitializationCallback[1];
        cb[0] = callback(new Runnable() {
            public void run() {
                started.countDown();
                // The loop ends only when the callback reports cancellation, so the action stops
                // only if end sets the cancel flag.
                while (!cb[0].isCancelled()) {
                    // busy deferred work that checks for cancellation
                }
            }
        });
        cb[0].start();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // Lets the action spin for a while, so end meets it inside its loop.
        Thread.sleep(1000);

        // The assertion right after this expects the action to be finished, so end must wait for
        // the action to stop after cancelling it.
        cb[0].end(5);
        assertFalse(cb[0].isActionRunning());
    }

    @Test
    void actionOutlivingTheEndTimeoutStillSeesTheCancel() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicBoolean sawCancel = new AtomicBoolean();
        final DeploymentUnitInitializationCallback[] cb = new DeploymentUnitInitializationCallback[1];
        cb[0] = callback(new Runnable() {
            public void run() {
                started.countDown();
                // a step that does not answer interrupts
                while (true) {
                    // Interrupts are swallowed and the wait goes on, so an interrupt from end
                    // cannot stop this action; only release can.
                    try {
                        if (release.await(10, TimeUnit.SECONDS)) break;
                    } catch (InterruptedException e) {
                        // keep waiting
                    }
                }
                sawCancel.set(cb[0].isCancelled());
                done.countDown();
            }
        });
        cb[0].start();
        assertTrue(started.await(5, TimeUnit.SECONDS));

        // The action is still blocked when end returns; the cancel flag that end set must still be
        // visible once the action is released.
        cb[0].end(1);
        release.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(sawCancel.get());
    }
}
