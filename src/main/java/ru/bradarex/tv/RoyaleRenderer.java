/*
 * Runs a fixed twelve-pass CRT post-processing chain on OpenGL ES 3.0 over each emulator frame.
 * The constructor loads a JSON manifest, the mask images, the shared quad and one program, uniform
 * table and vertex array per pass, and releases everything it made if any step fails. Each draw
 * call uploads the frame flipped vertically, sizes the eleven offscreen targets from the manifest
 * scales, then runs the passes in order so each one reads earlier outputs and the last one writes
 * to the screen. Every GL object is recorded in the lists so dispose can delete it, and all calls
 * need the GL context current.
 */
package ru.bradarex.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES30;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class RoyaleRenderer {
    /**
     * Column-major 4x4 identity, bound to every mat4 uniform so vertex positions pass through
     * unchanged.
     */
    private static final float[] IDENTITY = {1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1};
    private final Context context;
    private final ArrayList<Integer> programs = new ArrayList<>();
    private final ArrayList<Integer> textures = new ArrayList<>();
    private final ArrayList<Integer> buffers = new ArrayList<>();
    private final ArrayList<Integer> samplers = new ArrayList<>();
    private final ArrayList<Integer> vaos = new ArrayList<>();
    /**
     * One map per pass, indexed like programs, from active uniform name to its location and GL
     * type.
     */
    private final ArrayList<HashMap<String,Uniform>> uniforms = new ArrayList<>();
    /**
     * Mask image name mapped to a pair of texture id and sampler id; draw uses the name to match
     * sampler uniforms.
     */
    private final HashMap<String,int[]> luts = new HashMap<>();
    private JSONObject manifest;
    /**
     * sourceWidth and sourceHeight hold the size last allocated for sourceTexture; maxSize and
     * maxUnits are read once from the driver after setup.
     */
    private int nearest, linear, sourceTexture, sourceWidth, sourceHeight, maxSize, maxUnits;
    /**
     * targetKey is "srcW:srcH:viewW:viewH" for the current targets and is empty when none exist,
     * which forces a rebuild.
     */
    private int[] targets, fbos; private int[][] sizes; private String targetKey = "";
    /**
     * Scratch buffer for the flipped frame, reused and only replaced when a larger frame arrives.
     */
    private ByteBuffer flipped;
    /**
     * Captures N in uniform names such as PassPrev2Texture; draw reads them as the output of pass
     * index minus N.
     */
    private final Pattern previousPassPattern = Pattern.compile("^PassPrev([0-9]+)(?:Texture|Input)");

    RoyaleRenderer(Context context) throws Exception {
        this.context = context;
        // If setup throws, dispose deletes the objects already made before the error is rethrown,
        // so a failed construction leaks no GL names.
        try { initialize(); } catch (Exception error) { dispose(); throw error; }
    }

    /**
     * Reads a whole asset below the shader folder into memory, copying 8 KB at a time until read
     * returns -1.
     */
    private byte[] asset(String path) throws Exception {
        try (InputStream input = context.getAssets().open("web/shaders/crt-royale/" + path);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int length;
            while ((length = input.read(buffer)) >= 0) output.write(buffer, 0, length);
            return output.toByteArray();
        }
    }

    /**
     * Kind 0 makes a texture, 1 a buffer, 2 a sampler, anything else a vertex array; the id is
     * listed for dispose before the zero check, and a zero id throws.
     */
    private int generated(int kind) {
        int[] id = new int[1];
        if (kind == 0) { GLES30.glGenTextures(1, id, 0); textures.add(id[0]); }
        else if (kind == 1) { GLES30.glGenBuffers(1, id, 0); buffers.add(id[0]); }
        else if (kind == 2) { GLES30.glGenSamplers(1, id, 0); samplers.add(id[0]); }
        else { GLES30.glGenVertexArrays(1, id, 0); vaos.add(id[0]); }
        if (id[0] == 0) throw new IllegalStateException("Нет ресурсов CRT.");
        return id[0];
    }

    /**
     * Mipmapped minification is always trilinear whatever smooth says; magnification follows
     * smooth, and wrapping is repeat or clamp on both axes.
     */
    private int sampler(boolean smooth, boolean repeat, boolean mipmap) {
        int id = generated(2);
        GLES30.glSamplerParameteri(id, GLES30.GL_TEXTURE_MIN_FILTER, mipmap ? GLES30.GL_LINEAR_MIPMAP_LINEAR : smooth ? GLES30.GL_LINEAR : GLES30.GL_NEAREST);
        GLES30.glSamplerParameteri(id, GLES30.GL_TEXTURE_MAG_FILTER, smooth ? GLES30.GL_LINEAR : GLES30.GL_NEAREST);
        GLES30.glSamplerParameteri(id, GLES30.GL_TEXTURE_WRAP_S, repeat ? GLES30.GL_REPEAT : GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glSamplerParameteri(id, GLES30.GL_TEXTURE_WRAP_T, repeat ? GLES30.GL_REPEAT : GLES30.GL_CLAMP_TO_EDGE);
        return id;
    }

    private static String adapt(String source, String mode) {
        return "#version 300 es\n#define " + mode + " 1\n#define PARAMETER_UNIFORM 1\n"
                + source.replaceFirst("^#version[^\\n]*\\n", "")
                .replaceAll("(?m)^\\s*#pragma parameter[^\\n]*", "")
                .replaceAll("static const float2 mask_resize_viewport_scale\\s*=\\s*float2\\(0\\.0625,\\s*0\\.0625\\);", "uniform highp vec2 mask_resize_viewport_scale;")
                // Force high precision for the shader's coordinates.
                .replace("#define COMPAT_PRECISION mediump", "#define COMPAT_PRECISION highp");
    }

    /**
     * On a failed compile the shader is deleted before throwing, so the message carries the driver
     * log and the stage name.
     */
    private int compile(String source, int kind, String mode) {
        int shader = GLES30.glCreateShader(kind);
        GLES30.glShaderSource(shader, adapt(source, mode));
        GLES30.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            String log = GLES30.glGetShaderInfoLog(shader);
            GLES30.glDeleteShader(shader);
            throw new IllegalStateException("CRT " + mode + ": " + log);
        }
        return shader;
    }

    private void initialize() throws Exception {
        manifest = new JSONObject(new String(asset("manifest.json"), "UTF-8"));
        JSONArray passes = manifest.getJSONArray("passes");
        // Exactly twelve passes are required because targets and draw hard-code twelve passes and
        // eleven offscreen targets.
        if (passes.length() != 12) throw new IllegalStateException("Неверный пресет CRT.");
        nearest = sampler(false, false, false); linear = sampler(true, false, false);
        JSONArray images = manifest.getJSONArray("textures");
        for (int i = 0; i < images.length(); i++) {
            JSONObject item = images.getJSONObject(i);
            byte[] bytes = asset(item.getString("path"));
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) throw new IllegalStateException("Повреждена маска CRT.");
            try {
                int width = bitmap.getWidth(), height = bitmap.getHeight();
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                ByteBuffer data = ByteBuffer.allocateDirect(pixels.length * 4);
                // For example the ARGB int 0x80FF2010 becomes bytes FF, 20, 10, 80.
                for (int pixel : pixels) data.put((byte)(pixel >> 16)).put((byte)(pixel >> 8)).put((byte)pixel).put((byte)(pixel >> 24));
                data.position(0);
                // Bitmap pixels are ARGB ints; they are repacked as R,G,B,A bytes for GL_RGBA/GL_UNSIGNED_BYTE.
                int id = generated(0);
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, id);
                GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA8, width, height, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, data);
                boolean mipmap = item.getBoolean("mipmap");
                if (mipmap) GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D);
                // Masks are sampled smooth and repeating, with mipmaps only when the manifest asks
                // for them.
                luts.put(item.getString("name"), new int[]{id, sampler(true, true, mipmap)});
            } finally { bitmap.recycle(); }
        }
        // Only the name is made here; storage is allocated in draw once the frame size is known.
        sourceTexture = generated(0);
        int vertices = generated(1);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vertices);
        ByteBuffer buffer = ByteBuffer.allocateDirect(32 * 4).order(ByteOrder.nativeOrder());
        // Four vertices of eight floats each: a clip-space position (x, y, 0, 1) then a texture
        // coordinate (s, t, 0, 1), ordered for a triangle strip covering the viewport.
        buffer.asFloatBuffer().put(new float[]{-1,-1,0,1,0,0,0,1, 1,-1,0,1,1,0,0,1, -1,1,0,1,0,1,0,1, 1,1,0,1,1,1,0,1});
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, buffer.capacity(), buffer, GLES30.GL_STATIC_DRAW);
        for (int i = 0; i < passes.length(); i++) {
            JSONObject pass = passes.getJSONObject(i);
            String source = new String(asset(pass.getString("shader")), "UTF-8");
            // The program is listed before compiling so dispose still deletes it if a later step
            // throws.
            int program = GLES30.glCreateProgram(); programs.add(program);
            int vertex = 0, fragment = 0;
            try {
                vertex = compile(source, GLES30.GL_VERTEX_SHADER, "VERTEX");
                fragment = compile(source, GLES30.GL_FRAGMENT_SHADER, "FRAGMENT");
                GLES30.glAttachShader(program, vertex); GLES30.glAttachShader(program, fragment);
                GLES30.glLinkProgram(program);
            } finally { if (vertex != 0) GLES30.glDeleteShader(vertex); if (fragment != 0) GLES30.glDeleteShader(fragment); }
            int[] linked = new int[1]; GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linked, 0);
            if (linked[0] == 0) throw new IllegalStateException("CRT pass " + i + ": " + GLES30.glGetProgramInfoLog(program));
            HashMap<String,Uniform> slots = new HashMap<>();
            // The linked array is reused to hold the active uniform count.
            GLES30.glGetProgramiv(program, GLES30.GL_ACTIVE_UNIFORMS, linked, 0);
            for (int index = 0; index < linked[0]; index++) {
                int[] size = new int[1], type = new int[1];
                String name = GLES30.glGetActiveUniform(program, index, size, 0, type, 0);
                // The size output is ignored; only the location and type are kept for the
                // per-frame binding loop.
                slots.put(name, new Uniform(GLES30.glGetUniformLocation(program, name), type[0]));
            }
            uniforms.add(slots);
            GLES30.glBindVertexArray(generated(3));
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vertices);
            // Position uses the first 16 bytes of each 32-byte vertex and the texture coordinate
            // the next 16; a pass that lacks either attribute simply skips it.
            for (int attribute = 0; attribute < 2; attribute++) {
                int location = GLES30.glGetAttribLocation(program, attribute == 0 ? "VertexCoord" : "TexCoord");
                if (location >= 0) {
                    GLES30.glEnableVertexAttribArray(location);
                    GLES30.glVertexAttribPointer(location, 4, GLES30.GL_FLOAT, false, 32, attribute == 0 ? 0 : 16);
                }
            }
            int colorLocation = GLES30.glGetAttribLocation(program, "COLOR");
            // With no array enabled, COLOR reads this constant white; the value is set while the
            // program is not current, as generic attribute values are context state.
            if (colorLocation >= 0) GLES30.glVertexAttrib4f(colorLocation, 1, 1, 1, 1);
        }
        GLES30.glBindVertexArray(0);
        // The quad buffer is unbound too, so the client-side arrays of the Lite and plain draws
        // are not read as offsets into it.
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        int[] value = new int[1]; GLES30.glGetIntegerv(GLES30.GL_MAX_TEXTURE_SIZE, value, 0); maxSize = value[0];
        GLES30.glGetIntegerv(GLES30.GL_MAX_TEXTURE_IMAGE_UNITS, value, 0); maxUnits = value[0];
        // Passes overwrite whole targets, so blending, depth testing and culling are turned off
        // once here.
        GLES30.glDisable(GLES30.GL_BLEND); GLES30.glDisable(GLES30.GL_DEPTH_TEST); GLES30.glDisable(GLES30.GL_CULL_FACE);
    }

    /**
     * Rebuilds only when the source or viewport size changes. Absolute scales are pixel counts,
     * viewport scales multiply the viewport, and other types multiply the previous pass size,
     * starting from the frame. For example, a 256x224 frame with a source scale of 2 gives
     * 512x448.
     */
    private void targets(int sourceW, int sourceH, int viewportW, int viewportH) throws Exception {
        String key = sourceW + ":" + sourceH + ":" + viewportW + ":" + viewportH;
        // targetKey is only set after every target is complete, so a failed rebuild is retried on
        // the next frame.
        if (targetKey.equals(key)) return;
        clearTargets(); JSONArray passes = manifest.getJSONArray("passes");
        sizes = new int[12][2]; int[] source = new int[]{sourceW, sourceH};
        for (int i = 0; i < 12; i++) {
            JSONArray scales = passes.getJSONObject(i).getJSONArray("scale");
            for (int axis = 0; axis < 2; axis++) {
                JSONObject scale = scales.getJSONObject(axis); String type = scale.getString("type");
                double base = type.equals("absolute") ? 1 : type.equals("viewport") ? (axis == 0 ? viewportW : viewportH) : source[axis];
                sizes[i][axis] = Math.max(1, (int)Math.round(base * scale.getDouble("scale")));
            }
            // Pass 5 height and pass 6 width get a floor of 64 pixels; both sizes also feed the
            // mask_resize_viewport_scale uniform.
            if (i == 5) sizes[i][1] = Math.max(64, sizes[i][1]);
            if (i == 6) sizes[i][0] = Math.max(64, sizes[i][0]);
            source = sizes[i];
        }
        // Pass 11 draws to the default framebuffer, so only passes 0 to 10 get a texture and
        // framebuffer, although all twelve sizes are kept.
        targets = new int[11]; fbos = new int[11];
        GLES30.glGenTextures(11, targets, 0); GLES30.glGenFramebuffers(11, fbos, 0);
        for (int i = 0; i < 11; i++) {
            int width = sizes[i][0], height = sizes[i][1];
            if (width > maxSize || height > maxSize) throw new IllegalStateException("Превышен размер CRT.");
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, targets[i]);
            // Immutable single-level storage, sRGB when the pass manifest sets srgb.
            GLES30.glTexStorage2D(GLES30.GL_TEXTURE_2D, 1, passes.getJSONObject(i).getBoolean("srgb") ? GLES30.GL_SRGB8_ALPHA8 : GLES30.GL_RGBA8, width, height);
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fbos[i]);
            GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, targets[i], 0);
            if (GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER) != GLES30.GL_FRAMEBUFFER_COMPLETE) throw new IllegalStateException("Нет буфера CRT " + i);
        }
        targetKey = key;
    }

    /**
     * Draws one frame and returns its number. The viewport used for scaling is the output size
     * reduced to fit 1920x1080 with the aspect ratio kept; for example 3840x2160 gives fit 0.5 and
     * 1920x1080, while 1280x720 stays as it is.
     */
    long draw(FrameImages.Frame frame, int outputW, int outputH, int surfaceW, int surfaceH, GameSurface.Display settings) throws Exception {
        int width = frame.width, height = frame.height;
        double fit = Math.min(1, Math.min(1920.0/outputW, 1080.0/outputH));
        int targetW = Math.max(1,(int)Math.round(outputW*fit)), targetH = Math.max(1,(int)Math.round(outputH*fit));
        targets(width,height,targetW,targetH);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0); GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, sourceTexture);
        long number = frame.number; ByteBuffer pixels = frame.pixels;
        // The frame buffer must hold at least width*height*4 RGBA bytes in top-down rows.
        if (flipped == null || flipped.capacity() < width*height*4) flipped = ByteBuffer.allocateDirect(width*height*4);
        flipped.clear();
        // Rows are copied last to first, because GL treats the first uploaded row as the bottom of
        // the texture.
        for (int y = height - 1; y >= 0; y--) {
            pixels.position(y*width*4); pixels.limit((y+1)*width*4); flipped.put(pixels);
        }
        flipped.flip();
        // Restores position and limit of the frame buffer that the row loop narrowed.
        pixels.clear();
        // The same size as last time updates in place; a new size reallocates the texture and
        // records it.
        if (sourceWidth == width && sourceHeight == height)
            GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, flipped);
        else { GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA8, width, height, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, flipped); sourceWidth = width; sourceHeight = height; }
        // A string round trip gives a fresh copy, so the per-frame values never change the
        // manifest defaults.
        JSONObject parameters = new JSONObject(manifest.getJSONObject("parameters").toString());
        // One bloom setting drives three weights; for example bloom 2 gives diffusion 0.3,
        // halation 0.2 and excess 0.5. Curvature 0 turns geometry off with a radius of 1024, and
        // curvature 3 turns it on with a radius of 0.5.
        parameters.put("mask_type", settings.maskType).put("mask_triad_size_desired", settings.maskSize)
                .put("diffusion_weight", settings.bloom * .15).put("halation_weight", settings.bloom * .10)
                .put("bloom_excess", settings.bloom * .25).put("geom_mode_runtime", settings.curvature > 0 ? 1 : 0)
                .put("geom_radius", settings.curvature > 0 ? 1.5/settings.curvature : 1024).put("geom_aspect_ratio_x", targetW).put("geom_aspect_ratio_y", targetH);
        for (int index = 0; index < 12; index++) {
            // Pass 0 reads the uploaded frame, and each later pass reads the previous pass output
            // at its size.
            int inputWidth = index == 0 ? width : sizes[index-1][0], inputHeight = index == 0 ? height : sizes[index-1][1];
            int inputTexture = index == 0 ? sourceTexture : targets[index-1];
            boolean screenPass = index == 11;
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, screenPass ? 0 : fbos[index]);
            // The last pass is centred on the surface at the full output size rather than the
            // capped target size.
            int x = screenPass ? (surfaceW-outputW)/2 : 0, y = screenPass ? (surfaceH-outputH)/2 : 0;
            GLES30.glViewport(x,y, screenPass ? outputW : sizes[index][0], screenPass ? outputH : sizes[index][1]);
            GLES30.glUseProgram(programs.get(index)); GLES30.glBindVertexArray(vaos.get(index));
            // Texture units are given out in the map's iteration order, and each pass starts again
            // at 0.
            int unit = 0;
            for (Map.Entry<String,Uniform> slot : uniforms.get(index).entrySet()) {
                String name = slot.getKey(); Uniform info = slot.getValue();
                Matcher match = previousPassPattern.matcher(name);
                int previous = match.find() ? index - Integer.parseInt(match.group(1)) : -1;
                if (info.type == GLES30.GL_SAMPLER_2D) {
                    int[] lut = luts.get(name); int target;
                    // A mask name wins, then "Texture" means this pass's input, then PassPrevN
                    // means targets[index - N]; anything else gives 0 and throws, as does running
                    // out of units.
                    if (lut != null) target = lut[0]; else if (name.equals("Texture")) target = inputTexture;
                    else if (previous >= 0 && previous < targets.length) target = targets[previous]; else target = 0;
                    if (target == 0 || unit >= maxUnits) throw new IllegalStateException("Неизвестная текстура CRT " + name);
                    GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + unit); GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, target);
                    // Masks use their own sampler; other inputs use linear or nearest as the pass
                    // manifest sets.
                    GLES30.glBindSampler(unit, lut != null ? lut[1] : manifest.getJSONArray("passes").getJSONObject(index).getBoolean("linear") ? linear : nearest);
                    GLES30.glUniform1i(info.location, unit); unit++;
                } else if (info.type == GLES30.GL_FLOAT_VEC2) {
                    // vec2 uniforms default to the input size, such as texture and input sizes,
                    // unless a rule below matches.
                    float vx = inputWidth, vy = inputHeight;
                    // Ratio of the mask pass sizes to the capped target; for example sizes[6][0] =
                    // 480 with targetW = 1920 gives 0.25.
                    if (name.equals("mask_resize_viewport_scale")) { vx = (float)sizes[6][0]/targetW; vy = (float)sizes[5][1]/targetH; }
                    else if (name.equals("OutputSize")) { vx = sizes[index][0]; vy = sizes[index][1]; }
                    else if (previous >= 0 && previous < sizes.length) { vx = sizes[previous][0]; vy = sizes[previous][1]; }
                    GLES30.glUniform2f(info.location, vx, vy);
                } else if (info.type == GLES30.GL_FLOAT_MAT4) GLES30.glUniformMatrix4fv(info.location, 1, false, IDENTITY, 0);
                else if (info.type == GLES30.GL_INT) GLES30.glUniform1i(info.location, name.equals("FrameCount") ? (int)number : 1);
                else if (info.type == GLES30.GL_FLOAT) GLES30.glUniform1f(info.location, (float)parameters.optDouble(name, 0));
            }
            GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP,0,4);
        }
        GLES30.glBindVertexArray(0); GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER,0);
        // Only one pending error flag is read, after all twelve passes have been drawn.
        if (GLES30.glGetError() != GLES30.GL_NO_ERROR) throw new IllegalStateException("Ошибка вывода CRT Royale.");
        return number;
    }

    /**
     * Clearing the key makes the next targets call allocate again.
     */
    private void clearTargets() {
        if (targets != null) GLES30.glDeleteTextures(targets.length, targets, 0);
        if (fbos != null) GLES30.glDeleteFramebuffers(fbos.length, fbos, 0);
        targets = null; fbos = null; targetKey = "";
    }

    /**
     * Also serves partial cleanup from the constructor, so each list holds only ids that were
     * actually generated.
     */
    void dispose() {
        clearTargets();
        GLES30.glBindVertexArray(0); GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        for (int program : programs) GLES30.glDeleteProgram(program);
        for (int texture : textures) GLES30.glDeleteTextures(1, new int[]{texture}, 0);
        for (int buffer : buffers) GLES30.glDeleteBuffers(1, new int[]{buffer}, 0);
        for (int id : samplers) GLES30.glDeleteSamplers(1, new int[]{id}, 0);
        for (int vao : vaos) GLES30.glDeleteVertexArrays(1, new int[]{vao}, 0);
    }

    /**
     * Location and GL type of one active uniform, read once at link time.
     */
    private static final class Uniform { int location; int type; Uniform(int location,int type){this.location=location;this.type=type;} }
}
