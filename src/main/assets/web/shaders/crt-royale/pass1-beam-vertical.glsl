#version 300 es
// CRT chain pass 1: vertical beam: each source line becomes a Gaussian beam whose width grows with brightness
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
uniform int FrameCount;
uniform float beam_min_sigma;
uniform float beam_max_sigma;
vec3 beam(vec3 color, float distance) {
    vec3 sigma = mix(vec3(beam_min_sigma), vec3(beam_max_sigma), color);
    return color * exp(-0.5 * distance * distance / (sigma * sigma));
}
void main() {
    float line = TEX0.y * InputSize.y - 0.5;
    // Interlaced sources (over 288 lines) alternate between fields frame by frame.
    if (InputSize.y > 288.0) line += mod(float(FrameCount), 2.0) - 0.5;
    float first = floor(line);
    float distance = line - first;
    vec3 upper = texture(Texture, vec2(TEX0.x, (first + 0.5) / InputSize.y)).rgb;
    vec3 lower = texture(Texture, vec2(TEX0.x, (first + 1.5) / InputSize.y)).rgb;
    FragColor = vec4(beam(upper, distance) + beam(lower, 1.0 - distance), 1.0) * COL0;
}
#endif
