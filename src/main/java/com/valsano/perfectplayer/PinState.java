/*
 * Holds one process-wide static value that starts at zero and is not persisted.
 */
package com.valsano.perfectplayer;

/**
 * Time the PIN was last entered. Settings zero it when the PIN changes.
 */
public class PinState {
    public static long pinTime = 0;
}
