/*
 * STAND-IN for libselvivia_jni, the native core and signature verifier, which can't be had here.
 * Built by the build (pom.xml, into target/native). nativeVerifySignature always refuses, so the
 * app's signature check stays in force. The core entry points hand each call to the Java
 * stand-in com.selvivia.core.standin.CoreStandIn (stubs/java), which keeps the core's state.
 */
#include <jni.h>

#define SIGNATURE_REJECTED 2

static jclass standin(JNIEnv *env) {
    return (*env)->FindClass(env, "com/selvivia/core/standin/CoreStandIn");
}

JNIEXPORT jint JNICALL
Java_com_selvivia_core_NativeBindings_nativeVerifySignature(JNIEnv *env, jobject self, jobject context) {
    return SIGNATURE_REJECTED;
}

JNIEXPORT jlong JNICALL
Java_com_selvivia_core_NativeBindings_nativeCreate(JNIEnv *env, jobject self, jbyteArray key) {
    jclass cls = standin(env);
    if (cls == NULL) return 0;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "create", "([B)J");
    return m == NULL ? 0 : (*env)->CallStaticLongMethod(env, cls, m, key);
}

JNIEXPORT jbyteArray JNICALL
Java_com_selvivia_core_NativeBindings_nativeCall(JNIEnv *env, jobject self, jlong handle, jbyteArray req) {
    jclass cls = standin(env);
    if (cls == NULL) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "call", "(J[B)[B");
    return m == NULL ? NULL : (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, m, handle, req);
}

JNIEXPORT void JNICALL
Java_com_selvivia_core_NativeBindings_nativeDestroy(JNIEnv *env, jobject self, jlong handle) {
    jclass cls = standin(env);
    if (cls == NULL) return;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "destroy", "(J)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m, handle);
}
