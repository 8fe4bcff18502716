/*
 * Tests DeploymentUnitLifecycleDriver, a process-wide singleton that tracks which view object
 * classes are live. As they come and go, it moves the deployment unit through init, pause, resume
 * and destroy. Callbacks and listeners append to one shared log, so each test compares the full
 * sequence of calls. A new instance of a class already live counts as the same view, as the
 * repeated new PageA() calls show.
 */
package com.raldevik.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldevik.util.soa.utils.DeploymentUnitLifecycleListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DeploymentUnitLifecycleDriverTest {

    static class PageA implements ViewObject { }
    static class PageB implements ViewObject { }

    /**
     * One log per test, since JUnit creates a new test instance for each test method.
     */
    private final List log = new ArrayList();

    private DeploymentUnitInitializationCallback callback(final String name, final Runnable deferred) {
        return new DeploymentUnitInitializationCallback(null) {
            public Runnable initializeGlobalObjects(DeploymentUnit du) {
                log.add("init " + name);
                return deferred;
            }
        };
    }

    private DeploymentUnitLifecycleListener listener(final String name) {
        return new DeploymentUnitLifecycleListener() {
            public void resume() { log.add("resume " + name); }
            public void pause() { log.add("pause " + name); }
            public void destroy() { log.add("destroy " + name); }
        };
    }

    /**
     * Resets the singleton after each test, so listeners and state from one test cannot reach the
     * next.
     */
    @AfterEach
    void resetSingleton() {
        DeploymentUnitLifecycleDriver.getInstance();
        DeploymentUnitLifecycleDriver.destroy();
    }

    @Test
    void viewObjectsDriveInitPauseResumeAndDestroy() throws Exception {
        DeploymentUnitLifecycleDriver driver = DeploymentUnitLifecycleDriver.getInstance();
        // Without this call the last view object's destroy also destroys the unit, as the third
        // test shows; here the unit only pauses until applicationDestroyed.
        driver.requireExplicitDestroy();
        DeploymentUnitLifecycleListener first = listener("first");
        driver.addDeploymentUnitLifecycleListener(first);
        driver.addDeploymentUnitLifecycleListener(listener("second"));
        // Adding the same listener again has no effect: the log has one entry for first per event.
        driver.addDeploymentUnitLifecycleListener(first);
        DeploymentUnitInitializationCallback cbA = callback("a", null);
        DeploymentUnitInitializationCallback cbB = callback("b", null);

        driver.viewObjectInited(new PageA(), cbA);
        driver.viewObjectInited(new PageB(), cbB);
        // A second PageA adds no init call and no state change.
        driver.viewObjectInited(new PageA(), cbA);
        assertSame(DeploymentUnitState.INITED, driver.getCurrState());
        // PageB is still live, so nothing is paused yet.
        driver.viewObjectDestroy(new PageA());
        assertEquals(List.of("init a", "init b"), log);

        // With no view object left, the listeners are paused in reverse order of registration:
        // second, then first.
        driver.viewObjectDestroy(new PageB());
        // The first view object after a pause resumes the listeners in registration order and does
        // not initialise again.
        driver.viewObjectInited(new PageA(), cbA);
        assertSame(DeploymentUnitState.RESUMED, driver.getCurrState());
        driver.viewObjectDestroy(new PageA());
        // PageB is no longer live, so its destroy adds nothing to the log.
        driver.viewObjectDestroy(new PageB());
        // Destroys the listeners in reverse registration order and leaves the driver in DESTROYED.
        driver.applicationDestroyed();

        assertEquals(List.of("init a", "init b", "pause second", "pause first", "resume first", "resume second",
            "pause second", "pause first", "destroy second", "destroy first"), log);
        assertSame(DeploymentUnitState.DESTROYED, driver.getCurrState());
        // After DESTROYED, no view object can be inited again.
        assertThrows(IllegalStateException.class, () -> driver.viewObjectInited(new PageA(), cbA));
    }

    @Test
    void viewObjectInitedWhileOthersAreDestroyedKeepsTheAppRunning() throws Exception {
        DeploymentUnitLifecycleDriver driver = DeploymentUnitLifecycleDriver.getInstance();
        driver.requireExplicitDestroy();
        driver.addDeploymentUnitLifecycleListener(listener("first"));
        DeploymentUnitInitializationCallback cbA = callback("a", null);
        driver.viewObjectInited(new PageA(), cbA);
        driver.viewObjectInited(new PageB(), callback("b", null));

        // PageA goes and comes back while PageB is still live, so the unit never pauses.
        driver.viewObjectDestroy(new PageA());
        driver.viewObjectInited(new PageA(), cbA);
        driver.viewObjectDestroy(new PageB());
        assertEquals(List.of("init a", "init b"), log);

        driver.viewObjectDestroy(new PageA());
        assertEquals(List.of("init a", "init b", "pause first"), log);
        assertSame(DeploymentUnitState.PAUSED, driver.getCurrState());
    }

    @Test
    void lastDestroyCancelsAnInitStillRunning() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch interrupted = new CountDownLatch(1);
        // The action sleeps far longer than the test waits and counts down only when it is
        // interrupted.
        DeploymentUnitInitializationCallback slow = callback("slow", new Runnable() {
            public void run() {
                started.countDown();
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    interrupted.countDown();
                }
            }
        });
        // No requireExplicitDestroy here, so the last view object's destroy destroys the unit.
        DeploymentUnitLifecycleDriver driver = DeploymentUnitLifecycleDriver.getInstance();
        driver.viewObjectInited(new PageA(), slow);
        assertTrue(started.await(5, TimeUnit.SECONDS));
        assertTrue(slow.isActionRunning());

        // This destroy must interrupt the running action and wait for it, since the check right
        // after expects the action to be finished.
        driver.viewObjectDestroy(new PageA());
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));
        assertFalse(slow.isActionRunning());
        assertSame(DeploymentUnitState.DESTROYED, driver.getCurrState());
    }
}
