/*
 * Stand-in for the game's native library "seltenix" (the game's C++/Lua code is not in this
 * repository). It receives the ad events that com.google.lib.AdListener sends to native code and
 * makes each one visible in the log (android.util.Log, tag "seltenix").
 */
#include <jni.h>
#include <stdio.h>

static void logEvent(JNIEnv *env, const char *event, jint callback, jint errorCode) {
	char text[128];
	snprintf(text, sizeof text, "%s callback : %d errorCode : %d", event, (int) callback, (int) errorCode);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID v = (*env)->GetStaticMethodID(env, log, "v", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, v, (*env)->NewStringUTF(env, "seltenix"), (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_com_google_lib_AdListener_nativeOnAdLoaded(JNIEnv *env, jclass cls, jint callback) {
	logEvent(env, "onAdLoaded", callback, 0);
}

JNIEXPORT void JNICALL Java_com_google_lib_AdListener_nativeOnAdFailedToLoad(JNIEnv *env, jclass cls, jint callback, jint errorCode) {
	logEvent(env, "onAdFailedToLoad", callback, errorCode);
}

JNIEXPORT void JNICALL Java_com_google_lib_AdListener_nativeOnAdOpened(JNIEnv *env, jclass cls, jint callback) {
	logEvent(env, "onAdOpened", callback, 0);
}

JNIEXPORT void JNICALL Java_com_google_lib_AdListener_nativeOnAdClosed(JNIEnv *env, jclass cls, jint callback) {
	logEvent(env, "onAdClosed", callback, 0);
}

JNIEXPORT void JNICALL Java_com_google_lib_AdListener_nativeOnAdLeftApplication(JNIEnv *env, jclass cls, jint callback) {
	logEvent(env, "onAdLeftApplication", callback, 0);
}
