/*
 * Stand-in for the hotspot core's native library libixvirio-jni (not to be had): only the
 * functions that the service's start and logging call. Log lines go to the file the app names.
 * The core's start (nativeHotspotInit) checks the licence; this stand-in refuses every licence
 * and returns no handle, so the core is not built, as on a refused licence.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *        -o libixvirio-jni.so ixvirio-jni.c
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static char log_path[4096];

JNIEXPORT void JNICALL
Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotSetLogFileName(JNIEnv *env, jclass cls, jstring name)
{
    const char *s;
    if (name == NULL) {
        log_path[0] = '\0';
        return;
    }
    s = (*env)->GetStringUTFChars(env, name, NULL);
    if (s == NULL) {
        return;
    }
    strncpy(log_path, s, sizeof(log_path) - 1);
    log_path[sizeof(log_path) - 1] = '\0';
    (*env)->ReleaseStringUTFChars(env, name, s);
}

JNIEXPORT void JNICALL
Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotLog(JNIEnv *env, jclass cls, jstring line)
{
    const char *s;
    FILE *f;
    if (line == NULL || log_path[0] == '\0') {
        return;
    }
    f = fopen(log_path, "a");
    if (f == NULL) {
        return;
    }
    s = (*env)->GetStringUTFChars(env, line, NULL);
    if (s != NULL) {
        fprintf(f, "%s\n", s);
        (*env)->ReleaseStringUTFChars(env, line, s);
    }
    fclose(f);
}

JNIEXPORT jlong JNICALL
Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotInit(JNIEnv *env, jobject self, jstring productCode,
        jstring appDir, jstring deviceId, jint deviceStatus, jobjectArray keys, jobjectArray values,
        jobject obj, jstring defaultLocale, jstring ns, jint maxGreyShade, jstring lastStartupMessage,
        jboolean delaySessionStart)
{
    /* no licence is valid here */
    return 0;
}
