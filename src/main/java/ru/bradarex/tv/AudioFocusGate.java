/*
 * Gates resuming audio after focus loss: lost blocks audio and bumps a generation counter,
 * requestResume marks a pending resume only while blocked, and takeResume hands out the current
 * generation as a token that complete must present to unblock.
 */
package ru.bradarex.tv;

final class AudioFocusGate {
    private boolean blocked;
    private boolean pending;
    private long generation;

    synchronized void lost() {
        blocked = true;
        cancel();
    }

    synchronized void cancel() {
        pending = false;
        generation++;
    }

    synchronized void requestResume() {
        if (blocked) pending = true;
    }

    synchronized long takeResume() {
        if (!pending) return -1L;
        pending = false;
        return generation;
    }

    synchronized long generation() { return generation; }

    synchronized boolean complete(long token, boolean requested, boolean acquired) {
        // Any lost or cancel after takeResume bumps generation, so a stale token is refused, as is
        // the -1 from takeResume; both the request and the acquisition must also have succeeded.
        if (token < 0L || token != generation || !requested || !acquired) return false;
        blocked = false;
        pending = false;
        return true;
    }

    synchronized boolean blocked() { return blocked; }
}
