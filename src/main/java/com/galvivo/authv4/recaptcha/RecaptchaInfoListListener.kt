/*
 * Turns the recaptcha_info_list metadata string into the first entry whose recaptcha_type is
 * "v3_app" and resumes the waiting coroutine with it.
 */
package com.galvivo.authv4.recaptcha

import com.galvivo.Configuration
import com.galvivo.Logger
import com.galvivo.ResultAPI
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONArray
import org.json.JSONObject

internal class RecaptchaInfoListListener(
    private val cont: CancellableContinuation<JSONObject?>
) : Configuration.GetMetaDataListener {

    override fun onGetMetaData(result: ResultAPI?, data: String?) {
        Logger.d("[Recaptcha] recaptchaInfoList: $data")
        // Null data (through the !!), malformed JSON or no matching entry all yield null; the
        // ResultAPI argument is not consulted.
        val recaptchaInfo = runCatching {
            val array = JSONArray(data!!)
            var found: JSONObject? = null
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i)
                // For [{"recaptcha_type":"v2"},{"recaptcha_type":"v3_app"}], the loop returns the
                // element at index 1; elements that are not objects are skipped.
                if (item != null && item.optString("recaptcha_type") == "v3_app") {
                    found = item
                    break
                }
            }
            found
        }

        if (cont.isActive) {
            cont.resume(recaptchaInfo.getOrNull())
        }
    }
}
