/*
 * Hands out request codes from one atomic counter shared by the process; the first call gets 1,
 * then 2, 3 and so on.
 */
package com.almedor.raydiamond_tetema;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out unique PendingIntent request codes.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
