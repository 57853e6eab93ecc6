/*
 * Stand-in for the native "game" library (the game's C++ engine and renderer, which is not part of
 * this project). It exports every `native` method that the Java classes declare, so that
 * System.loadLibrary("game") and each call link; it makes no game decisions: void functions do
 * nothing, numbers return 0 and objects NULL. One exception: WrapperProtection's initialization
 * turns on every check type and gives an empty hack-app list, so the server's list decides.
 */
#include <jni.h>

#define MAIN(name) Java_com_daldavel_towerdefenseplus_normal2_freefull_google_global_android_common_MainActivity_##name

/* MainActivity */
JNIEXPORT void JNICALL MAIN(nativeInit)(JNIEnv *env, jobject self) {}

/* com.daldavel.wrapper.WrapperRenderer */
JNIEXPORT void JNICALL Java_com_daldavel_wrapper_WrapperRenderer_nativeInit(JNIEnv *env, jclass cls, jlongArray time, jintArray upTime, jintArray pixel, jfloatArray gyro, jobject activity) {}
JNIEXPORT void JNICALL Java_com_daldavel_wrapper_WrapperRenderer_nativePause(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_daldavel_wrapper_WrapperRenderer_nativeResume(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_daldavel_wrapper_WrapperRenderer_nativeResumeClet(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_daldavel_wrapper_WrapperRenderer_nativePreInit(JNIEnv *env, jclass cls, jintArray realSize, jint width, jint height) {}
JNIEXPORT void JNICALL Java_com_daldavel_wrapper_WrapperRenderer_nativeRender(JNIEnv *env, jclass cls, jint timer) {}
JNIEXPORT void JNICALL Java_com_daldavel_wrapper_WrapperRenderer_nativeEvent(JNIEnv *env, jclass cls, jint event, jint p1, jint p2, jint count) {}
JNIEXPORT void JNICALL Java_com_daldavel_wrapper_WrapperRenderer_nativeDone(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_daldavel_wrapper_WrapperRenderer_nativeReDraw(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_daldavel_wrapper_WrapperRenderer_nativeCheckQueueEvent(JNIEnv *env, jclass cls) {}

/* com.daldavel.wrapper.WrapperUserDefined */
JNIEXPORT void JNICALL Java_com_daldavel_wrapper_WrapperUserDefined_nativeSmsAgreed(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_daldavel_wrapper_WrapperUserDefined_nativeDownloadChecked(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_daldavel_wrapper_WrapperUserDefined_nativeThreadStart(JNIEnv *env, jclass cls, jlong addr) {}
JNIEXPORT void JNICALL Java_com_daldavel_wrapper_WrapperUserDefined_nativeSetTextImageBuffer(JNIEnv *env, jclass cls, jintArray buffer) {}
JNIEXPORT void JNICALL Java_com_daldavel_wrapper_WrapperUserDefined_nativeSetTextImageHeight(JNIEnv *env, jclass cls, jint height) {}
JNIEXPORT void JNICALL Java_com_daldavel_wrapper_WrapperUserDefined_nativeSetTextImageWidth(JNIEnv *env, jclass cls, jint width) {}

/* com.daldavel.wrapper.WrapperProtection */
JNIEXPORT jobjectArray JNICALL Java_com_daldavel_wrapper_WrapperProtection_nativeHackAppDataInitialize(JNIEnv *env, jobject self, jlong srcTime, jintArray type) {
	jint all = (1 << 0) | (1 << 1) | (1 << 2); /* MemoryHackCheckType_Process, _Task and _Service */
	(*env)->SetIntArrayRegion(env, type, 0, 1, &all);
	return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
}
JNIEXPORT void JNICALL Java_com_daldavel_wrapper_WrapperProtection_nativeSetHackAppData(JNIEnv *env, jobject self, jobjectArray appList, jlong period) {}

/* com.daldavel.wrapper.WrapperHttp */
JNIEXPORT void JNICALL Java_com_daldavel_wrapper_WrapperHttp_nativeConnectCB(JNIEnv *env, jclass cls, jint fd, jint result) {}

/* com.daldavel.module.activeuser.ActiveUser */
JNIEXPORT void JNICALL Java_com_daldavel_module_activeuser_ActiveUser_jniUserAgreeNotifier(JNIEnv *env, jobject self, jlong pointer, jint code) {}
JNIEXPORT void JNICALL Java_com_daldavel_module_activeuser_ActiveUser_jniActiveUserNotifier(JNIEnv *env, jobject self, jlong pointer, jint code) {}
JNIEXPORT void JNICALL Java_com_daldavel_module_activeuser_ActiveUser_jniInitialize(JNIEnv *env, jobject self, jobject manager) {}
JNIEXPORT void JNICALL Java_com_daldavel_module_activeuser_ActiveUser_jniUninitialize(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_daldavel_module_activeuser_ActiveUser_jniNoticeShowPopupNotifier(JNIEnv *env, jobject self, jlong notifier, jint state) {}
JNIEXPORT void JNICALL Java_com_daldavel_module_activeuser_ActiveUser_jniNoticePopupNotifier(JNIEnv *env, jobject self, jlong notifier, jint show, jstring info) {}
JNIEXPORT void JNICALL Java_com_daldavel_module_activeuser_ActiveUser_jniRequestUserPermissionsNotifier(JNIEnv *env, jobject self, jlong notifier, jint state, jstring packageName, jstring denied) {}
JNIEXPORT void JNICALL Java_com_daldavel_module_activeuser_ActiveUser_jniPermissionViewDataNotifier(JNIEnv *env, jobject self, jlong notifier, jstring info) {}

/* com.daldavel.module.push.Push */
JNIEXPORT void JNICALL Java_com_daldavel_module_push_Push_jniPushInitialize(JNIEnv *env, jclass cls, jobject push) {}
JNIEXPORT void JNICALL Java_com_daldavel_module_push_Push_jniPushUninitialize(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_daldavel_module_push_Push_jniPushCallback(JNIEnv *env, jclass cls, jlong ref, jint type, jint id, jint remain) {}

/* com.daldavel.module.C2SModule */
JNIEXPORT void JNICALL Java_com_daldavel_module_C2SModule_jniC2SModuleResult(JNIEnv *env, jclass cls, jint api, jstring arg, jobject error) {}
JNIEXPORT void JNICALL Java_com_daldavel_module_C2SModule_jniC2SModuleCompletion(JNIEnv *env, jclass cls, jlong handler, jint api, jstring arg, jobject error) {}

/* com.daldavel.module.hivepromotion.PromotionJNI */
JNIEXPORT void JNICALL Java_com_daldavel_module_hivepromotion_PromotionJNI_jniInitialize(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_daldavel_module_hivepromotion_PromotionJNI_jniPromotionViewNotifier(JNIEnv *env, jobject self, jlong notifier, jint errorCode, jint event) {}
JNIEXPORT void JNICALL Java_com_daldavel_module_hivepromotion_PromotionJNI_jniPromotionInfoNotifier(JNIEnv *env, jobject self, jlong notifier, jint errorCode, jstring info) {}

/* com.daldavel.module.offerwall.Offerwall */
JNIEXPORT void JNICALL Java_com_daldavel_module_offerwall_Offerwall_jniInitialize(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_daldavel_module_offerwall_Offerwall_jniOfferwallNotifier(JNIEnv *env, jobject self, jlong notifier, jint result) {}

/* com.daldavel.module.mercury.Mercury */
JNIEXPORT void JNICALL Java_com_daldavel_module_mercury_Mercury_jniInitialize(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_daldavel_module_mercury_Mercury_jniMercuryNotifier(JNIEnv *env, jobject self, jlong notifier, jint callbackCode) {}

/* com.daldavel.peppermint.HubBridge */
JNIEXPORT void JNICALL Java_com_daldavel_peppermint_HubBridge_jniHubInitialize(JNIEnv *env, jclass cls, jobject activity) {}

/* com.daldavel.wrapper.WrapperJinterface, kernel.CEventHandler, ui.CTextInput */
JNIEXPORT void JNICALL Java_com_daldavel_wrapper_WrapperJinterface_resultPostNotice(JNIEnv *env, jclass cls, jint result) {}
JNIEXPORT void JNICALL Java_com_daldavel_wrapper_kernel_CEventHandler_nativeTouchEvent(JNIEnv *env, jclass cls, jint eventID, jint x, jint y, jint pointerId, jint pointerCount) {}
JNIEXPORT void JNICALL Java_com_daldavel_wrapper_ui_CTextInput_nativeTextInputResult(JNIEnv *env, jclass cls, jint handle, jint event) {}

/* com.daldavel.module.inappv4.InAppV4 */
JNIEXPORT void JNICALL Java_com_daldavel_module_inappv4_InAppV4_jniInitialize(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_daldavel_module_inappv4_InAppV4_jniInAppV4Notifier(JNIEnv *env, jobject self, jlong callback, jstring result) {}

/* com.daldavel.module.inapp.DefaultBilling */
JNIEXPORT void JNICALL Java_com_daldavel_module_inapp_DefaultBilling_nativeResultPostInApp(JNIEnv *env, jclass cls, jlong callBackRef, jint type, jstring pid, jint quantity, jstring uid, jstring additionalInfo, jobject data) {}
