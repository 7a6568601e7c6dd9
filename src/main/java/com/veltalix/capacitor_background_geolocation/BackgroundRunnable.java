/*
 * Declares a package-private abstract Runnable that leaves run to subclasses.
 */
package com.veltalix.capacitor_background_geolocation;

abstract class BackgroundRunnable implements Runnable {}
