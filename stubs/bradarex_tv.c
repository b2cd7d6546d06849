/*
 * STAND-IN for the native emulation core (library bradarex_tv behind NativeCore). The real core
 * is not rebuilt here; this file only lets NativeSession run. It checks that a ROM looks like a
 * plain Mega Drive image, then per frame draws a 320x224 RGBA picture from the ROM bytes, the
 * frame counter and the input bits (a marker moved by the d-pad, coloured by the buttons) and
 * writes a stereo float tone whose pitch follows the input. Build: gcc -shared -fPIC
 * -I$JAVA_HOME/include -I$JAVA_HOME/include/linux stubs/bradarex_tv.c -o libbradarex_tv.so
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define WIDTH 320
#define HEIGHT 224
#define MARKER 16
#define STATE_BYTES 512
#define NTSC_MICROHERTZ 59922743LL

typedef struct {
    uint8_t *rom;
    jsize rom_length;
    int rate;
    int64_t counter;
    int32_t x, y;
    double phase;
} Core;

static const char STATE_MAGIC[8] = {'B', 'R', 'X', 'S', 'T', 'A', 'T', 'E'};

static void fail(JNIEnv *env, const char *message) {
    jclass type = (*env)->FindClass(env, "java/lang/IllegalStateException");
    if (type != NULL) (*env)->ThrowNew(env, type, message);
}

static int64_t now_nanos(void) {
    struct timespec time;
    clock_gettime(CLOCK_MONOTONIC, &time);
    return (int64_t) time.tv_sec * 1000000000LL + time.tv_nsec;
}

static Core *core_new(int rate) {
    Core *core = calloc(1, sizeof(Core));
    if (core == NULL) return NULL;
    core->rate = rate;
    core->x = (WIDTH - MARKER) / 2;
    core->y = (HEIGHT - MARKER) / 2;
    return core;
}

JNIEXPORT jlong JNICALL Java_ru_bradarex_tv_NativeCore_create(JNIEnv *env, jclass type, jbyteArray rom, jint rate) {
    jsize length = rom == NULL ? 0 : (*env)->GetArrayLength(env, rom);
    if (rate <= 0) { fail(env, "Неверная частота звука."); return 0; }
    if (length < 512) { fail(env, "Файл слишком мал для образа Mega Drive."); return 0; }
    jbyte header[4];
    (*env)->GetByteArrayRegion(env, rom, 0x100, 4, header);
    if (memcmp(header, "SEGA", 4) != 0) { fail(env, "Это не образ Mega Drive: нет подписи SEGA по адресу 0x100."); return 0; }
    Core *core = core_new(rate);
    if (core == NULL || (core->rom = malloc((size_t) length)) == NULL) { free(core); fail(env, "Недостаточно памяти."); return 0; }
    (*env)->GetByteArrayRegion(env, rom, 0, length, (jbyte *) core->rom);
    core->rom_length = length;
    return (jlong) (intptr_t) core;
}

JNIEXPORT jlong JNICALL Java_ru_bradarex_tv_NativeCore_createDiagnostic(JNIEnv *env, jclass type, jint rate) {
    if (rate <= 0) { fail(env, "Неверная частота звука."); return 0; }
    Core *core = core_new(rate);
    if (core == NULL) fail(env, "Недостаточно памяти.");
    return (jlong) (intptr_t) core;
}

JNIEXPORT void JNICALL Java_ru_bradarex_tv_NativeCore_destroy(JNIEnv *env, jclass type, jlong handle) {
    Core *core = (Core *) (intptr_t) handle;
    if (core == NULL) return;
    free(core->rom);
    free(core);
}

JNIEXPORT jstring JNICALL Java_ru_bradarex_tv_NativeCore_engineName(JNIEnv *env, jclass type, jlong handle) {
    Core *core = (Core *) (intptr_t) handle;
    return (*env)->NewStringUTF(env, core != NULL && core->rom == NULL
            ? "Заглушка ядра (stand-in) · тест" : "Заглушка ядра (stand-in)");
}

static void draw(Core *core, uint8_t *pixels, int input) {
    /* Eight colour bars that scroll with the counter, or the ROM bytes read as a moving pattern. */
    static const uint32_t bars[8] = {0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0x0000FF, 0x202020};
    int buttons = (input >> 4) & 0xFF;
    uint8_t marker_r = (uint8_t) (buttons & 0x03 ? 255 : 64), marker_g = (uint8_t) (buttons & 0x0C ? 255 : 64),
            marker_b = (uint8_t) (buttons & 0xF0 ? 255 : 64);
    for (int y = 0; y < HEIGHT; y++) {
        for (int x = 0; x < WIDTH; x++) {
            uint8_t *pixel = pixels + ((size_t) y * WIDTH + x) * 4;
            if (x >= core->x && x < core->x + MARKER && y >= core->y && y < core->y + MARKER) {
                pixel[0] = marker_r; pixel[1] = marker_g; pixel[2] = marker_b;
            } else if (core->rom == NULL) {
                uint32_t colour = bars[((x + core->counter) % WIDTH) * 8 / WIDTH];
                pixel[0] = (uint8_t) (colour >> 16); pixel[1] = (uint8_t) (colour >> 8); pixel[2] = (uint8_t) colour;
            } else {
                size_t index = ((size_t) y * WIDTH + x + (size_t) core->counter * WIDTH) % (size_t) core->rom_length;
                uint8_t value = core->rom[index];
                pixel[0] = value; pixel[1] = (uint8_t) (value << 3); pixel[2] = (uint8_t) (value ^ (uint8_t) y);
            }
            pixel[3] = 255;
        }
    }
}

JNIEXPORT void JNICALL Java_ru_bradarex_tv_NativeCore_frameSelected(JNIEnv *env, jclass type, jlong handle, jint input1,
        jint input2, jobject video, jobject audio, jlongArray meta, jboolean drawVideo) {
    int64_t started = now_nanos();
    Core *core = (Core *) (intptr_t) handle;
    if (core == NULL) { fail(env, "Ядро не создано."); return; }
    int input = input1 | input2;
    core->counter++;
    /* Bits 0-3 are up, down, left, right: the marker moves two pixels a frame. */
    core->x += ((input & 8) ? 2 : 0) - ((input & 4) ? 2 : 0);
    core->y += ((input & 2) ? 2 : 0) - ((input & 1) ? 2 : 0);
    if (core->x < 0) core->x = 0;
    if (core->x > WIDTH - MARKER) core->x = WIDTH - MARKER;
    if (core->y < 0) core->y = 0;
    if (core->y > HEIGHT - MARKER) core->y = HEIGHT - MARKER;
    if (drawVideo) {
        uint8_t *pixels = (*env)->GetDirectBufferAddress(env, video);
        if (pixels == NULL || (*env)->GetDirectBufferCapacity(env, video) < WIDTH * HEIGHT * 4) { fail(env, "Мал буфер изображения."); return; }
        draw(core, pixels, input);
    }
    int frames = core->rate / 60;
    float *samples = (*env)->GetDirectBufferAddress(env, audio);
    if (samples == NULL || (*env)->GetDirectBufferCapacity(env, audio) < (jlong) frames * 2 * 4) { fail(env, "Мал буфер звука."); return; }
    /* A steady 440 Hz tone; each pressed input bit raises it by a semitone. */
    int pressed = 0;
    for (int bit = 0; bit < 12; bit++) pressed += (input >> bit) & 1;
    double step = 2.0 * M_PI * 440.0 * pow(2.0, pressed / 12.0) / core->rate;
    for (int frame = 0; frame < frames; frame++) {
        float value = (float) (0.2 * sin(core->phase));
        samples[frame * 2] = value;
        samples[frame * 2 + 1] = value;
        core->phase = fmod(core->phase + step, 2.0 * M_PI);
    }
    jlong values[6] = {WIDTH, HEIGHT, frames * 2, core->counter, NTSC_MICROHERTZ, now_nanos() - started};
    (*env)->SetLongArrayRegion(env, meta, 0, 6, values);
}

JNIEXPORT void JNICALL Java_ru_bradarex_tv_NativeCore_frame(JNIEnv *env, jclass type, jlong handle, jint input1, jint input2,
        jobject video, jobject audio, jlongArray meta) {
    Java_ru_bradarex_tv_NativeCore_frameSelected(env, type, handle, input1, input2, video, audio, meta, JNI_TRUE);
}

JNIEXPORT jbyteArray JNICALL Java_ru_bradarex_tv_NativeCore_save(JNIEnv *env, jclass type, jlong handle) {
    Core *core = (Core *) (intptr_t) handle;
    if (core == NULL) { fail(env, "Ядро не создано."); return NULL; }
    uint8_t state[STATE_BYTES] = {0};
    memcpy(state, STATE_MAGIC, 8);
    memcpy(state + 8, &core->counter, 8);
    memcpy(state + 16, &core->x, 4);
    memcpy(state + 20, &core->y, 4);
    memcpy(state + 24, &core->phase, 8);
    jbyteArray out = (*env)->NewByteArray(env, STATE_BYTES);
    if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, STATE_BYTES, (const jbyte *) state);
    return out;
}

JNIEXPORT jlong JNICALL Java_ru_bradarex_tv_NativeCore_restore(JNIEnv *env, jclass type, jlong handle, jbyteArray state) {
    Core *core = (Core *) (intptr_t) handle;
    if (core == NULL) { fail(env, "Ядро не создано."); return 0; }
    if (state == NULL || (*env)->GetArrayLength(env, state) < STATE_BYTES) { fail(env, "Это не сохранение этой игры."); return 0; }
    uint8_t bytes[32];
    (*env)->GetByteArrayRegion(env, state, 0, 32, (jbyte *) bytes);
    int32_t x, y;
    memcpy(&x, bytes + 16, 4);
    memcpy(&y, bytes + 20, 4);
    if (memcmp(bytes, STATE_MAGIC, 8) != 0 || x < 0 || x > WIDTH - MARKER || y < 0 || y > HEIGHT - MARKER) {
        fail(env, "Это не сохранение этой игры.");
        return 0;
    }
    memcpy(&core->counter, bytes + 8, 8);
    core->x = x;
    core->y = y;
    memcpy(&core->phase, bytes + 24, 8);
    return core->counter;
}
