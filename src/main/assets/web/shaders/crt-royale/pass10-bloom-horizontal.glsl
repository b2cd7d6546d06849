#version 300 es
// CRT chain pass 10: horizontal bloom blur, mixed with the masked picture, diffusion and halation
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
uniform sampler2D PassPrev3Texture;
uniform sampler2D PassPrev6Texture;
uniform vec2 InputSize;
uniform float diffusion_weight;
uniform float halation_weight;
void main() {
    vec3 glow = vec3(0.0);
    float total = 0.0;
    for (int i = -4; i <= 4; i++) {
        float weight = exp(-float(i * i) / 8.0);
        glow += texture(Texture, TEX0 + vec2(float(i) / InputSize.x, 0.0)).rgb * weight;
        total += weight;
    }
    glow /= total;
    vec3 halo = texture(PassPrev6Texture, TEX0).rgb;
    vec3 color = texture(PassPrev3Texture, TEX0).rgb + glow;
    color = mix(color, halo, halation_weight);
    color = mix(color, halo + glow, diffusion_weight);
    FragColor = vec4(color, 1.0) * COL0;
}
#endif
