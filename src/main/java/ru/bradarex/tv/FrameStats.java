/*
 * Keeps the last 300 frame samples in a ring buffer and summarises them: frame rate over the
 * window, render rate, speed against the target, mean and 95th-percentile core time, and optional
 * mean thread CPU and buffer wait. Samples recorded as -1 count as absent and are left out of
 * their means.
 */
package ru.bradarex.tv;

import java.util.Arrays;

public final class FrameStats {
    private static final int CAPACITY = 300;
    private final long[] times = new long[CAPACITY];
    private final long[] costs = new long[CAPACITY];
    /**
     * Used as a running count: report divides newest minus oldest by the elapsed seconds.
     */
    private final long[] renders = new long[CAPACITY];
    private final long[] cpuCosts = new long[CAPACITY];
    private final long[] waits = new long[CAPACITY];
    private int next;
    private int count;
    /**
     * Last target passed to record; clear keeps it, so an empty report still shows it.
     */
    private double target;

    public static final class Report {
        public final double fps;
        public final double renderFps;
        public final double speedPercent;
        public final double meanCoreMs;
        public final double p95CoreMs;
        public final double targetFps;
        public final double meanThreadCpuMs;
        public final double meanBufferWaitMs;

        Report(double fps, double renderFps, double speedPercent, double meanCoreMs,
               double p95CoreMs, double targetFps, double meanThreadCpuMs,
               double meanBufferWaitMs) {
            this.fps = fps;
            this.renderFps = renderFps;
            this.speedPercent = speedPercent;
            this.meanCoreMs = meanCoreMs;
            this.p95CoreMs = p95CoreMs;
            this.targetFps = targetFps;
            this.meanThreadCpuMs = meanThreadCpuMs;
            this.meanBufferWaitMs = meanBufferWaitMs;
        }
    }

    public void clear() {
        next = 0;
        count = 0;
    }

    /**
     * Overloads pass -1 for measurements they don't take.
     */
    public void record(long timeNanos, long coreCostNanos, double targetFps,
                       long renderCount) {
        record(timeNanos, coreCostNanos, targetFps, renderCount, -1L);
    }

    public void record(long timeNanos, long coreCostNanos, double targetFps,
                       long renderCount, long threadCpuCostNanos) {
        record(timeNanos, coreCostNanos, targetFps, renderCount, threadCpuCostNanos, -1L);
    }

    public void record(long timeNanos, long coreCostNanos, double targetFps,
                       long renderCount, long threadCpuCostNanos,
                       long bufferWaitNanos) {
        // Only costs, waits and the target are checked; timestamps and render counts are stored as
        // given.
        if (coreCostNanos < 0L || threadCpuCostNanos < -1L || bufferWaitNanos < -1L ||
                targetFps <= 0.0 || Double.isNaN(targetFps) || Double.isInfinite(targetFps)) {
            throw new IllegalArgumentException("Invalid frame measurement");
        }
        times[next] = timeNanos;
        costs[next] = coreCostNanos;
        renders[next] = renderCount;
        cpuCosts[next] = threadCpuCostNanos;
        waits[next] = bufferWaitNanos;
        // Once 300 samples exist, each new one overwrites the oldest.
        next = (next + 1) % CAPACITY;
        count = Math.min(count + 1, CAPACITY);
        target = targetFps;
    }

    public Report report() {
        if (count == 0) {
            return new Report(0, 0, 0, 0, 0, target, -1, -1);
        }
        // When full, next points at the oldest sample; before that, the oldest is at 0.
        int first = count == CAPACITY ? next : 0;
        int last = (next + CAPACITY - 1) % CAPACITY;
        double seconds = (times[last] - times[first]) / 1_000_000_000.0;
        // Counts intervals, not samples: 61 samples spanning 1 s give 60 fps.
        double fps = count > 1 && seconds > 0.0 ? (count - 1) / seconds : 0.0;
        double renderFps = seconds > 0.0
                ? Math.max(0, renders[last] - renders[first]) / seconds
                : 0.0;
        long[] ordered = new long[count];
        long sum = 0;
        long cpuSum = 0;
        long waitSum = 0;
        int cpuCount = 0;
        int waitCount = 0;
        // Indices 0 to count-1 are exactly the stored samples whether or not the buffer has
        // wrapped; order doesn't matter for sums or sorting.
        for (int i = 0; i < count; i++) {
            ordered[i] = costs[i];
            sum += costs[i];
            if (cpuCosts[i] >= 0L) {
                cpuSum += cpuCosts[i];
                cpuCount++;
            }
            if (waits[i] >= 0L) {
                waitSum += waits[i];
                waitCount++;
            }
        }
        Arrays.sort(ordered);
        // Index of the 95th percentile: 300 samples give ceil(285)-1 = 284, one sample gives 0.
        int p95 = (int) Math.ceil(count * 0.95) - 1;
        // Speed is frame rate against target, e.g. 30 fps at target 60 gives 50%; the CPU and wait
        // means are -1 when no sample had them.
        return new Report(fps, renderFps, target > 0.0 ? fps / target * 100.0 : 0.0,
                sum / (double) count / 1_000_000.0,
                ordered[p95] / 1_000_000.0, target,
                cpuCount > 0 ? cpuSum / (double) cpuCount / 1_000_000.0 : -1.0,
                waitCount > 0 ? waitSum / (double) waitCount / 1_000_000.0 : -1.0);
    }
}
