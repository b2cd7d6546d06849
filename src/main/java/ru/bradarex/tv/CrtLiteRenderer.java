/*
 * Draws a source texture onto a full-screen quad through one GLES 2 shader pass that bends it like
 * a curved tube, adds a small glow, darkens between scanlines and applies a phosphor mask. The
 * constructor compiles and links the program and caches uniform locations; draw feeds per-frame
 * settings from a GameSurface.Display and issues the quad; dispose frees the program. All calls
 * need a current GL context, as every GLES20 call does.
 */
package ru.bradarex.tv;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

final class CrtLiteRenderer {
    /**
     * Passes clip-space positions straight through and forwards the texture coordinate.
     */
    private static final String VERTEX =
            "attribute vec2 position;attribute vec2 uv;varying mediump vec2 tex;" +
                    "void main(){gl_Position=vec4(position,0.,1.);tex=uv;}";
    /**
     * Curvature scales p by 1+0.12·curvature·|p|², e.g. curvature 1 at corner (1,1) gives 1.24, uv
     * 1.12, so the corner turns black. Bloom adds the four texel neighbours at 0.0875·bloom each.
     * Beam is 0 at a source row centre and 1 at its edge, darkened by
     * scanlines·smoothstep(.3,1,beam). maskType above 0.5 shifts alternate rows by half a cell;
     * above 1.5 round cells dim up to 40%, otherwise row gaps dim up to 18%. The RGB stripe mask,
     * scaling each channel between 0.7 and 1.08, is applied at every maskType.
     */
    private static final String FRAGMENT =
            "#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\n" +
                    "uniform sampler2D image;uniform vec2 sourceSize;uniform float scanlines,bloom,curvature,maskType,maskSize;" +
                    "varying mediump vec2 tex;" +
                    "void main(){vec2 p=tex*2.-1.;p*=1.+curvature*.12*dot(p,p);vec2 uv=(p+1.)*.5;" +
                    "if(uv.x<0.||uv.x>1.||uv.y<0.||uv.y>1.){gl_FragColor=vec4(0.,0.,0.,1.);return;}" +
                    "vec3 color=texture2D(image,uv).rgb;" +
                    "if(bloom>0.){vec2 stepSize=1./sourceSize;" +
                    "vec3 glow=texture2D(image,uv+vec2(stepSize.x,0.)).rgb+texture2D(image,uv-vec2(stepSize.x,0.)).rgb" +
                    "+texture2D(image,uv+vec2(0.,stepSize.y)).rgb+texture2D(image,uv-vec2(0.,stepSize.y)).rgb;" +
                    "color+=glow*(.0875*bloom);}" +
                    "float beam=abs(fract(uv.y*sourceSize.y)-.5)*2.;color*=1.-scanlines*smoothstep(.3,1.,beam);" +
                    "float x=gl_FragCoord.x;float y=gl_FragCoord.y;float dim=1.;" +
                    "if(maskType>.5){float row=floor(y/maskSize);x+=mod(row,2.)*maskSize*.5;" +
                    "if(maskType>1.5){vec2 cell=vec2(fract(x*3./maskSize)-.5,fract(y/maskSize)-.5);" +
                    "dim=1.-.4*smoothstep(.09,.35,dot(cell,cell));}else {float gap=abs(fract(y/maskSize)-.5)*2.;" +
                    "dim=1.-.18*smoothstep(.35,1.,gap);}}" +
                    "vec3 phase=abs(fract(x/maskSize+vec3(0.,.666667,.333333))*2.-1.);" +
                    "vec3 mask=.7+.38*max(vec3(0.),1.-phase*1.5);" +
                    "gl_FragColor=vec4(clamp(color*mask*dim,0.,1.),1.);}";

    /**
     * Two triangles as a strip covering the whole viewport in clip space.
     */
    private final FloatBuffer vertices = floats(new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});
    /**
     * V is flipped, so the bottom-left vertex samples v=1 and the texture's first row lands at the
     * top of the screen.
     */
    private final FloatBuffer coordinates = floats(new float[]{0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f});
    /**
     * Not final so dispose can zero it and a second dispose does nothing.
     */
    private int program;
    /**
     * Uniform locations are looked up once after a successful link and reused by each draw.
     */
    private final int image;
    private final int sourceSize;
    private final int scanlines;
    private final int bloom;
    private final int curvature;
    private final int maskType;
    private final int maskSize;

    CrtLiteRenderer() {
        int vertexShader = 0;
        int fragmentShader = 0;
        try {
            // On any failure the catch deletes the program and rethrows; the finally deletes the
            // shaders in every case, which once attached only marks them for deletion with the
            // program.
            vertexShader = compile(GLES20.GL_VERTEX_SHADER, VERTEX);
            fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT);
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            // Fixing the attribute slots before linking matches the indices 0 and 1 that draw
            // enables and points at.
            GLES20.glBindAttribLocation(program, 0, "position");
            GLES20.glBindAttribLocation(program, 1, "uv");
            GLES20.glLinkProgram(program);
            int[] linked = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
            if (linked[0] == 0) {
                throw new IllegalStateException("CRT Lite: " + GLES20.glGetProgramInfoLog(program));
            }
            image = GLES20.glGetUniformLocation(program, "image");
            sourceSize = GLES20.glGetUniformLocation(program, "sourceSize");
            scanlines = GLES20.glGetUniformLocation(program, "scanlines");
            bloom = GLES20.glGetUniformLocation(program, "bloom");
            curvature = GLES20.glGetUniformLocation(program, "curvature");
            maskType = GLES20.glGetUniformLocation(program, "maskType");
            maskSize = GLES20.glGetUniformLocation(program, "maskSize");
        } catch (RuntimeException error) {
            dispose();
            throw error;
        } finally {
            if (vertexShader != 0) GLES20.glDeleteShader(vertexShader);
            if (fragmentShader != 0) GLES20.glDeleteShader(fragmentShader);
        }
    }

    /**
     * Returns a compiled shader id, or deletes the shader and throws with its info log when
     * compilation fails.
     */
    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new IllegalStateException("CRT Lite: " + log);
        }
        return shader;
    }

    /**
     * GL reads client-side vertex arrays from direct buffers in native byte order; the position is
     * rewound so reading starts at the first value.
     */
    static FloatBuffer floats(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Binds the texture to unit 0; width and height are the source size in texels, setting the
     * neighbour step for bloom and the scanline count, e.g. height 240 gives 240 dark bands.
     */
    void draw(int texture, int width, int height, GameSurface.Display display) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(image, 0);
        GLES20.glUniform2f(sourceSize, width, height);
        GLES20.glUniform1f(scanlines, display.scanlines);
        GLES20.glUniform1f(bloom, display.bloom);
        GLES20.glUniform1f(curvature, display.curvature);
        GLES20.glUniform1f(maskType, display.maskType);
        GLES20.glUniform1f(maskSize, display.maskSize);
        // GL reads from each buffer's current position, so both are rewound before being passed.
        vertices.position(0);
        coordinates.position(0);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 0, coordinates);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // glGetError returns any error still pending, so this also fails on errors raised before
        // this draw.
        if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
            throw new IllegalStateException("Ошибка вывода CRT Lite.");
        }
    }

    void dispose() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}
