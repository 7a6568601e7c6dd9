/*
 * Declares an abstract class with no members, usable only as a base type.
 */
package com.jalbelio.app;

public abstract class PlaceholderHolder {
}
