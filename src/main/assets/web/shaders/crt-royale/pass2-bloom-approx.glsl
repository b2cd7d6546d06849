#version 300 es
// CRT chain pass 2: bloom approximation: a small copy of the linear frame for the halation blur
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
uniform sampler2D PassPrev2Texture;
uniform vec2 PassPrev2TextureSize;
void main() {
    vec2 offset = 0.5 / PassPrev2TextureSize;
    vec3 sum = texture(PassPrev2Texture, TEX0 + vec2(-offset.x, -offset.y)).rgb
            + texture(PassPrev2Texture, TEX0 + vec2(offset.x, -offset.y)).rgb
            + texture(PassPrev2Texture, TEX0 + vec2(-offset.x, offset.y)).rgb
            + texture(PassPrev2Texture, TEX0 + vec2(offset.x, offset.y)).rgb;
    FragColor = vec4(sum * 0.25, 1.0) * COL0;
}
#endif
