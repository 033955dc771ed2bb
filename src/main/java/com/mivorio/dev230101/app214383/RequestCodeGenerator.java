package com.mivorio.dev230101.app214383;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new PendingIntent request code on each call, so two pending intents never merge.
 */
public final class RequestCodeGenerator {

    /**
     * Codes start at 1000 and restart with each new process.
     */
    private static final AtomicInteger next = new AtomicInteger(1000);

    public static int next() {
        return next.getAndIncrement();
    }
}
