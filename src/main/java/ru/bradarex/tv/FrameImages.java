/*
 * Triple-buffers decoded images between a producer and a consumer. The producer fills writable()
 * and calls publish, which marks that slot latest and moves to a slot the consumer isn't holding;
 * the consumer takes the latest slot with acquire and must release it before acquiring again. Slot
 * indices are changed only under the lock.
 */
package ru.bradarex.tv;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class FrameImages {
    static final class Frame {
        final ByteBuffer pixels;
        int width;
        int height;
        long number;

        /**
         * Capacity is in bytes; publish allows 4 bytes per pixel.
         */
        Frame(int capacity) {
            pixels = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
        }
    }

    private final Frame[] slots;
    private int writer;
    private int latest = -1;
    private int reader = -1;

    FrameImages(int capacity) {
        // Below 4 bytes not even one pixel fits.
        if (capacity < 4) throw new IllegalArgumentException("Image capacity");
        slots = new Frame[] {
                new Frame(capacity),
                new Frame(capacity),
                new Frame(capacity)
        };
    }

    /**
     * Returns the slot being written now; after publish this buffer becomes latest, so it must not
     * be written again.
     */
    ByteBuffer writable() { return slots[writer].pixels; }

    synchronized void publish(int width, int height, long number) {
        Frame frame = slots[writer];
        // The area is computed as a long so large sizes can't overflow int; capacity 8294400
        // admits 1920×1080.
        if (width <= 0 || height <= 0 || (long) width * height > frame.pixels.capacity() / 4L ||
                number < 0L) {
            throw new IllegalArgumentException("Invalid image");
        }
        frame.width = width;
        frame.height = height;
        frame.number = number;
        latest = writer;
        // With three slots the advance, plus at most one skip, never lands on latest or reader:
        // writer 0 publishes, latest 0, writer 1; if reader holds 1, writer becomes 2.
        writer = (writer + 1) % slots.length;
        if (writer == reader) writer = (writer + 1) % slots.length;
        // Resets position and limit for the next fill; old pixels remain.
        slots[writer].pixels.clear();
    }

    synchronized Frame acquire() {
        if (reader >= 0) throw new IllegalStateException("Image already acquired");
        // Null until the first publish.
        if (latest < 0) return null;
        reader = latest;
        return slots[reader];
    }

    synchronized void release(Frame frame) {
        if (reader < 0 || slots[reader] != frame) {
            throw new IllegalStateException("Image not acquired");
        }
        reader = -1;
    }

    /**
     * Returns 0 before anything is published.
     */
    synchronized long number() { return latest < 0 ? 0L : slots[latest].number; }
}
