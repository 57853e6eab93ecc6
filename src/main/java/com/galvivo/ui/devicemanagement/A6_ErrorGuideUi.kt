/*
 * Shows an error-guide screen with the given error code and a customer-support link. The code is
 * shown in square brackets, so 42 appears as [42], and tapping the link posts
 * onContactCustomerSupport to an OnErrorGuideListener.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.devicemanagement.model.OnErrorGuideListener
import com.galvivo.ui.effect.setVisibleEffect

class A6_ErrorGuideUi(
    parentActivity: Activity, private val errorCodeText: String,
) : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_a6_error_guide) {
    private var errorCode: TextView? = null
    private var customerSupport: TextView? = null

    /**
     * The base-listener overload does nothing; only an OnErrorGuideListener passed to the overload
     * below shows the screen.
     */
    @Deprecated("Override function", ReplaceWith("show(listener: OnErrorGuideListener?)"))
    override fun show(listener: OnBaseButtonListener?) {}
    fun show(listener: OnErrorGuideListener?) {
        super.show(listener)

    }

    /**
     * Dispatched on the main looper; a listener that is not an OnErrorGuideListener is ignored.
     */
    fun onContactCustomerSupport() {
        Handler(Looper.getMainLooper()).post {
            (listener as? OnErrorGuideListener)?.onContactCustomerSupport()
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        errorCode = activity.findViewById<TextView>(
            R.id.hive_device_management_error_code
        ).apply {
            text = "[${errorCodeText}]"
        }
        customerSupport = activity.findViewById<TextView>(
            R.id.hive_device_management_contact_customer_support
        ).apply {
            // The pressed-state values 1f and 0.8f are passed to setVisibleEffect along with the
            // tap handler.
            setVisibleEffect(1f, 0.8f) { onContactCustomerSupport() }
        }
        refresh()
    }
}
