/*
 * Holds a single static method whose empty body makes every call do nothing.
 */
package com.jalbelio.app.car;

public abstract class CarNoOps {

    public static void doNothing() {}
}
