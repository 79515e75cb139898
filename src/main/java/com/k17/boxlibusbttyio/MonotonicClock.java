/*
 * Milliseconds from System.nanoTime, unaffected by wall-clock changes; only differences are
 * meaningful.
 */
package com.k17.boxlibusbttyio;

public final class MonotonicClock
{
    private MonotonicClock() {}

    private static final long NS_PER_MS = 1_000_000L;

    public static long millis()
    {

        return System.nanoTime() / NS_PER_MS;
    }
}
