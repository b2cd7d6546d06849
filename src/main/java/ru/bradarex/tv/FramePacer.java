/*
 * Decides per frame whether to skip drawing after emulation work overran.
 */
package ru.bradarex.tv;

final class FramePacer {
    private long lastFullWork;
    private boolean first = true;
    private boolean lastSkipped;
    private long skipped;

    void worked(long durationNanos) {
        if (durationNanos < 0L) throw new IllegalArgumentException("Negative frame work");
        lastFullWork = durationNanos;
    }

    boolean draw(long now, long lastDraw, long interval, boolean emulationRan) {
        if (interval <= 0L) throw new IllegalArgumentException("Positive frame interval required");
        // Work of at least 90% of the interval counts as a stall; with interval 16666666 ns that
        // is 15000000 ns, and a skip also needs more than 4166666 ns since the last draw. The
        // first call after reset and two frames in a row are never skipped.
        boolean largeStall = lastFullWork >= interval - interval / 10L;
        boolean skip = emulationRan && largeStall && !first && !lastSkipped &&
                now - lastDraw > interval / 4L;
        first = false;
        lastSkipped = skip;
        if (skip) skipped++;
        return !skip;
    }

    void reset() {
        first = true;
        lastSkipped = false;
        lastFullWork = 0L;
    }

    /**
     * Total skips since construction; reset leaves it.
     */
    long skipped() { return skipped; }
}
