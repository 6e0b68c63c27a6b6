/*
 * Stand-in for the native game (libgame.so): makeNativeCall logs what it is given through
 * android.util.Log (tag "game") and answers it unchanged.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL Java_ru_dalnoto_cocos2dxtest_cocos2dxtest_makeNativeCall(JNIEnv *env, jobject self, jstring s)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	const char *text = (*env)->GetStringUTFChars(env, s, NULL);
	char msg[256];
	snprintf(msg, sizeof msg, "makeNativeCall: %s", text);
	(*env)->ReleaseStringUTFChars(env, s, text);
	(*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, msg));
	return s;
}
