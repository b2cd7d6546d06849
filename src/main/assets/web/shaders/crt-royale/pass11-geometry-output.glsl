#version 300 es
// CRT chain pass 11: tube curvature and the display's gamma
#if defined(VERTEX)
in vec4 VertexCoord;
in vec4 COLOR;
in vec4 TexCoord;
out vec4 COL0;
out vec2 TEX0;
uniform mat4 MVPMatrix;
void main() {
    gl_Position = MVPMatrix * VertexCoord;
    COL0 = COLOR;
    TEX0 = TexCoord.xy;
}
#elif defined(FRAGMENT)
#define COMPAT_PRECISION mediump
precision COMPAT_PRECISION float;
in vec4 COL0;
in vec2 TEX0;
out vec4 FragColor;
uniform sampler2D Texture;
uniform float geom_mode_runtime;
uniform float geom_radius;
uniform float geom_aspect_ratio_x;
uniform float geom_aspect_ratio_y;
uniform float lcd_gamma;
void main() {
    vec2 uv = TEX0;
    if (geom_mode_runtime > 0.5) {
        // A sphere of the given radius (in screen heights) bends the picture towards its corners.
        vec2 aspect = vec2(geom_aspect_ratio_x / geom_aspect_ratio_y, 1.0);
        vec2 point = (uv * 2.0 - 1.0) * aspect;
        point *= 1.0 + dot(point, point) / (4.0 * geom_radius * geom_radius);
        uv = point / aspect * 0.5 + 0.5;
    }
    if (uv.x < 0.0 || uv.x > 1.0 || uv.y < 0.0 || uv.y > 1.0) {
        FragColor = vec4(0.0, 0.0, 0.0, 1.0);
        return;
    }
    FragColor = vec4(pow(clamp(texture(Texture, uv).rgb, 0.0, 1.0), vec3(1.0 / lcd_gamma)), 1.0) * COL0;
}
#endif
