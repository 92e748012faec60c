/* Stand-in for the maker's native VNC Automotive Network Advertiser SDK: the JNI
 * glue only. It implements the native methods of AdvertiserSdk and
 * NativeAdvertiser over the stand-in advertiser (vncnetworkadvertisersdk.c) and
 * delivers its events through ListenerBridge from any thread. */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include "vncnetworkadvertisersdk.h"

#define STR "Ljava/lang/String;"

static JavaVM *vm;
static pthread_key_t attached;
static jfieldID handle_field;
static jmethodID on_log, on_error, on_thread_started, on_listening, on_unregistered, on_request;

/* What NativeAdvertiser's handle points to. */
struct glue {
	vna_advertiser *adv;
	jobject bridge;
};

static void detach(void *unused)
{
	(*vm)->DetachCurrentThread(vm);
}

/* The thread's JNIEnv; a native thread stays attached until it ends. */
static JNIEnv *begin(void)
{
	JNIEnv *env;

	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) == JNI_EDETACHED) {
		(*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL);
		pthread_setspecific(attached, vm);
	}
	(*env)->PushLocalFrame(env, 4);
	return env;
}

static void end(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionDescribe(env);
	(*env)->PopLocalFrame(env, NULL);
}

static void log_event(void *ctx, const char *category, int level, const char *text)
{
	JNIEnv *env = begin();
	jstring c = (*env)->NewStringUTF(env, category), t = (*env)->NewStringUTF(env, text);

	(*env)->CallVoidMethod(env, ((struct glue *)ctx)->bridge, on_log, c, level, t);
	end(env);
}

static void error_event(void *ctx, int code)
{
	JNIEnv *env = begin();

	(*env)->CallVoidMethod(env, ((struct glue *)ctx)->bridge, on_error, code);
	end(env);
}

static void thread_started_event(void *ctx)
{
	JNIEnv *env = begin();

	(*env)->CallVoidMethod(env, ((struct glue *)ctx)->bridge, on_thread_started);
	end(env);
}

static void listening_event(void *ctx, const char *address, int port)
{
	JNIEnv *env = begin();

	(*env)->CallVoidMethod(env, ((struct glue *)ctx)->bridge, on_listening, (*env)->NewStringUTF(env, address), port);
	end(env);
}

static void unregistered_event(void *ctx, const char *address)
{
	JNIEnv *env = begin();

	(*env)->CallVoidMethod(env, ((struct glue *)ctx)->bridge, on_unregistered, (*env)->NewStringUTF(env, address));
	end(env);
}

static void request_event(void *ctx, const char *client)
{
	JNIEnv *env = begin();

	(*env)->CallVoidMethod(env, ((struct glue *)ctx)->bridge, on_request, (*env)->NewStringUTF(env, client));
	end(env);
}

static struct glue *glue(JNIEnv *env, jobject self)
{
	return (struct glue *)(intptr_t)(*env)->GetLongField(env, self, handle_field);
}

static vna_advertiser *adv(JNIEnv *env, jobject self)
{
	return glue(env, self)->adv;
}

/* Java strings as UTF-8, NULL for null. */
static void get_strings(JNIEnv *env, const jstring *js, const char **s, int n)
{
	int i;

	for (i = 0; i < n; i++)
		s[i] = js[i] ? (*env)->GetStringUTFChars(env, js[i], NULL) : NULL;
}

static void release_strings(JNIEnv *env, const jstring *js, const char **s, int n)
{
	int i;

	for (i = 0; i < n; i++)
		if (s[i])
			(*env)->ReleaseStringUTFChars(env, js[i], s[i]);
}

//------------------------------------------------------------------------------------------------------
// AdvertiserSdk
//------------------------------------------------------------------------------------------------------

static jint sdk_init(JNIEnv *env, jclass cls) { return vna_init(); }
static jint version_major(JNIEnv *env, jclass cls) { return VNA_VERSION_MAJOR; }
static jint version_minor(JNIEnv *env, jclass cls) { return VNA_VERSION_MINOR; }
static jint version_patch(JNIEnv *env, jclass cls) { return VNA_VERSION_PATCH; }
static jint version_build(JNIEnv *env, jclass cls) { return VNA_VERSION_BUILD; }

static jstring error_name(JNIEnv *env, jclass cls, jint code)
{
	const char *name = vna_error_name(code);

	return name ? (*env)->NewStringUTF(env, name) : NULL;
}

//------------------------------------------------------------------------------------------------------
// NativeAdvertiser
//------------------------------------------------------------------------------------------------------

static jlong create(JNIEnv *env, jobject self, jobject bridge)
{
	struct glue *g = calloc(1, sizeof *g);
	vna_callbacks cb = { g, log_event, error_event, thread_started_event, listening_event,
		unregistered_event, request_event };

	g->adv = vna_create(&cb);
	if (!g->adv) {
		free(g);
		return 0;
	}
	g->bridge = (*env)->NewGlobalRef(env, bridge);
	return (jlong)(intptr_t)g;
}

static void destroy(JNIEnv *env, jobject self)
{
	struct glue *g = glue(env, self);

	vna_destroy(g->adv);
	(*env)->DeleteGlobalRef(env, g->bridge);
	free(g);
}

static jint add_license(JNIEnv *env, jobject self, jstring license, jbyteArray identity)
{
	const char *s;
	jint err;

	get_strings(env, &license, &s, 1);
	err = vna_add_license(adv(env, self), s);
	release_strings(env, &license, &s, 1);
	return err;
}

static jint get_property(JNIEnv *env, jobject self, jint property)
{
	return vna_is_running(adv(env, self));
}

static jint set_parameter(JNIEnv *env, jobject self, jstring name, jstring value)
{
	jstring js[2] = { name, value };
	const char *s[2];
	jint err;

	get_strings(env, js, s, 2);
	err = vna_set_parameter(adv(env, self), s[0], s[1]);
	release_strings(env, js, s, 2);
	return err;
}

static jstring get_parameter(JNIEnv *env, jobject self, jstring name)
{
	const char *s, *value;
	jstring result;

	get_strings(env, &name, &s, 1);
	value = vna_get_parameter(adv(env, self), s);
	result = value ? (*env)->NewStringUTF(env, value) : NULL;
	release_strings(env, &name, &s, 1);
	return result;
}

static jint register_interface(JNIEnv *env, jobject self, jstring name, jint port)
{
	const char *s;
	jint err;

	get_strings(env, &name, &s, 1);
	err = vna_register_interface(adv(env, self), s, port);
	release_strings(env, &name, &s, 1);
	return err;
}

static void unregister_interface(JNIEnv *env, jobject self, jstring name)
{
	const char *s;

	get_strings(env, &name, &s, 1);
	vna_unregister_interface(adv(env, self), s);
	release_strings(env, &name, &s, 1);
}

static jlong icon_create(JNIEnv *env, jobject self, jstring mime, jint width, jint height, jint depth,
		jbyteArray data)
{
	const char *s;
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	vna_icon *icon;

	get_strings(env, &mime, &s, 1);
	icon = vna_icon_create(adv(env, self), s, width, height, depth, bytes, (*env)->GetArrayLength(env, data));
	release_strings(env, &mime, &s, 1);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return (jlong)(intptr_t)icon;
}

static jint icon_release(JNIEnv *env, jobject self, jlong icon)
{
	return vna_icon_release(adv(env, self), (vna_icon *)(intptr_t)icon);
}

static jint set_device_details(JNIEnv *env, jobject self, jstring friendly_name, jstring manufacturer,
		jstring model_name, jstring model_description, jstring model_number, jstring udn, jstring product_code)
{
	jstring js[7] = { friendly_name, manufacturer, model_name, model_description, model_number, udn, product_code };
	const char *s[7];
	jint err;

	get_strings(env, js, s, 7);
	err = vna_set_device_details(adv(env, self), s);
	release_strings(env, js, s, 7);
	return err;
}

static jint set_device_identity(JNIEnv *env, jobject self, jstring device_id, jstring imei, jstring wifi_mac,
		jstring platform, jstring platform_release)
{
	jstring js[5] = { device_id, imei, wifi_mac, platform, platform_release };
	const char *s[5];
	jint err;

	get_strings(env, js, s, 5);
	err = vna_set_device_identity(adv(env, self), s);
	release_strings(env, js, s, 5);
	return err;
}

static jint set_global_server_details(JNIEnv *env, jobject self, jstring name, jstring version,
		jstring manufacturer, jlongArray icons)
{
	jstring js[3] = { name, version, manufacturer };
	const char *s[3];
	int i, count = icons ? (*env)->GetArrayLength(env, icons) : 0;
	jlong handles[count + 1];
	vna_icon *list[count + 1];
	jint err;

	if (count)
		(*env)->GetLongArrayRegion(env, icons, 0, count, handles);
	for (i = 0; i < count; i++)
		list[i] = (vna_icon *)(intptr_t)handles[i];
	get_strings(env, js, s, 3);
	err = vna_set_global_server_details(adv(env, self), s, list, count);
	release_strings(env, js, s, 3);
	return err;
}

static jint start(JNIEnv *env, jobject self)
{
	return vna_start(adv(env, self));
}

static void stop(JNIEnv *env, jobject self)
{
	vna_stop(adv(env, self));
}

static jint command_result(JNIEnv *env, jobject self, jstring error, jstring result)
{
	jstring js[2] = { error, result };
	const char *s[2];
	jint err;

	get_strings(env, js, s, 2);
	err = vna_command_result(adv(env, self), s[0], s[1]);
	release_strings(env, js, s, 2);
	return err;
}

static const JNINativeMethod sdk_methods[] = {
	{ "f", "()I", (void *)sdk_init },
	{ "h", "()I", (void *)version_major },
	{ "i", "()I", (void *)version_minor },
	{ "j", "()I", (void *)version_patch },
	{ "k", "()I", (void *)version_build },
	{ "b", "(I)" STR, (void *)error_name },
};

static const JNINativeMethod advertiser_methods[] = {
	{ "a", "(Lcom/lantarex/advertiser/ListenerBridge;)J", (void *)create },
	{ "e", "()V", (void *)destroy },
	{ "a", "(" STR "[B)I", (void *)add_license },
	{ "b", "(I)I", (void *)get_property },
	{ "a", "(" STR STR ")I", (void *)set_parameter },
	{ "a", "(" STR ")" STR, (void *)get_parameter },
	{ "a", "(" STR "I)I", (void *)register_interface },
	{ "b", "(" STR ")V", (void *)unregister_interface },
	{ "a", "(" STR "III[B)J", (void *)icon_create },
	{ "a", "(J)I", (void *)icon_release },
	{ "a", "(" STR STR STR STR STR STR STR ")I", (void *)set_device_details },
	{ "a", "(" STR STR STR STR STR ")I", (void *)set_device_identity },
	{ "a", "(" STR STR STR "[J)I", (void *)set_global_server_details },
	{ "f", "()I", (void *)start },
	{ "g", "()V", (void *)stop },
	{ "b", "(" STR STR ")I", (void *)command_result },
};

JNIEXPORT jint JNI_OnLoad(JavaVM *jvm, void *reserved)
{
	JNIEnv *env;
	jclass sdk, advertiser, bridge;

	vm = jvm;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK || pthread_key_create(&attached, detach))
		return JNI_ERR;
	sdk = (*env)->FindClass(env, "com/lantarex/advertiser/AdvertiserSdk");
	advertiser = (*env)->FindClass(env, "com/lantarex/advertiser/NativeAdvertiser");
	bridge = (*env)->FindClass(env, "com/lantarex/advertiser/ListenerBridge");
	if (!sdk || !advertiser || !bridge
			|| (*env)->RegisterNatives(env, sdk, sdk_methods, sizeof sdk_methods / sizeof *sdk_methods)
			|| (*env)->RegisterNatives(env, advertiser, advertiser_methods,
				sizeof advertiser_methods / sizeof *advertiser_methods))
		return JNI_ERR;
	handle_field = (*env)->GetFieldID(env, advertiser, "handle", "J");
	on_log = (*env)->GetMethodID(env, bridge, "onLog", "(" STR "I" STR ")V");
	on_error = (*env)->GetMethodID(env, bridge, "onError", "(I)V");
	on_thread_started = (*env)->GetMethodID(env, bridge, "onThreadStarted", "()V");
	on_listening = (*env)->GetMethodID(env, bridge, "onListening", "(" STR "I)V");
	on_unregistered = (*env)->GetMethodID(env, bridge, "onInterfaceUnregistered", "(" STR ")V");
	on_request = (*env)->GetMethodID(env, bridge, "onGlobalServerCommandStringRequest", "(" STR ")V");
	return JNI_VERSION_1_6;
}
