/*
 * Stand-in for the dynamic credential library libdyncred-jni (not to be had): only the two
 * functions that com.cytaren.aca.AcaDynamicPasswordJni calls. The real password algorithm is not
 * known here; this stand-in derives a password from all its inputs (64-bit FNV-1a over them,
 * as 16 hex digits), the OTP variant with its own prefix, so that the callers' login and
 * credential-check paths run.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *        -o libdyncred-jni.so dyncred-jni.c
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static unsigned long long fnv_add(unsigned long long h, const char *s)
{
    while (s != NULL && *s != '\0') {
        h ^= (unsigned char) *s++;
        h *= 1099511628211ULL;
    }
    h ^= (unsigned char) ':';
    h *= 1099511628211ULL;
    return h;
}

static unsigned long long fnv_add_jstring(JNIEnv *env, unsigned long long h, jstring value)
{
    const char *s;
    if (value == NULL) {
        return fnv_add(h, "");
    }
    s = (*env)->GetStringUTFChars(env, value, NULL);
    if (s == NULL) {
        return h;
    }
    h = fnv_add(h, s);
    (*env)->ReleaseStringUTFChars(env, value, s);
    return h;
}

static jstring derive(JNIEnv *env, const char *kind, jstring a, jstring b, jint n, jstring c, jstring d)
{
    char number[16];
    char out[17];
    unsigned long long h = 14695981039346656037ULL;
    h = fnv_add(h, kind);
    h = fnv_add_jstring(env, h, a);
    h = fnv_add_jstring(env, h, b);
    snprintf(number, sizeof(number), "%d", (int) n);
    h = fnv_add(h, number);
    h = fnv_add_jstring(env, h, c);
    h = fnv_add_jstring(env, h, d);
    snprintf(out, sizeof(out), "%016llx", h);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL
Java_com_cytaren_aca_AcaDynamicPasswordJni_generateDynamicPassword(JNIEnv *env, jclass cls, jstring token,
        jstring secret, jint platform, jstring counter, jstring id)
{
    return derive(env, "dynamic", token, secret, platform, counter, id);
}

JNIEXPORT jstring JNICALL
Java_com_cytaren_aca_AcaDynamicPasswordJni_generateOTP(JNIEnv *env, jclass cls, jstring token,
        jstring secret, jint platform, jstring counter, jstring id)
{
    return derive(env, "otp", token, secret, platform, counter, id);
}
