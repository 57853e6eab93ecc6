/*
 * Shows a phone-number change screen that displays the given hidden phone number text and, on
 * activation, posts that same constructor string to the listener under the key blindPhoneNumber.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.galvivo.ui.R

class C10_ChangeMobilePhoneNo1Ui(
    parentActivity: Activity, private val hiddenPhoneNumberText: String
) : A0_BaseDeviceManagementUi(
    parentActivity, R.layout.hive_device_management_c10_change_mobile_phone_no_1
) {
    private var phoneNumber: TextView? = null

    /**
     * Nothing is read from the view, so the bundle always carries the value given to the
     * constructor.
     */
    override fun onActive() {
        val bundle = Bundle()
        bundle.putString("blindPhoneNumber", hiddenPhoneNumberText)
        Handler(Looper.getMainLooper()).post {
            listener?.onActive(bundle)
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        phoneNumber = activity.findViewById<TextView>(
            R.id.hive_device_management_phone_number
        ).apply {
            text = hiddenPhoneNumberText
        }
        refresh()
    }
}
