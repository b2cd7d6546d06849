/*
 * Picks the CRT output mode from a settings string and describes the single-pass fallback.
 */
package ru.bradarex.tv;

final class CrtPipeline {
    enum Kind { OFF, SCANLINES, ROYALE, LITE }

    static Kind select(String selection, boolean royaleSupported, boolean forceLite) {
        // Any string other than these two gives OFF; a null selection throws from equals.
        if (selection.equals("scanlines")) return Kind.SCANLINES;
        if (!selection.equals("crt-royale")) return Kind.OFF;
        // "crt-royale" falls back to LITE when unsupported or forced.
        return royaleSupported && !forceLite ? Kind.ROYALE : Kind.LITE;
    }

    static boolean isGles3(String version) {
        // Matches a GL version string with major 3 to 9, e.g. "OpenGL ES 3.2 …", but not "OpenGL
        // ES 2.0".
        return version != null && version.matches("^OpenGL ES [3-9]\\..*");
    }

    static String liteStatus(boolean gles3) {
        return gles3
                ? "CRT Lite (один проход): полный CRT Royale недоступен на этом устройстве."
                : "CRT Lite (OpenGL ES 2, один проход). Полный CRT Royale требует OpenGL ES 3.";
    }
}
