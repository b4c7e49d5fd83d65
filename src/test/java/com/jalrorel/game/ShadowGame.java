/*
 * Replaces Application's native static calls during tests with counters that tests read and reset.
 */
package com.jalrorel.game;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Counts the calls that Application makes to the engine's native half. */
@Implements(Application.class)
public class ShadowGame extends ShadowActivity {

    /**
     * Static, so shared by every Application instance and kept across tests until reset.
     */
    public static int demo, notDemo, finish;

    @Implementation
    protected static void setDemo() {
        demo++;
    }

    @Implementation
    protected static void setNotDemo() {
        notDemo++;
    }

    @Implementation
    protected static void setFinish() {
        finish++;
    }

    /**
     * Reports the unlock as granted on every call.
     */
    @Implementation
    protected static boolean nativeDemoUnlock() {
        return true;
    }
}
