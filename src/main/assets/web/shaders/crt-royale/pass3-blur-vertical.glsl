#version 300 es
// CRT chain pass 3: vertical blur of the small copy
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
uniform vec2 InputSize;
void main() {
    // Nine taps of a Gaussian with sigma 2 texels along one axis.
    vec2 stepSize = vec2(0.0, 1.0) / InputSize;
    vec3 sum = vec3(0.0);
    float total = 0.0;
    for (int i = -4; i <= 4; i++) {
        float weight = exp(-float(i * i) / 8.0);
        sum += texture(Texture, TEX0 + stepSize * float(i)).rgb * weight;
        total += weight;
    }
    FragColor = vec4(sum / total, 1.0) * COL0;
}
#endif
