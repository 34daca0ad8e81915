package app.util;

/**
 * Measures elapsed wall time in milliseconds.
 */
public final class Stopwatch {

    private final long startNanos;
    private long stopNanos = -1;

    private Stopwatch() {
        startNanos = System.nanoTime();
    }

    public static Stopwatch createStarted() {
        return new Stopwatch();
    }

    public void stop() {
        stopNanos = System.nanoTime();
    }

    /**
     * Time from start to stop, or to now while still running.
     */
    public long getMillis() {
        long end = stopNanos == -1 ? System.nanoTime() : stopNanos;
        return (end - startNanos) / 1000000L;
    }

}
