/*
 * Keeps one cached reCAPTCHA handle and uses it to get sign-in tokens for callers. execute() moves
 * onto an IO coroutine, and getHandle() returns the cached handle or calls init(). init() reads
 * the enable flag and site key from the recaptcha_info_list metadata and, when both allow it,
 * opens a session on the main thread. recaptchaInitSession() stores the handle on success and
 * close() clears it, so the next execute() opens a fresh session.
 */
package com.galvivo.authv4.recaptcha

import android.app.Activity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.recaptcha.RecaptchaHandle
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Logger
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Receives a result code and a token, which is non-null only when the code is 0; see
 * RecaptchaExecuteAction for the codes.
 */
internal typealias OnRecaptchaListener = (Int, String?) -> Unit

// google recaptcha
internal object Recaptcha {
    private var handle: RecaptchaHandle? = null

    /**
     * Runs on first use of the object; after that, every reported onDestroy closes the session,
     * whichever activity it comes from.
     */
    init {
        HiveActivity.registerHiveActivityLifecycleListeners(object : OnActivityLifecycle() {
            override fun onDestroy(activity: Activity) {
                close()
            }
        })
    }

    suspend fun getHandle(): RecaptchaHandle? {
        val currentHandle = handle
        return currentHandle ?: init()
    }

    /**
     * Each call reads recaptcha_info_list twice, once for the flag and once for the site key. A
     * false flag or blank key resumes with null without opening a session; otherwise the result
     * arrives later from the task listeners in recaptchaInitSession().
     */
    suspend fun init(): RecaptchaHandle? {
        val isRecaptcha = isRecaptchaEnable()
        val siteKey = getRecaptchaSiteKey()
        return suspendCancellableCoroutine { continuation ->
            if (isRecaptcha && siteKey.isNotBlank()) {
                CoroutineScope(Dispatchers.Main).launch {
                    recaptchaInitSession(siteKey, continuation)
                }
            } else {
                // The isActive guard skips resuming when the waiting coroutine has already been
                // cancelled.
                if (continuation.isActive) {
                    continuation.resume(null) { }
                }
            }
        }
    }

    // Opens a recaptcha session for the site key and keeps its handle.
    private fun recaptchaInitSession(siteKey: String, continuation: CancellableContinuation<RecaptchaHandle?>) {
        com.google.android.gms.recaptcha.Recaptcha.getClient(HiveActivity.getRecentActivity())
            .init(siteKey)
            .addOnSuccessListener { recaptchaHandle ->
                handle = recaptchaHandle
                if (continuation.isActive) {
                    continuation.resume(recaptchaHandle) { }
                }
            }.addOnFailureListener {
                if (continuation.isActive) {
                    continuation.resume(null) { }
                }
            }
    }

    /**
     * When no handle can be obtained (reCAPTCHA off, no site key, init failed) the listener gets -3
     * and no token.
     */
    fun execute(listener: OnRecaptchaListener) {
        // Returns at once. The listener is called later: from this IO coroutine on the -3 path,
        // and from the execute task's callbacks otherwise.
        CoroutineScope(Dispatchers.IO).launch {
            recaptchaExecute(listener)
        }
    }

    private suspend fun recaptchaExecute(listener: OnRecaptchaListener) {
        getHandle()?.let { currentHandle ->
            withContext(Dispatchers.Main) {
                RecaptchaExecuteAction(currentHandle, listener).run()
            }
        } ?: listener.invoke(-3, null)
    }

    /**
     * The cached handle is cleared here, so getHandle() runs init() again after close.
     */
    fun close() {
        // The field is cleared before the asynchronous close starts, so a getHandle() call made in
        // the meantime starts a new session instead of reusing the one being closed; a failed
        // close is only logged.
        handle?.let { currentHandle ->
            handle = null
            com.google.android.gms.recaptcha.Recaptcha.getClient(HiveActivity.getRecentActivity())
                .close(currentHandle)
                .addOnSuccessListener {
                    // do nothing
                }.addOnFailureListener {
                    if (it is ApiException) {
                        LoggerImpl.d("[Recaptcha] close failed: ${it.statusCode}")
                    } else {
                        LoggerImpl.w("[Recaptcha] close failed.")
                    }
                }
        }
    }

    private suspend fun isRecaptchaEnable(): Boolean {
        // A missing object or key gives false; only the exact strings "1", "TRUE" and "true"
        // enable it, so "True" or "yes" do not.
        val isRecaptcha: Boolean = recaptchaInfoList()
            ?.optString("is_recaptcha")?.let { value ->
                when (value) {
                    "1", "TRUE", "true" -> true
                    else -> false
                }
            } ?: false
        Logger.d("[Recaptcha] isRecaptchaEnable: $isRecaptcha")
        return isRecaptcha
    }

    private suspend fun getRecaptchaSiteKey(): String {
        val recaptchaSiteKey: String = recaptchaInfoList()
            ?.optString("site_key") ?: ""
        Logger.d("[Recaptcha] recaptchaSiteKey: $recaptchaSiteKey")
        return recaptchaSiteKey
    }

    private suspend fun recaptchaInfoList(): JSONObject? {
        return suspendCancellableCoroutine { continuation ->
            Configuration.getMetaData(
                "recaptcha_info_list",
                false,
                RecaptchaInfoListListener(continuation)
            )
        }
    }
}
