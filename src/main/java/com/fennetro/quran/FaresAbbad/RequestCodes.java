package com.fennetro.quran.FaresAbbad;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, so that each one stays distinct. Codes start
 * well above the fixed ones the screens use (such as 50 for the write-settings screen).
 */
public final class RequestCodes {
    private static final int FIRST_CODE = 1000;
    private static final AtomicInteger lastCode = new AtomicInteger(FIRST_CODE - 1);

    private RequestCodes() {
    }

    /**
     * Thread-safe. If another thread takes a code between the read and the compare-and-set, the
     * loop retries, so no two callers get the same code. The first call returns 1000.
     */
    public static int next() {
        int current;
        int next;
        do {
            current = lastCode.get();
            // After the (practically unreachable) int maximum, numbering starts over.
            next = current == Integer.MAX_VALUE ? FIRST_CODE : current + 1;
        } while (!lastCode.compareAndSet(current, next));
        return next;
    }
}
