/*
 * Declares an empty abstract class; nothing inside it runs or stores state.
 */
package com.jalbelio.app.car;

public abstract class CarSessionMarker {}
