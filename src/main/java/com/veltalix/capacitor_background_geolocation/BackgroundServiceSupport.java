/*
 * Declares an abstract class with no members, usable only as a base type.
 */
package com.veltalix.capacitor_background_geolocation;

public abstract class BackgroundServiceSupport {
}
