/*
 * Stand-in for the device's native face-detection library dmcAlwaysFD (a device library that no
 * package serves here). It answers each native call of com.welrelio.android.face.alwaysFDEngine
 * as a detector that finds no face: init and release succeed, a run finds 0 faces, and no index
 * has a face region.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_welrelio_android_face_alwaysFDEngine_FDInit(JNIEnv *env, jclass clazz)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_welrelio_android_face_alwaysFDEngine_FDRun(JNIEnv *env, jclass clazz,
        jobject bitmap, jint times, jint outres)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_welrelio_android_face_alwaysFDEngine_FDRelease(JNIEnv *env, jclass clazz)
{
    return 0;
}

JNIEXPORT jobject JNICALL Java_com_welrelio_android_face_alwaysFDEngine_getFaceROI(JNIEnv *env, jclass clazz,
        jint index)
{
    return NULL;
}
