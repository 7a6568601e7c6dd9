/*
 * Holds one static method that does nothing and returns immediately.
 */
package com.jalbelio.app;

public abstract class NoOpHelper {
    public static void noOp() {
        // Intentionally empty.
    }
}
