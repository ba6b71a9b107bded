/*
 * Stand-in for the app's native engine "kaossilator" (audio and OpenGL drawing), which is not
 * rebuilt here. It exports only the natives that the Java side calls and prints each call with its
 * arguments as one line on stderr; it emulates no engine.
 */
#include <jni.h>
#include <stdio.h>

static void printString(JNIEnv *env, jstring s)
{
	if (s == NULL)
	{
		fputs("null", stderr);
		return;
	}
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	fprintf(stderr, "\"%s\"", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
}

/* Bytes as text, each 0 shown as \0. */
static void printBytes(JNIEnv *env, jbyteArray a)
{
	if (a == NULL)
	{
		fputs("null", stderr);
		return;
	}
	jsize len = (*env)->GetArrayLength(env, a);
	jbyte *bytes = (*env)->GetByteArrayElements(env, a, NULL);
	fputc('"', stderr);
	for (jsize i = 0; i < len; i++)
	{
		if (bytes[i] == 0)
			fputs("\\0", stderr);
		else
			fputc(bytes[i], stderr);
	}
	fputc('"', stderr);
	(*env)->ReleaseByteArrayElements(env, a, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_jp_co_selnevo_kaossilator_kaossilatorActivity_initBridge(JNIEnv *env, jclass cls, jobject asset, jstring packageName, jstring androidId)
{
	fputs("kaossilator: initBridge(", stderr);
	printString(env, packageName);
	fputs(", ", stderr);
	printString(env, androidId);
	fputs(")\n", stderr);
}

JNIEXPORT void JNICALL Java_jp_co_selnevo_kaossilator_kaossilatorActivity_setParamInBridge(JNIEnv *env, jclass cls, jstring value, jstring cmd)
{
	fputs("kaossilator: setParamInBridge(", stderr);
	printString(env, value);
	fputs(", ", stderr);
	printString(env, cmd);
	fputs(")\n", stderr);
}

JNIEXPORT jboolean JNICALL Java_jp_co_selnevo_kaossilator_kaossilatorActivity_keyOn(JNIEnv *env, jclass cls, jint keyCode)
{
	fprintf(stderr, "kaossilator: keyOn(%d) -> false\n", keyCode);
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_jp_co_selnevo_kaossilator_kaossilatorActivity_answeredPermisson(JNIEnv *env, jclass cls, jint cmd)
{
	fprintf(stderr, "kaossilator: answeredPermisson(%d)\n", cmd);
}

JNIEXPORT void JNICALL Java_jp_co_selnevo_kaossilator_kaossilatorLib_init(JNIEnv *env, jclass cls, jint samplerate, jint bufsize)
{
	fprintf(stderr, "kaossilator: init(%d, %d)\n", samplerate, bufsize);
}

JNIEXPORT void JNICALL Java_jp_co_selnevo_kaossilator_kaossilatorLib_eventproc(JNIEnv *env, jclass cls, jfloatArray evt)
{
	jsize len = (*env)->GetArrayLength(env, evt);
	jfloat *values = (*env)->GetFloatArrayElements(env, evt, NULL);
	fputs("kaossilator: eventproc(", stderr);
	for (jsize i = 0; i < len; i++)
		fprintf(stderr, i == 0 ? "%g" : ", %g", values[i]);
	fputs(")\n", stderr);
	(*env)->ReleaseFloatArrayElements(env, evt, values, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_jp_co_selnevo_kaossilator_kaossilatorLib_step(JNIEnv *env, jclass cls)
{
	fputs("kaossilator: step()\n", stderr);
}

JNIEXPORT void JNICALL Java_jp_co_selnevo_kaossilator_kaossilatorLib_enterBackground(JNIEnv *env, jclass cls)
{
	fputs("kaossilator: enterBackground()\n", stderr);
}

JNIEXPORT void JNICALL Java_jp_co_selnevo_kaossilator_kaossilatorLib_enterForeground(JNIEnv *env, jclass cls)
{
	fputs("kaossilator: enterForeground()\n", stderr);
}

JNIEXPORT void JNICALL Java_jp_co_selnevo_kaossilator_kaossilatorLib_sendMessageToJni(JNIEnv *env, jclass cls, jbyteArray message, jbyteArray response)
{
	fputs("kaossilator: sendMessageToJni(", stderr);
	printBytes(env, message);
	fputs(", ", stderr);
	printBytes(env, response);
	fputs(")\n", stderr);
}

JNIEXPORT void JNICALL Java_jp_co_selnevo_kaossilator_kaossilatorLib_refleshAudioThread(JNIEnv *env, jclass cls)
{
	fputs("kaossilator: refleshAudioThread()\n", stderr);
}
