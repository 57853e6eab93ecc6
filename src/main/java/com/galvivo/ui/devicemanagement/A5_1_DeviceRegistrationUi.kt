/*
 * Shows a device-registration screen whose text field is prefilled with the given default device
 * name. Editing the field toggles the inherited isActive flag and refreshes, and onActive posts
 * the current text to the listener under the key deviceName.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.galvivo.ui.R

class A5_1_DeviceRegistrationUi(
    parentActivity: Activity, private val defaultDeviceName: String
) : A0_BaseDeviceManagementUi(
    parentActivity, R.layout.hive_device_management_a5_1_device_registration
) {
    private var inputButton: EditText? = null

    override fun onActive() {
        val deviceName = inputButton?.text.toString()
        val bundle = Bundle()
        bundle.putString("deviceName", deviceName)
        // The listener is called from a posted message on the main looper, not inline in onActive.
        Handler(Looper.getMainLooper()).post {
            listener?.onActive(bundle)
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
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
            // Set after the watcher is attached so the prefilled name already goes through it; a
            // non-blank default makes the screen active without any typing.
            setText(defaultDeviceName)
        }
        refresh()
    }
}
