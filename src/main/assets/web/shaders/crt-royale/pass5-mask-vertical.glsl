#version 300 es
// CRT chain pass 5: mask resize, vertical: the chosen phosphor mask at the desired triad height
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
uniform sampler2D mask_grille_texture_small;
uniform sampler2D mask_slot_texture_small;
uniform sampler2D mask_shadow_texture_small;
uniform vec2 OutputSize;
uniform float mask_type;
uniform float mask_triad_size_desired;
void main() {
    vec2 uv = vec2(TEX0.x, fract(TEX0.y * OutputSize.y / mask_triad_size_desired));
    vec3 mask;
    if (mask_type < 0.5) mask = texture(mask_grille_texture_small, uv).rgb;
    else if (mask_type < 1.5) mask = texture(mask_slot_texture_small, uv).rgb;
    else mask = texture(mask_shadow_texture_small, uv).rgb;
    FragColor = vec4(mask, 1.0) * COL0;
}
#endif
