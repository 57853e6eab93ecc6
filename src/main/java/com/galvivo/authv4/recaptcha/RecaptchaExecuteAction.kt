/*
 * Runs one SIGNIN reCAPTCHA action with an already open handle and reports the outcome once
 * through the listener as a result code.
 */
package com.galvivo.authv4.recaptcha

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.recaptcha.RecaptchaAction
import com.google.android.gms.recaptcha.RecaptchaActionType
import com.google.android.gms.recaptcha.RecaptchaHandle
import com.google.android.gms.recaptcha.RecaptchaResultData
import com.google.android.gms.tasks.Task
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl

internal class RecaptchaExecuteAction(
    private val handle: RecaptchaHandle,
    private val listener: OnRecaptchaListener
) {
    /**
     * The returned Task lets a caller attach more listeners; Recaptcha.recaptchaExecute ignores
     * it.
     */
    fun run(): Task<RecaptchaResultData> {
        return com.google.android.gms.recaptcha.Recaptcha.getClient(HiveActivity.getRecentActivity())
            .execute(
                handle,
                RecaptchaAction(RecaptchaActionType("SIGNIN"))
            )
            .addOnSuccessListener {
                val tokenResult = it.tokenResult
                // A successful task with an empty token is still reported as failure, with code
                // -1.
                if (tokenResult.isNotEmpty()) {
                    LoggerImpl.d("[Recaptcha] execute success.")
                    listener.invoke(0, tokenResult)
                } else {
                    LoggerImpl.w("[Recaptcha] execute token is empty.")
                    listener.invoke(-1, null)
                }
            }.addOnFailureListener {
                // An ApiException passes its own status code through unchanged, and any other
                // exception becomes -2. Codes 0, -1 and -2 come from here, while -3 comes only
                // from Recaptcha.
                val statusCode = if (it is ApiException) it.statusCode else -2
                LoggerImpl.w("[Recaptcha] execute failed: $statusCode")
                listener.invoke(statusCode, null)
            }
    }
}
