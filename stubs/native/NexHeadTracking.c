/*
 * Stand-in for the native library "NexHeadTracking" that NexHeadTracking loads. It holds no
 * licence key, so installing a licence always fails, and while no licence is installed the output
 * channel and direction calls fail too, each with a non-zero code.
 */
#include <jni.h>
#include <stdlib.h>

#define HT_ERROR_LICENSE_REFUSED 1
#define HT_ERROR_NO_LICENSE 2
#define HT_ERROR_INVALID_HANDLE 3

typedef struct {
    int soundEffect;
    int licensed;
} HeadTracking;

static HeadTracking *handles[64];
static int handleCount = 0;

static HeadTracking *lookup(jint handle) {
    return (handle > 0 && handle <= handleCount) ? handles[handle - 1] : NULL;
}

static jint requireLicence(jint handle) {
    HeadTracking *ht = lookup(handle);
    if (ht == NULL) {
        return HT_ERROR_INVALID_HANDLE;
    }
    return ht->licensed ? 0 : HT_ERROR_NO_LICENSE;
}

JNIEXPORT jint JNICALL Java_com_lanlaza_nexplayerengine_NexHeadTracking__1Constructor(
        JNIEnv *env, jobject self, jint soundEffect, jstring key) {
    if (handleCount >= 64) {
        return 0;
    }
    HeadTracking *ht = calloc(1, sizeof(HeadTracking));
    ht->soundEffect = soundEffect;
    handles[handleCount++] = ht;
    return handleCount;
}

JNIEXPORT jint JNICALL Java_com_lanlaza_nexplayerengine_NexHeadTracking_installLicenseFileInternal(
        JNIEnv *env, jobject self, jstring dir, jint soundEffect, jint handle) {
    return lookup(handle) == NULL ? HT_ERROR_INVALID_HANDLE : HT_ERROR_LICENSE_REFUSED;
}

JNIEXPORT jint JNICALL Java_com_lanlaza_nexplayerengine_NexHeadTracking_installLicenseKeyDataInternal(
        JNIEnv *env, jobject self, jbyteArray data, jint soundEffect, jint handle) {
    return lookup(handle) == NULL ? HT_ERROR_INVALID_HANDLE : HT_ERROR_LICENSE_REFUSED;
}

JNIEXPORT jint JNICALL Java_com_lanlaza_nexplayerengine_NexHeadTracking_setHeadTrackingOutputChannelInternal(
        JNIEnv *env, jobject self, jint channel, jint soundEffect, jint handle) {
    return requireLicence(handle);
}

JNIEXPORT jint JNICALL Java_com_lanlaza_nexplayerengine_NexHeadTracking_setHeadTrackingDirectionEulerInternal(
        JNIEnv *env, jobject self, jfloat azimuth, jfloat elevation, jint soundEffect, jint handle) {
    return requireLicence(handle);
}

JNIEXPORT jint JNICALL Java_com_lanlaza_nexplayerengine_NexHeadTracking_setHeadTrackingDirectionQuaternionInternal(
        JNIEnv *env, jobject self, jfloat w, jfloat x, jfloat y, jfloat z, jint soundEffect, jint handle) {
    return requireLicence(handle);
}
