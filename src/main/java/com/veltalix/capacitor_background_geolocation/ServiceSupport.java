/*
 * Provides a static prepare method whose body does nothing.
 */
package com.veltalix.capacitor_background_geolocation;

public abstract class ServiceSupport {
    public static void prepare() {
    }
}
