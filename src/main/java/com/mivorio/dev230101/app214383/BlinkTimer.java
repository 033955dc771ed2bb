package com.mivorio.dev230101.app214383;

/**
 * Holds the tick that blinks the current-time label.
 */
public class BlinkTimer {

    /**
     * The tick to run on each blink; this class only holds it.
     */
    final Runnable tick;

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }
}
