/*
 * Shows the auth-code entry screen for identity verification: the phone number passed in, a
 * three-minute countdown, a code field, a resend button and an error line. One CountDownTimer,
 * built in onCreate, drives the countdown text and toggles resend, and on expiry it reports an
 * error through setError. Typing into the code field flips the inherited isActive flag and calls
 * refresh, onActive hands the typed code to the listener, and onResend forwards to an
 * OnVerifyIdentityListener. The isError and message fields are written by setError, onActive and
 * setTimerReset and read only by refresh, which applies them on the UI thread.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.prilerex.hivecore.Logger
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.devicemanagement.model.OnVerifyIdentityListener
import com.galvivo.ui.effect.setVisibleEffect

class A4_VerifyIdentityAuthCodeUi(
    parentActivity: Activity, private val phoneNumberText: String
) : A0_BaseDeviceManagementUi(
    parentActivity, R.layout.hive_device_management_a4_verify_identity_auth_code
) {
    private var phoneNumber: TextView? = null
    private var timeLimit: TextView? = null
    /**
     * Last formatted countdown text, kept so onCreate can put it on a freshly inflated view; it
     * starts empty.
     */
    private var timeTick: String = ""
    private var inputButton: EditText? = null
    private var resend: TextView? = null
    /**
     * Text for the error line; when null, refresh falls back to the hive_device_management_120
     * string.
     */
    private var message: String? = null
    private var errorMessage: TextView? = null
    private var isError: Boolean = false
    private var countDownTimer: CountDownTimer? = null

    /**
     * The base-listener overload does nothing, so the screen is only shown through the
     * OnVerifyIdentityListener overload below.
     */
    @Deprecated("Override function", ReplaceWith("show(listener: OnVerifyIdentityListener?)"))
    override fun show(listener: OnBaseButtonListener?) {}
    fun show(listener: OnVerifyIdentityListener?) {
        super.show(listener)
    }

    /**
     * Repaints the error line from isError and message; when the screen is not showing it only
     * logs, and the stored state is applied on a later refresh.
     */
    override fun refresh() {
        super.refresh()
        if (isShowing) {
            launchActivity?.runOnUiThread {
                errorMessage?.let {
                    it.text = message ?: launchActivity?.getString(
                        R.string.hive_device_management_120
                    )
                }
                if (isError) {
                    errorMessage?.setVisibility(View.VISIBLE)
                } else {
                    errorMessage?.setVisibility(View.GONE)
                }
            }
        } else {
            Logger.d("[${tag}] refresh, is not showing")
        }
    }

    /**
     * Restarts the countdown from the full three minutes, clears the code field and hides the
     * error; resend is not touched here, but the first tick at about 179 s remaining makes it
     * inactive again because that is not below 150.
     */
    fun setTimerReset() {
        Logger.d("[${tag}] setTimerReset")
        launchActivity?.runOnUiThread {
            countDownTimer?.cancel()
            countDownTimer?.start()
            inputButton?.setText("")
            isError = false
            refresh()
        }
    }

    fun setError(isError: Boolean, message: String? = null) {
        Logger.w("[${tag}] setError(${isError}, ${message})")
        // Reads the previous error state before overwriting it: if an error was already set,
        // resend is enabled before the new state is stored.
        if (this.isError) resendActive(true)

        this.isError = isError
        this.message = message
        refresh()
    }

    override fun finish() {
        countDownTimer?.cancel()
        super.finish()
    }

    /**
     * Passes the typed code under the key code; the listener call is posted to the main looper, so
     * it runs after the error line has been cleared here.
     */
    override fun onActive() {
        val code = inputButton?.text.toString()
        val bundle = Bundle()
        bundle.putString("code", code)
        isError = false
        refresh()
        Handler(Looper.getMainLooper()).post {
            listener?.onActive(bundle)
        }
    }

    /**
     * Posted to the main looper; nothing happens when the listener is not an
     * OnVerifyIdentityListener.
     */
    fun onResend() {
        Handler(Looper.getMainLooper()).post {
            (listener as? OnVerifyIdentityListener)?.onResend()
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        phoneNumber = activity.findViewById<TextView>(
            R.id.hive_device_management_phone_number
        ).apply {
            this.text = phoneNumberText
        }
        timeLimit = activity.findViewById<TextView>(
            R.id.hive_device_management_time_limit
        ).apply {
            this.text = timeTick
        }
        inputButton = activity.findViewById<EditText>(
            R.id.hive_device_management_button_input
        ).apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?, start: Int, count: Int, after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?, start: Int, before: Int, count: Int
                ) {
                }

                override fun afterTextChanged(s: Editable?) {
                    val active = !s.isNullOrBlank()
                    if (isActive != active) {
                        isActive = active
                        refresh()
                    }
                }
            })
        }
        resend = activity.findViewById<TextView>(
            R.id.hive_device_management_btn_resend
        ).apply {
            setVisibleEffect(1f, 0.8f) { onResend() }
        }
        errorMessage = activity.findViewById<TextView>(R.id.hive_device_management_error_message)
            .apply {
                this.visibility = View.GONE
            }

        // The timer is built only once per instance, so a repeated onCreate keeps the running
        // countdown instead of starting a second one.
        if (null == countDownTimer) {
            // 180000 ms in total, with one tick every 1000 ms.
            countDownTimer = object : CountDownTimer((3 * 60 * 1000).toLong(), 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Example: 125000 ms left gives 125 s, minute 2 and second 5, shown as 2:05;
                    // seconds below 10 get a leading zero.
                    val minute = (millisUntilFinished / 1000) / 60
                    val second = (millisUntilFinished / 1000) % 60
                    timeTick = "${minute}:" + if (second > 9) second else "0${second}"
                    Logger.d("[${tag}] countDownTimer onTick() - $timeTick")
                    launchActivity?.runOnUiThread {
                        timeLimit?.text = timeTick
                    }
                    // Resend becomes available once fewer than 150 seconds remain
                    resendActive((millisUntilFinished / 1000) < 150)
                }

                // On expiry the time label shows the hive_device_management_122 string, resend is
                // enabled and the hive_device_management_147 text is raised as an error.
                override fun onFinish() {
                    Logger.d("[${tag}] countDownTimer onFinish()")
                    launchActivity?.let { activity ->
                        activity.runOnUiThread {
                            timeTick = activity.getText(
                                R.string.hive_device_management_122
                            ).toString()
                            timeLimit?.text = timeTick
                            resendActive(true)
                            setError(true, activity.getText(
                                R.string.hive_device_management_147
                            ).toString())
                        }
                    }
                }
            }.also { it.start() }
        }
        refresh()
    }

    /**
     * Enables or disables resend and sets its text colour from the theme attribute for that state,
     * resolving the attribute to a colour resource id.
     */
    private fun resendActive(active: Boolean) {
        launchActivity?.let { activity ->
            activity.runOnUiThread {
                resend?.isEnabled = active
                val value = TypedValue().also {
                    activity.theme.resolveAttribute(
                        if (active) R.attr.hiveDeviceManagementActiveResendFontColor else R.attr.hiveDeviceManagementInActiveResendFontColor,
                        it, true
                    )
                }
                resend?.setTextColor(ContextCompat.getColor(activity, value.resourceId))
            }
        }
    }
}
