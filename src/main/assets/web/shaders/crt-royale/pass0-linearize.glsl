#version 300 es
// CRT chain pass 0: linearize: decode the frame's gamma into linear light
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
uniform float crt_gamma;
void main() {
    FragColor = vec4(pow(texture(Texture, TEX0).rgb, vec3(crt_gamma)), 1.0) * COL0;
}
#endif
