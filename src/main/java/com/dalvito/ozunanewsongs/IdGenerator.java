/*
 * A process-wide atomic counter starting at 1, so concurrent callers each get a distinct value; it
 * starts again at 1 in each new process.
 */
package com.dalvito.ozunanewsongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, one new value per call, so PendingIntents never replace each other.
 */
public final class IdGenerator {

    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return nextId.getAndIncrement();
    }
}
