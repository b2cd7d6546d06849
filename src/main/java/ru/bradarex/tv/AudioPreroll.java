/*
 * Counts bytes written to an audio output and reports exactly once, until reset, the write at
 * which playback should start: when the queued total reaches the target or a write is only partly
 * accepted.
 */
package ru.bradarex.tv;

public final class AudioPreroll {
    private final int targetBytes;
    private int queuedBytes;
    private boolean started;

    public AudioPreroll(int targetBytes) {
        if (targetBytes <= 0) {
            throw new IllegalArgumentException("Audio preroll target must be positive");
        }
        this.targetBytes = targetBytes;
    }

    public boolean accept(int acceptedBytes, int submittedBytes) {
        if (acceptedBytes < 0 || submittedBytes < 0 || acceptedBytes > submittedBytes) {
            throw new IllegalArgumentException("Invalid audio write count");
        }
        if (started) return false;
        // Saturates at Integer.MAX_VALUE instead of wrapping negative when bytes keep
        // accumulating.
        queuedBytes += Math.min(acceptedBytes, Integer.MAX_VALUE - queuedBytes);
        // Waits while nothing is queued, or while below target and the whole write was accepted; a
        // short write starts early, e.g. target 4096 with 1000 of 2000 bytes accepted starts with
        // 1000 queued.
        if (queuedBytes <= 0 || queuedBytes < targetBytes && acceptedBytes >= submittedBytes) {
            return false;
        }
        started = true;
        return true;
    }

    public void reset() {
        queuedBytes = 0;
        started = false;
    }

    public boolean started() { return started; }

    public int queuedBytes() { return queuedBytes; }
}
