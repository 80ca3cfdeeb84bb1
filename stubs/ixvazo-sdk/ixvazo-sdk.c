/*
 * Stand-in for the maker's native library ixvazo-sdk, which can't be had: the message framing for
 * the MsgManager members the app calls. A frame is [key][length][length payload bytes].
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static unsigned char *buffer;
static jsize used;

static jbyteArray frame(JNIEnv *env, jbyte key) {
    jbyte bytes[2] = {key, 0};
    jbyteArray array = (*env)->NewByteArray(env, 2);
    (*env)->SetByteArrayRegion(env, array, 0, 2, bytes);
    return array;
}

JNIEXPORT void JNICALL Java_ixvazo_sdk_MsgManager_initialize(JNIEnv *env, jobject self) {
    used = 0;
}

JNIEXPORT jbyteArray JNICALL Java_ixvazo_sdk_MsgManager_stopSensor(JNIEnv *env, jobject self) {
    return frame(env, 7);
}

JNIEXPORT jbyteArray JNICALL Java_ixvazo_sdk_MsgManager_stopMidi(JNIEnv *env, jobject self) {
    return frame(env, 8);
}

/* Adds msg to the receive buffer and hands each complete frame to MsgManager.invoke(payload, key). */
JNIEXPORT void JNICALL Java_ixvazo_sdk_MsgManager_append(JNIEnv *env, jobject self, jbyteArray msg, jint key) {
    jsize n = (*env)->GetArrayLength(env, msg);
    buffer = realloc(buffer, used + n + 1);
    (*env)->GetByteArrayRegion(env, msg, 0, n, (jbyte *) buffer + used);
    used += n;
    jmethodID invoke = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "invoke", "([BI)V");
    jsize start = 0;
    while (used - start >= 2 && used - start >= 2 + buffer[start + 1]) {
        jsize length = buffer[start + 1];
        jbyteArray payload = (*env)->NewByteArray(env, length);
        (*env)->SetByteArrayRegion(env, payload, 0, length, (jbyte *) buffer + start + 2);
        jint frameKey = buffer[start];
        start += 2 + length;
        (*env)->CallVoidMethod(env, self, invoke, payload, frameKey);
        if ((*env)->ExceptionCheck(env))
            break;
    }
    memmove(buffer, buffer + start, used - start);
    used -= start;
}

/* Sets count, sensorid, type and succeeded from the payload's first four bytes. */
JNIEXPORT jboolean JNICALL Java_ixvazo_sdk_MsgManager_fillc(JNIEnv *env, jobject self, jobject info, jbyteArray data) {
    unsigned char bytes[4];
    if ((*env)->GetArrayLength(env, data) < 4)
        return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, data, 0, 4, (jbyte *) bytes);
    jclass type = (*env)->GetObjectClass(env, info);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, type, "count", "I"), bytes[0]);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, type, "sensorid", "I"), bytes[1]);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, type, "type", "I"), bytes[2]);
    (*env)->SetBooleanField(env, info, (*env)->GetFieldID(env, type, "succeeded", "Z"), bytes[3] != 0);
    return JNI_TRUE;
}

/* DrumLearnInfo has no field to fill: a non-empty payload is a success. */
JNIEXPORT jboolean JNICALL Java_ixvazo_sdk_MsgManager_filld(JNIEnv *env, jobject self, jobject info, jbyteArray data) {
    return (*env)->GetArrayLength(env, data) > 0;
}
