#version 300 es
// CRT chain pass 8: bright pass: the light above the bloom threshold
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
uniform sampler2D PassPrev4Texture;
uniform float bloom_excess;
void main() {
    vec3 color = mix(texture(Texture, TEX0).rgb, texture(PassPrev4Texture, TEX0).rgb, 0.5);
    FragColor = vec4(max(color - vec3(1.0 - bloom_excess), 0.0), 1.0) * COL0;
}
#endif
