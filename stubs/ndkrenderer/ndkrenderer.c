/*
 * Stand-in for the camera's native renderer, libNdkRenderer (CameraJni loads it; its source is not
 * in the tree). It renders nothing: it hands out texture and program ids, keeps the native pixel
 * buffers the Java side allocates, and copies the prepared photo into the output buffer unfiltered
 * (as RGB_565), so that every CameraJni call returns what its caller needs.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define FN(name) JNICALL Java_com_callarel_camera_CameraJni_##name

static jint next_texture = 0;
static jint next_program = 0;

/* the photo handed to onPreparePostTexture: pixels, size and bytes per pixel */
static const uint8_t *post_pixels;
static jint post_width, post_height, post_bpp;

JNIEXPORT void FN(onSurfaceCreated)(JNIEnv *env, jclass cls, jstring bundle) {}
JNIEXPORT void FN(onSurfaceChanged)(JNIEnv *env, jclass cls, jint w, jint h) {}
JNIEXPORT void FN(onRenderClear)(JNIEnv *env, jclass cls) {}
JNIEXPORT void FN(onPreviewFrameUpdate)(JNIEnv *env, jclass cls, jbyteArray data, jint w, jint h) {}
JNIEXPORT void FN(onPreviewInput)(JNIEnv *env, jclass cls, jint w, jint h, jobject shader, jfloatArray m) {}
JNIEXPORT void FN(onPreviewInput14)(JNIEnv *env, jclass cls, jint w, jint h, jobject shader, jfloatArray m) {}
JNIEXPORT jfloat FN(onPreviewDrawFrame)(JNIEnv *env, jclass cls, jobject effect, jfloat x, jfloat y,
        jobject shader) { return 0; }
JNIEXPORT void FN(onPreviewDrawFrameWithoutNewTexture)(JNIEnv *env, jclass cls, jobject effect) {}
JNIEXPORT void FN(onUpdateRenderMapping)(JNIEnv *env, jclass cls, jfloatArray m) {}
JNIEXPORT void FN(onUpdateRenderMappingFinal)(JNIEnv *env, jclass cls, jfloatArray m) {}
JNIEXPORT void FN(onRenderPostView)(JNIEnv *env, jclass cls, jobject effect) {}
JNIEXPORT void FN(onRenderPostViewBlur)(JNIEnv *env, jclass cls, jobject h, jobject v, jobject effect,
        jfloat rate, jboolean reblur) {}
JNIEXPORT void FN(onRenderPostViewClahe)(JNIEnv *env, jclass cls, jobject clahe, jobject effect,
        jint limit, jboolean reclahe) {}
JNIEXPORT void FN(onActiveTexture)(JNIEnv *env, jclass cls, jint unit, jint index) {}

JNIEXPORT jint FN(onCreateTexture)(JNIEnv *env, jclass cls, jint w, jint h) {
    return ++next_texture;
}

JNIEXPORT jint FN(onBindBitmapToTexture)(JNIEnv *env, jclass cls, jintArray data, jint w, jint h) {
    return ++next_texture;
}

/* Gives the shader a program id, so the Java side builds each program once per surface. */
JNIEXPORT void FN(onCreateProgram)(JNIEnv *env, jclass cls, jcharArray vs, jint vlen, jcharArray fs,
        jint flen, jobject shader, jboolean uniform) {
    jclass type = (*env)->GetObjectClass(env, shader);
    jmethodID assign = (*env)->GetMethodID(env, type, "assignProgramId", "(I)V");
    if (assign != NULL) {
        (*env)->CallVoidMethod(env, shader, assign, ++next_program);
    }
}

JNIEXPORT jobject FN(createNativeByteBuffer)(JNIEnv *env, jclass cls, jlong size) {
    void *mem = calloc(1, (size_t) size);
    return mem == NULL ? NULL : (*env)->NewDirectByteBuffer(env, mem, size);
}

JNIEXPORT void FN(freeNativeByteBuffer)(JNIEnv *env, jclass cls, jobject buffer) {
    void *mem = (*env)->GetDirectBufferAddress(env, buffer);
    if (mem == post_pixels) {
        post_pixels = NULL;
    }
    free(mem);
}

/* config is the ordinal of the photo's Bitmap.Config: ARGB_8888 (3) has 4 bytes a pixel, the
 * others the Java side uses have 2. */
JNIEXPORT void FN(onPreparePostTexture)(JNIEnv *env, jclass cls, jobject buffer, jint w, jint h,
        jint config, jobject pixelFilter) {
    post_pixels = (*env)->GetDirectBufferAddress(env, buffer);
    post_width = w;
    post_height = h;
    post_bpp = config == 3 ? 4 : 2;
}

/* Copies the prepared photo into the RGB_565 output, pixel for pixel, as far as both reach. */
static void copy_post(JNIEnv *env, jobject buffer, jint w, jint h) {
    uint16_t *out = (*env)->GetDirectBufferAddress(env, buffer);
    long n = (long) w * h, i;
    long m = (long) post_width * post_height;
    if (out == NULL || post_pixels == NULL) {
        return;
    }
    for (i = 0; i < n && i < m; i++) {
        if (post_bpp == 4) {
            const uint8_t *p = post_pixels + i * 4; /* R, G, B, A */
            out[i] = (uint16_t) (((p[0] >> 3) << 11) | ((p[1] >> 2) << 5) | (p[2] >> 3));
        } else {
            out[i] = ((const uint16_t *) post_pixels)[i];
        }
    }
}

JNIEXPORT void FN(onRenderFinal)(JNIEnv *env, jclass cls, jobject buffer, jint w, jint h, jobject effect) {
    copy_post(env, buffer, w, h);
}

JNIEXPORT void FN(onRenderFinalBlur)(JNIEnv *env, jclass cls, jobject buffer, jint w, jint h, jobject hf,
        jobject vf, jobject effect) {
    copy_post(env, buffer, w, h);
}

JNIEXPORT void FN(onRenderFinalLux)(JNIEnv *env, jclass cls, jobject buffer, jint w, jint h,
        jobject clahe, jobject effect) {
    copy_post(env, buffer, w, h);
}
