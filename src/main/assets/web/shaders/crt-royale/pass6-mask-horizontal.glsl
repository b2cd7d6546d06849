#version 300 es
// CRT chain pass 6: mask resize, horizontal: repeats the mask column at the desired triad width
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
uniform vec2 OutputSize;
uniform float mask_triad_size_desired;
void main() {
    FragColor = vec4(texture(Texture, vec2(fract(TEX0.x * OutputSize.x / mask_triad_size_desired), TEX0.y)).rgb, 1.0) * COL0;
}
#endif
