/*
 * The GL surface that shows a session's newest frame. It asks for a GLES 3 context where the
 * device has one, renders only when asked, and draws each frame unfiltered, through CRT Lite or
 * through the twelve-pass CRT Royale chain, as the last display command chose. The frame keeps its
 * aspect inside the surface with black bars around it.
 */
package ru.bradarex.tv;

import android.app.ActivityManager;
import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;

/**
 * Shows the newest frame of the session set on it, scaled to fit and centred, on a GL surface that
 * renders on demand. configure runs on the caller's thread and replaces the mode, the lite flag
 * and the display settings, which the Painter reads on the GL thread at each draw. The GL objects
 * are created and owned by that thread, and onPause frees them through queueEvent. Each draw picks
 * a path through CrtPipeline.select; after a Royale failure it uses the lite path until the next
 * configure. dimensions reports the view size and the size of the last frame drawn.
 */
final class GameSurface extends GLSurfaceView {
    /**
     * Settings the CRT renderers read for each frame.
     */
    static final class Display {
        /**
         * These defaults stand when configure omits a key. configure accepts scanlines in [0,1],
         * bloom in [0,2], curvature in [0,3], maskType in [0,2] and maskSize in [1,12].
         */
        float scanlines = .35f;
        float bloom = .5f;
        float curvature = 1f;
        float maskType = 1f;
        float maskSize = 3f;
    }

    /**
     * link binds position to location 0 and uv to location 1, which drawPlain's attribute pointers
     * rely on.
     */
    private static final String PLAIN_VERTEX =
            "attribute vec2 position;attribute vec2 uv;varying mediump vec2 tex;" +
                    "void main(){gl_Position=vec4(position,0.,1.);tex=uv;}";
    /**
     * Alpha is forced to 1, so the frame is opaque whatever the texture's alpha bytes hold.
     */
    private static final String PLAIN_FRAGMENT =
            "precision mediump float;uniform sampler2D image;varying mediump vec2 tex;" +
                    "void main(){gl_FragColor=vec4(texture2D(image,tex).rgb,1.);}";

    /**
     * Set from outside; while it is null, every draw clears the surface to black and stops.
     */
    volatile NativeSession session;
    /**
     * Status and error text are written on both the caller's thread and the GL thread, and
     * configure clears the error.
     */
    volatile String displayStatus = "";
    volatile String displayError = "";
    /**
     * The display command replaces these as one unit, so a frame never mixes old and new values.
     */
    private volatile String mode = "crt-royale";
    private volatile boolean forceLite;
    private volatile Display display = new Display();
    /**
     * This is what the created context reports, not what the constructor requested.
     */
    private volatile boolean gles3;
    /**
     * Set on the GL thread when a Royale draw throws, and cleared only by configure, so the
     * fallback lasts until the next display command.
     */
    private volatile boolean royaleFailed;
    /**
     * Size of the last frame drawn, and 0x0 until one is drawn; only dimensions reads it.
     */
    private volatile int frameWidth;
    private volatile int frameHeight;

    GameSurface(Context context) {
        super(context);
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // reqGlEsVersion keeps the major version in its high 16 bits, so 0x30000 is 3.0; lower
        // devices get a GLES 2 context.
        setEGLContextClientVersion(manager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x30000 ? 3 : 2);
        setRenderer(new Painter());
        // The render mode is set after setRenderer, which GLSurfaceView requires.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    String dimensions() {
        // For example, a 1920x1080 view showing a 320x224 frame reports both pairs of sizes.
        return "Экран " + getWidth() + "x" + getHeight() + " · кадр " + frameWidth + "x" + frameHeight;
    }

    /**
     * Applies {mode, forceLite?, scanlines?, bloom?, curvature?, maskType?, maskSize?} for the
     * next frame and returns the chosen mode and its status.
     */
    Object configure(JSONObject value) throws Exception {
        // A missing mode makes get throw JSONException, and a non-string mode is refused with
        // IllegalArgumentException, so both reach the caller as exceptions.
        Object selection = value.get("mode");
        if (!(selection instanceof String)) throw new IllegalArgumentException("Некорректный параметр mode");
        Object lite = value.opt("forceLite");
        if (lite != null && !(lite instanceof Boolean)) throw new IllegalArgumentException("Некорректный параметр forceLite");
        // Every value is checked into a fresh Display before any field changes, so one bad key
        // leaves the old settings in force.
        Display next = new Display();
        next.scanlines = number(value, "scanlines", 0, 1, next.scanlines);
        next.bloom = number(value, "bloom", 0, 2, next.bloom);
        next.curvature = number(value, "curvature", 0, 3, next.curvature);
        next.maskType = number(value, "maskType", 0, 2, next.maskType);
        next.maskSize = number(value, "maskSize", 1, 12, next.maskSize);
        // An absent forceLite counts as false.
        boolean force = Boolean.TRUE.equals(lite);
        // This choice is made only for the reply and the status; the draw chooses again from the
        // stored fields.
        CrtPipeline.Kind kind = CrtPipeline.select((String) selection, gles3, force);
        mode = (String) selection; forceLite = force; display = next;
        // Clearing the failure flag lets the next draw try the Royale path again.
        royaleFailed = false;
        displayError = "";
        // The status holds the lite text only when the chosen kind is LITE, and is empty
        // otherwise.
        displayStatus = kind == CrtPipeline.Kind.LITE ? CrtPipeline.liteStatus(gles3) : "";
        // The surface renders only on request, so the new settings appear at the draw this
        // triggers.
        requestRender();
        // The reply names the kind select chose, which can differ from the requested mode string.
        // It is lowercased with Locale.ROOT, so the device locale cannot change it.
        return new JSONObject().put("mode", kind.name().toLowerCase(java.util.Locale.ROOT)).put("status", displayStatus);
    }

    /**
     * An absent key keeps the default; a present one must be a finite number inside [min, max].
     */
    private static float number(JSONObject value, String name, double min, double max, float fallback) {
        // has tells an absent key from a present one; a JSON null counts as present and then fails
        // the Number check.
        if (!value.has(name)) return fallback;
        Object item = value.opt(name);
        // The negated range test also refuses NaN, which fails every comparison, and infinities
        // fall outside the bounds. For example, bloom 2.5 against max 2 throws, while bloom 2
        // passes.
        if (!(item instanceof Number) || !(((Number) item).doubleValue() >= min && ((Number) item).doubleValue() <= max)) {
            throw new IllegalArgumentException("Некорректный параметр " + name);
        }
        return ((Number) item).floatValue();
    }

    @Override public void onPause() {
        // GL objects can only be deleted on the GL thread, so the disposal is queued there ahead
        // of the pause call.
        queueEvent(this::disposeRenderers);
        super.onPause();
    }

    /**
     * The fields below are touched only on the GL thread, in the Painter and in the disposal
     * queued by onPause; null or 0 means the object is not made yet.
     */
    private CrtLiteRenderer lite;
    private RoyaleRenderer royale;
    private int plain;
    private int texture;

    private void disposeRenderers() {
        if (lite != null) lite.dispose();
        if (royale != null) royale.dispose();
        if (plain != 0) GLES20.glDeleteProgram(plain);
        if (texture != 0) GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        // The names are reset so the next draw creates fresh objects.
        lite = null; royale = null; plain = 0; texture = 0;
    }

    private final class Painter implements Renderer {
        /**
         * A full-viewport strip in clip space, in the order bottom-left, bottom-right, top-left,
         * top-right.
         */
        private final FloatBuffer vertices = CrtLiteRenderer.floats(new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});
        /**
         * V runs from 1 at the bottom to 0 at the top, which puts the frame's first row at the top
         * of the screen.
         */
        private final FloatBuffer coordinates = CrtLiteRenderer.floats(new float[]{0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f});

        @Override public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            // The old context is gone with its objects, so the names are only forgotten.
            lite = null; royale = null; plain = 0; texture = 0;
            // The created context may report a lower version than was requested, so gles3 is taken
            // from its version string.
            gles3 = CrtPipeline.isGles3(GLES20.glGetString(GLES20.GL_VERSION));
            // The status is set here only when the lite kind would be used.
            if (CrtPipeline.select(mode, gles3, forceLite) == CrtPipeline.Kind.LITE) displayStatus = CrtPipeline.liteStatus(gles3);
        }

        @Override public void onSurfaceChanged(GL10 unused, int width, int height) {}

        @Override public void onDrawFrame(GL10 unused) {
            int surfaceW = getWidth(), surfaceH = getHeight();
            // Each draw starts on the default framebuffer across the whole surface and clears it
            // to black, which leaves black bars around the fitted frame.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, surfaceW, surfaceH);
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // session is read once, so one draw cannot be split between two sessions.
            NativeSession current = session;
            if (current == null) return;
            // acquire can return null; the draw then ends with the surface cleared.
            FrameImages.Frame frame = current.images.acquire();
            if (frame == null) return;
            try {
                frameWidth = frame.width; frameHeight = frame.height;
                // The frame is scaled to fit both sides. A 320x224 frame on 1920x1080 gives
                // min(6.0, 4.821) = 4.821, so the output is 1543x1080, placed at x = 188.
                double fit = Math.min(surfaceW / (double) frame.width, surfaceH / (double) frame.height);
                // Each side is at least 1, so a tiny surface still gets a valid viewport.
                int outputW = Math.max(1, (int) Math.round(frame.width * fit)), outputH = Math.max(1, (int) Math.round(frame.height * fit));
                Display settings = display;
                // After a Royale failure, select gets gles3 as false, the same input a GLES 2
                // context gives.
                CrtPipeline.Kind kind = CrtPipeline.select(mode, gles3 && !royaleFailed, forceLite);
                if (kind == CrtPipeline.Kind.ROYALE) {
                    try {
                        if (royale == null) royale = new RoyaleRenderer(getContext());
                        // Royale takes the frame itself and its own sizes, so the shared texture
                        // upload is skipped on this path.
                        royale.draw(frame, outputW, outputH, surfaceW, surfaceH, settings);
                        // Returning here still runs the finally block, so the frame is released.
                        current.rendered.incrementAndGet();
                        return;
                    } catch (Exception error) {
                        if (royale != null) royale.dispose();
                        royale = null; royaleFailed = true;
                        displayError = String.valueOf(error.getMessage());
                        displayStatus = CrtPipeline.liteStatus(gles3);
                        kind = CrtPipeline.Kind.LITE;
                        // Resets the framebuffer, vertex array and sampler bindings the failed
                        // pass may have left, so the lite draw targets the screen.
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                        GLES30.glBindVertexArray(0);
                        GLES30.glBindSampler(0, 0);
                    }
                }
                upload(frame);
                // The centred box is where the plain program's full-viewport quad lands, so the
                // frame fills only this box.
                GLES20.glViewport((surfaceW - outputW) / 2, (surfaceH - outputH) / 2, outputW, outputH);
                if (kind == CrtPipeline.Kind.OFF) drawPlain();
                else {
                    if (lite == null) lite = new CrtLiteRenderer();
                    Display used = settings;
                    // The scanline kind uses the lite renderer with bloom, curvature and mask type
                    // at zero, keeping only scanlines and mask size.
                    if (kind == CrtPipeline.Kind.SCANLINES) {
                        used = new Display();
                        used.scanlines = settings.scanlines; used.maskSize = settings.maskSize;
                        used.bloom = 0f; used.curvature = 0f; used.maskType = 0f;
                    }
                    // The lite renderer gets the frame size in texels along with the texture.
                    lite.draw(texture, frame.width, frame.height, used);
                }
                current.rendered.incrementAndGet();
            } catch (RuntimeException error) {
                displayError = String.valueOf(error.getMessage());
            } finally {
                // Runs on every path after a frame was acquired, including the Royale return, so
                // each acquired frame goes back.
                current.images.release(frame);
            }
        }

        /**
         * Copies the frame's RGBA rows into the shared texture; V is flipped when drawn.
         */
        private void upload(FrameImages.Frame frame) {
            // The texture is made once per context with linear filtering and edge clamping, and
            // its size is given again at each upload.
            if (texture == 0) {
                int[] id = new int[1];
                GLES20.glGenTextures(1, id, 0);
                texture = id[0];
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            // glTexImage2D reads from the buffer's current position, so the buffer is rewound
            // first; it must hold width*height*4 bytes.
            frame.pixels.position(0);
            // The whole image is specified anew each frame, so a change of frame size needs no
            // other handling.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, frame.width, frame.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, frame.pixels);
        }

        private void drawPlain() {
            // The program is linked on first use in each context.
            if (plain == 0) plain = link();
            GLES20.glUseProgram(plain);
            // Unit 0 is where upload left the frame texture bound.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(plain, "image"), 0);
            vertices.position(0);
            coordinates.position(0);
            GLES20.glEnableVertexAttribArray(0);
            GLES20.glEnableVertexAttribArray(1);
            GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, vertices);
            GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 0, coordinates);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }

        private int link() {
            int program = GLES20.glCreateProgram();
            int[] shaders = {GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER), GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER)};
            GLES20.glShaderSource(shaders[0], PLAIN_VERTEX);
            GLES20.glShaderSource(shaders[1], PLAIN_FRAGMENT);
            for (int shader : shaders) { GLES20.glCompileShader(shader); GLES20.glAttachShader(program, shader); }
            // Attribute locations are bound before linking, because binding takes effect at link
            // time.
            GLES20.glBindAttribLocation(program, 0, "position");
            GLES20.glBindAttribLocation(program, 1, "uv");
            GLES20.glLinkProgram(program);
            // Deleting the shaders after linking leaves them in use by the program until the
            // program itself is deleted.
            for (int shader : shaders) GLES20.glDeleteShader(shader);
            int[] linked = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
            // A failed link deletes the program and throws with its log; onDrawFrame turns that
            // into the display error.
            if (linked[0] == 0) {
                String log = GLES20.glGetProgramInfoLog(program);
                GLES20.glDeleteProgram(program);
                throw new IllegalStateException("Вывод кадра: " + log);
            }
            return program;
        }
    }
}
