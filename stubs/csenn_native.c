/*
 * Stand-in for the native DSP library libcsenn_native (neural noise reducer, multi-band EQ,
 * level meter, tone generator), which can't be had. Only the natives that the project calls are
 * here, simply. Levels are in dB of a 16-bit sample value: 20*log10(value), 0 dB = one step.
 *  - csenn_open/csenn_ctrl/csenn_run: no neural model. The model and profile files are only
 *    opened; while open, csenn_run is a noise gate that silences a frame whose RMS level is under
 *    10*mode dB and passes the others unchanged. While closed it copies.
 *  - env_Spl: decodes the recorder's IMA ADPCM block and returns its RMS level in whole dB.
 *  - func_open/func_run/func_close: no bands. func_run applies one broadband gain, the mean of all
 *    band gains given, and turns mono into stereo. The envelope and debug modes are accepted and
 *    unused.
 *  - pure_Tone: a sine of the given frequency and level on one channel of a one-second buffer.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>

static int csenn_opened;
static int csenn_mode;
static int eq_opened;
static double eq_gain_db;

static const int ADPCM_STEPS[89] = {
    7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66,
    73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408,
    449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
    2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630,
    9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
static const int ADPCM_INDEX_STEPS[8] = {-1, -1, -1, -1, 2, 4, 6, 8};

static short sample_at(const jbyte *bytes, int i) {
    return (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
}

static void put_sample(jbyte *bytes, int i, short value) {
    bytes[2 * i] = (jbyte) (value & 0xff);
    bytes[2 * i + 1] = (jbyte) ((value >> 8) & 0xff);
}

static short clip16(double value) {
    return (short) (value > 32767 ? 32767 : value < -32768 ? -32768 : value);
}

static double level_db(double sum_of_squares, int count) {
    double rms = count > 0 ? sqrt(sum_of_squares / count) : 0;
    return rms > 1 ? 20 * log10(rms) : 0;
}

static int readable(const char *path) {
    FILE *file = fopen(path, "rb");
    if (file == NULL) {
        return 0;
    }
    fgetc(file);
    int ok = !ferror(file);
    fclose(file);
    return ok;
}

JNIEXPORT void JNICALL Java_com_tencent_AudiodspDemo_JniWrap_csenn_1open(
        JNIEnv *env, jclass cls, jint rate, jstring modelPath, jstring profilePath) {
    const char *model = (*env)->GetStringUTFChars(env, modelPath, NULL);
    const char *profile = (*env)->GetStringUTFChars(env, profilePath, NULL);
    csenn_opened = readable(model) && readable(profile);
    if (!csenn_opened) {
        fprintf(stderr, "csenn_open: can't read %s or %s\n", model, profile);
    }
    (*env)->ReleaseStringUTFChars(env, modelPath, model);
    (*env)->ReleaseStringUTFChars(env, profilePath, profile);
}

JNIEXPORT void JNICALL Java_com_tencent_AudiodspDemo_JniWrap_csenn_1ctrl(
        JNIEnv *env, jclass cls, jint mode) {
    csenn_mode = mode;
}

JNIEXPORT void JNICALL Java_com_tencent_AudiodspDemo_JniWrap_csenn_1run(
        JNIEnv *env, jclass cls, jint count, jbyteArray in, jbyteArray out) {
    jbyte *frame = malloc(2 * (size_t) count);
    (*env)->GetByteArrayRegion(env, in, 0, 2 * count, frame);
    if (csenn_opened) {
        double sum = 0;
        for (int i = 0; i < count; i++) {
            double s = sample_at(frame, i);
            sum += s * s;
        }
        if (level_db(sum, count) < 10.0 * csenn_mode) {
            for (int i = 0; i < count; i++) {
                put_sample(frame, i, 0);
            }
        }
    }
    (*env)->SetByteArrayRegion(env, out, 0, 2 * count, frame);
    free(frame);
}

JNIEXPORT jint JNICALL Java_com_tencent_AudiodspDemo_JniWrap_env_1Spl(
        JNIEnv *env, jclass cls, jint rate, jint time, jbyteArray block) {
    jsize length = (*env)->GetArrayLength(env, block);
    if (length < 4) {
        return 0;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, block, NULL);
    int predicted = sample_at(bytes, 0);
    int index = bytes[2] & 0xff;
    index = index > 88 ? 88 : index;
    double sum = (double) predicted * predicted;
    int count = 1;
    /* The header sample and the codes make 2 * (length - 4) samples; the last nibble pads. */
    for (int n = 0; n < 2 * (length - 4) - 1; n++) {
        int code = (bytes[4 + n / 2] >> (n % 2 == 0 ? 0 : 4)) & 0x0f;
        int step = ADPCM_STEPS[index];
        int delta = step >> 3;
        if (code & 4) delta += step;
        if (code & 2) delta += step >> 1;
        if (code & 1) delta += step >> 2;
        predicted = clip16(code & 8 ? predicted - delta : predicted + delta);
        index += ADPCM_INDEX_STEPS[code & 7];
        index = index < 0 ? 0 : index > 88 ? 88 : index;
        sum += (double) predicted * predicted;
        count++;
    }
    (*env)->ReleaseByteArrayElements(env, block, bytes, JNI_ABORT);
    return (jint) lround(level_db(sum, count));
}

JNIEXPORT void JNICALL Java_com_tencent_AudiodspDemo_JniWrap_func_1open(
        JNIEnv *env, jclass cls, jint rate, jint frameSize, jdoubleArray gainLow,
        jdoubleArray gainHigh, jint envelopeMode) {
    jdoubleArray bands[2] = {gainLow, gainHigh};
    double sum = 0;
    int count = 0;
    for (int b = 0; b < 2; b++) {
        jsize n = (*env)->GetArrayLength(env, bands[b]);
        jdouble *gains = (*env)->GetDoubleArrayElements(env, bands[b], NULL);
        for (int i = 0; i < n; i++) {
            sum += gains[i];
        }
        count += n;
        (*env)->ReleaseDoubleArrayElements(env, bands[b], gains, JNI_ABORT);
    }
    eq_gain_db = count > 0 ? sum / count : 0;
    eq_opened = 1;
}

JNIEXPORT void JNICALL Java_com_tencent_AudiodspDemo_JniWrap_func_1run(
        JNIEnv *env, jclass cls, jbyteArray in, jbyteArray out, jint envelopeMode,
        jint debugModel) {
    jsize count = (*env)->GetArrayLength(env, in) / 2;
    jsize room = (*env)->GetArrayLength(env, out) / 4;
    count = count < room ? count : room;
    double factor = eq_opened ? pow(10, eq_gain_db / 20) : 1;
    jbyte *mono = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *stereo = malloc(4 * (size_t) count);
    for (int i = 0; i < count; i++) {
        short s = clip16(sample_at(mono, i) * factor);
        put_sample(stereo, 2 * i, s);
        put_sample(stereo, 2 * i + 1, s);
    }
    (*env)->ReleaseByteArrayElements(env, in, mono, JNI_ABORT);
    (*env)->SetByteArrayRegion(env, out, 0, 4 * count, stereo);
    free(stereo);
}

JNIEXPORT void JNICALL Java_com_tencent_AudiodspDemo_JniWrap_func_1close(JNIEnv *env, jclass cls) {
    eq_opened = 0;
    eq_gain_db = 0;
}

JNIEXPORT void JNICALL Java_com_tencent_AudiodspDemo_JniWrap_pure_1Tone(
        JNIEnv *env, jclass cls, jint sample, jint freq, jint level, jint duration, jint ear,
        jbyteArray out) {
    jsize frames = (*env)->GetArrayLength(env, out) / 4;
    long length = (long) duration * sample / 1000;
    length = length < frames ? length : frames;
    double peak = fmin(pow(10, level / 20.0), 32767);
    jbyte *stereo = calloc((size_t) frames, 4);
    for (long i = 0; i < length; i++) {
        put_sample(stereo, 2 * i + (ear == 0 ? 0 : 1),
                   clip16(peak * sin(2 * M_PI * freq * (double) i / sample)));
    }
    (*env)->SetByteArrayRegion(env, out, 0, 4 * frames, stereo);
    free(stereo);
}
