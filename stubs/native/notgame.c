/*
 * Stand-in for the game's native engine, libnotgame, which can't be had here. It holds the
 * engine's state in memory with fresh-install values (no sessions, not bought, no GDPR consent,
 * no profile), answers com.telbelor.Callback's natives from it, and logs what the Java side tells
 * it through android.util.Log under the tag "notgame". acceptGDPR of the stand-in's
 * com.telbelor.EngineStandIn plays the engine's consent screen.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static int count_session = 0;
static int port_iap_pur = 0;
static int gdpr_accept = 0;

static void engine_log(JNIEnv *env, const char *fmt, ...) {
    char msg[512];
    va_list args;
    va_start(args, fmt);
    vsnprintf(msg, sizeof msg, fmt, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "notgame"), (*env)->NewStringUTF(env, msg));
}

#define CALLBACK(ret, name) JNIEXPORT ret JNICALL Java_com_telbelor_Callback_##name

CALLBACK(jboolean, IsAppFirstStarted)(JNIEnv *env, jclass cls) { return count_session <= 1; }
CALLBACK(jboolean, IsPortIapPur)(JNIEnv *env, jclass cls) { return port_iap_pur != 0; }
CALLBACK(jboolean, IsGDPRAccept)(JNIEnv *env, jclass cls) { return gdpr_accept != 0; }
CALLBACK(jstring, GetCurrentProfile)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, ""); }
CALLBACK(jint, GetCountSession)(JNIEnv *env, jclass cls) { return count_session; }

CALLBACK(void, SetPortIapPur)(JNIEnv *env, jclass cls, jint value) {
    port_iap_pur = value;
    engine_log(env, "SetPortIapPur %d", value);
}

CALLBACK(void, SetCountSession)(JNIEnv *env, jclass cls, jint value) {
    count_session = value;
    engine_log(env, "SetCountSession %d", value);
}

/* The engine's string table is not here: an id answers itself. */
CALLBACK(jstring, getStringById)(JNIEnv *env, jclass cls, jstring id) { return id; }

CALLBACK(void, cleanResource)(JNIEnv *env, jclass cls) { engine_log(env, "cleanResource"); }

CALLBACK(void, onObbDownloadProgress)(JNIEnv *env, jclass cls, jlong total, jlong size, jlong speed, jfloat progress) {
    engine_log(env, "onObbDownloadProgress %lld %lld %lld %f", (long long) total, (long long) size, (long long) speed, progress);
}

CALLBACK(void, onObbDownloadStateChanged)(JNIEnv *env, jclass cls, jint state) {
    engine_log(env, "onObbDownloadStateChanged %d", state);
}

CALLBACK(void, onObbDownloadCompleted)(JNIEnv *env, jclass cls) { engine_log(env, "onObbDownloadCompleted"); }

CALLBACK(void, addLotInfo)(JNIEnv *env, jclass cls, jstring lotId, jstring jsonInfo) {
    const char *lot = (*env)->GetStringUTFChars(env, lotId, NULL);
    engine_log(env, "addLotInfo %s", lot);
    (*env)->ReleaseStringUTFChars(env, lotId, lot);
}

CALLBACK(void, acceptPermisionNextStep)(JNIEnv *env, jclass cls) { engine_log(env, "acceptPermisionNextStep"); }
CALLBACK(void, fullBack)(JNIEnv *env, jclass cls) { engine_log(env, "fullBack"); }
CALLBACK(void, fullHideWait)(JNIEnv *env, jclass cls) { engine_log(env, "fullHideWait"); }
CALLBACK(void, goToMainMenu)(JNIEnv *env, jclass cls) { engine_log(env, "goToMainMenu"); }

CALLBACK(void, purchaseResult)(JNIEnv *env, jclass cls, jboolean success) {
    engine_log(env, "purchaseResult %d", success ? 1 : 0);
}

JNIEXPORT void JNICALL Java_com_telbelor_EngineStandIn_acceptGDPR(JNIEnv *env, jclass cls, jboolean accept) {
    gdpr_accept = accept;
    engine_log(env, "GDPR %s", accept ? "accepted" : "declined");
}
