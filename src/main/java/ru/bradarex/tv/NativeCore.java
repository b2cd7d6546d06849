/*
 * Declares the JNI entry points of a native emulation core addressed by a long handle, plus the
 * video byte and audio sample capacities callers size their buffers with; the native library loads
 * when the class initializes.
 */
package ru.bradarex.tv;

import java.nio.ByteBuffer;

public final class NativeCore {
	public static final int VIDEO_BYTES = 2 * 1024 * 1024;
	public static final int AUDIO_SAMPLES = 8192;
	static {
		System.loadLibrary("bradarex_tv");
	}
	private NativeCore() {}
	public static native long create(byte[] rom, int rate);
	public static native long createDiagnostic(int rate);
	public static native void destroy(long handle);
	public static native String engineName(long handle);
	public static native void frame(long handle, int input1, int input2, ByteBuffer video, ByteBuffer audio, long[] meta);
	public static native void frameSelected(long handle, int input1, int input2, ByteBuffer video, ByteBuffer audio, long[] meta, boolean drawVideo);
	public static native byte[] save(long handle);
	public static native long restore(long handle, byte[] state);
}
