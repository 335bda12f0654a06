/*
 * libimageprocessing: the native half of com.vellelia.hcamera.utils.ImageProcessor.
 * Plain JNI: the pixels are read and written through Bitmap.getPixels/setPixels (ARGB ints, row after row),
 * so no NDK header is needed. Every effect works in place on the bitmap it is given.
 */
#include <jni.h>
#include <stdlib.h>

typedef struct {
    jintArray array;
    jint *px;
    jint width;
    jint height;
} Pixels;

static jmethodID method(JNIEnv *env, jobject bitmap, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID id = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

/* Copies the bitmap's pixels into p; returns 0 (with a Java exception pending) on failure. */
static int readPixels(JNIEnv *env, jobject bitmap, Pixels *p) {
    p->width = (*env)->CallIntMethod(env, bitmap, method(env, bitmap, "getWidth", "()I"));
    p->height = (*env)->CallIntMethod(env, bitmap, method(env, bitmap, "getHeight", "()I"));
    if ((*env)->ExceptionCheck(env)) return 0;
    p->array = (*env)->NewIntArray(env, p->width * p->height);
    if (p->array == NULL) return 0;
    (*env)->CallVoidMethod(env, bitmap, method(env, bitmap, "getPixels", "([IIIIIII)V"),
                           p->array, 0, p->width, 0, 0, p->width, p->height);
    if ((*env)->ExceptionCheck(env)) return 0;
    p->px = (*env)->GetIntArrayElements(env, p->array, NULL);
    return p->px != NULL;
}

/* Hands the pixels back to the bitmap and frees them. */
static void writePixels(JNIEnv *env, jobject bitmap, Pixels *p) {
    (*env)->ReleaseIntArrayElements(env, p->array, p->px, 0);
    (*env)->CallVoidMethod(env, bitmap, method(env, bitmap, "setPixels", "([IIIIIII)V"),
                           p->array, 0, p->width, 0, 0, p->width, p->height);
    (*env)->DeleteLocalRef(env, p->array);
}

static void dropPixels(JNIEnv *env, Pixels *p) {
    (*env)->ReleaseIntArrayElements(env, p->array, p->px, JNI_ABORT);
    (*env)->DeleteLocalRef(env, p->array);
}

static inline int clamp(float v) {
    return v < 0 ? 0 : v > 255 ? 255 : (int) (v + 0.5f);
}

static inline int R(jint c) { return (c >> 16) & 0xff; }
static inline int G(jint c) { return (c >> 8) & 0xff; }
static inline int B(jint c) { return c & 0xff; }

static inline jint argb(jint c, int r, int g, int b) {
    return (jint) (((unsigned) c & 0xff000000u) | ((unsigned) r << 16) | ((unsigned) g << 8) | (unsigned) b);
}

static inline int luma(jint c) {
    return (R(c) * 299 + G(c) * 587 + B(c) * 114) / 1000;
}

/* Every channel is multiplied by brightness: 1 keeps the picture, above 1 lightens, below 1 darkens. */
JNIEXPORT void JNICALL Java_com_vellelia_hcamera_utils_ImageProcessor_applyBrightness(
        JNIEnv *env, jobject thiz, jobject bitmap, jfloat brightness) {
    Pixels p;
    if (!readPixels(env, bitmap, &p)) return;
    for (jint i = 0; i < p.width * p.height; i++) {
        jint c = p.px[i];
        p.px[i] = argb(c, clamp(R(c) * brightness), clamp(G(c) * brightness), clamp(B(c) * brightness));
    }
    writePixels(env, bitmap, &p);
}

/* Every pixel becomes the gray of its luminance. */
JNIEXPORT void JNICALL Java_com_vellelia_hcamera_utils_ImageProcessor_applyGrayscale(
        JNIEnv *env, jobject thiz, jobject bitmap) {
    Pixels p;
    if (!readPixels(env, bitmap, &p)) return;
    for (jint i = 0; i < p.width * p.height; i++) {
        int y = luma(p.px[i]);
        p.px[i] = argb(p.px[i], y, y, y);
    }
    writePixels(env, bitmap, &p);
}

/* A toned gray: each channel sits depth * red/green/blue below the pixel's gray level
 * (the editor's 1, -15, 10, 30 gives a warm brown). */
JNIEXPORT void JNICALL Java_com_vellelia_hcamera_utils_ImageProcessor_applySepia(
        JNIEnv *env, jobject thiz, jobject bitmap, jint depth, jfloat red, jfloat green, jfloat blue) {
    Pixels p;
    if (!readPixels(env, bitmap, &p)) return;
    for (jint i = 0; i < p.width * p.height; i++) {
        int y = luma(p.px[i]);
        p.px[i] = argb(p.px[i], clamp(y - depth * red), clamp(y - depth * green), clamp(y - depth * blue));
    }
    writePixels(env, bitmap, &p);
}

/* Reads the mask's luminance (0..255) for each pixel; 0 when the mask's size differs at that pixel. */
static unsigned char *maskLevels(JNIEnv *env, jobject mask, jint width, jint height) {
    Pixels m;
    if (!readPixels(env, mask, &m)) return NULL;
    unsigned char *level = calloc((size_t) width * height, 1);
    if (level != NULL) {
        for (jint y = 0; y < height && y < m.height; y++)
            for (jint x = 0; x < width && x < m.width; x++)
                level[y * width + x] = (unsigned char) luma(m.px[y * m.width + x]);
    }
    dropPixels(env, &m);
    return level;
}

/* One box-blur pass along lines of n pixels spaced step apart; radius[i] is each pixel's own half width. */
static void blurLine(const jint *in, jint *out, const int *radius, int n, int step, long long *sum) {
    sum[0] = sum[1] = sum[2] = sum[3] = 0;
    for (int i = 0; i < n; i++) {
        jint c = in[i * step];
        long long *s = sum + 4 * i, *t = s + 4;
        t[0] = s[0] + (((unsigned) c >> 24) & 0xff);
        t[1] = s[1] + R(c);
        t[2] = s[2] + G(c);
        t[3] = s[3] + B(c);
    }
    for (int i = 0; i < n; i++) {
        int r = radius[i * step];
        int a = i - r < 0 ? 0 : i - r, b = i + r >= n ? n - 1 : i + r;
        long long *lo = sum + 4 * a, *hi = sum + 4 * (b + 1);
        int count = b - a + 1;
        out[i * step] = (jint) ((unsigned) ((hi[0] - lo[0]) / count) << 24 | (unsigned) ((hi[1] - lo[1]) / count) << 16
                                | (unsigned) ((hi[2] - lo[2]) / count) << 8 | (unsigned) ((hi[3] - lo[3]) / count));
    }
}

/* Each pixel is blurred over a radius of blur * (mask brightness / 255): black mask keeps it sharp. */
JNIEXPORT void JNICALL Java_com_vellelia_hcamera_utils_ImageProcessor_applyBlur(
        JNIEnv *env, jobject thiz, jobject bitmap, jobject mask, jint blur) {
    Pixels p;
    if (!readPixels(env, bitmap, &p)) return;
    jint w = p.width, h = p.height;
    unsigned char *level = maskLevels(env, mask, w, h);
    int *radius = malloc(sizeof(int) * (size_t) w * h);
    jint *tmp = malloc(sizeof(jint) * (size_t) w * h);
    long long *sum = malloc(sizeof(long long) * 4 * (size_t) ((w > h ? w : h) + 1));
    if (level == NULL || radius == NULL || tmp == NULL || sum == NULL) {
        free(level); free(radius); free(tmp); free(sum);
        dropPixels(env, &p);
        return;
    }
    for (jint i = 0; i < w * h; i++) radius[i] = (blur * level[i] + 127) / 255;
    for (jint y = 0; y < h; y++) blurLine(p.px + y * w, tmp + y * w, radius + y * w, w, 1, sum);
    for (jint x = 0; x < w; x++) blurLine(tmp + x, p.px + x, radius + x, h, w, sum);
    free(level); free(radius); free(tmp); free(sum);
    writePixels(env, bitmap, &p);
}

/* Each pixel is darkened by its mask's brightness: black mask keeps it, white would make it black. */
JNIEXPORT void JNICALL Java_com_vellelia_hcamera_utils_ImageProcessor_applyDarken(
        JNIEnv *env, jobject thiz, jobject bitmap, jobject mask) {
    Pixels p;
    if (!readPixels(env, bitmap, &p)) return;
    unsigned char *level = maskLevels(env, mask, p.width, p.height);
    if (level == NULL) {
        dropPixels(env, &p);
        return;
    }
    for (jint i = 0; i < p.width * p.height; i++) {
        float keep = (255 - level[i]) / 255.0f;
        jint c = p.px[i];
        p.px[i] = argb(c, clamp(R(c) * keep), clamp(G(c) * keep), clamp(B(c) * keep));
    }
    free(level);
    writePixels(env, bitmap, &p);
}
