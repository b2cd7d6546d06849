#version 300 es
// CRT chain pass 7: horizontal resample of the beams and the phosphor mask tiled over the screen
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
uniform sampler2D PassPrev6Texture;
uniform vec2 OutputSize;
uniform highp vec2 mask_resize_viewport_scale;
uniform float mask_strength;
void main() {
    vec3 color = texture(PassPrev6Texture, TEX0).rgb;
    vec2 tile = OutputSize * mask_resize_viewport_scale;
    vec3 mask = texture(Texture, fract(gl_FragCoord.xy / tile)).rgb;
    FragColor = vec4(color * mix(vec3(1.0), mask, mask_strength), 1.0) * COL0;
}
#endif
