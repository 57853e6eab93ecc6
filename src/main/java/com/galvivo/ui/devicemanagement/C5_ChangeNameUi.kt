/*
 * Rename dialog that starts with the current device name in an input field. It reports the new
 * name through its listener as "deviceName" in a Bundle. The active state follows the input: it is
 * true only while the field is not blank, and refresh is called only when that state flips. On
 * confirm, an unchanged name is reported as a cancel instead of a change.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import com.prilerex.hivecore.Logger
import com.galvivo.ui.R

internal class C5_ChangeNameUi(
    parentActivity: Activity,
    private val presentName: String
) : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c5_change_name) {

    /**
     * This is assigned in onCreate and read by onActive.
     */
    private var inputButton: EditText? = null

    override fun onActive() {
        val input = inputButton?.text.toString()
        // Confirming with the name unchanged calls onCancel directly, so the caller only closes
        // the dialog and sends no request.
        if (input == presentName)
        {
            Logger.w("[$tag] onActive, input name == present name")
            listener?.onCancel()
        }
        else
        {
            val data = Bundle().apply {
                // C1_DeviceManagementInfoUi.onEdit reads this key.
                putString("deviceName", input)
            }
            Handler(Looper.getMainLooper()).post {
                listener?.onActive(data)
            }
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        activity.findViewById<EditText>(R.id.hive_device_management_button_input).apply {
            setText(presentName)
            addTextChangedListener(object :TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) { }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) { }

                override fun afterTextChanged(s: Editable?) {
                    // For example, clearing the field sets isActive to false and refreshes once.
                    // Typing the first character sets it back to true.
                    with(!s.isNullOrBlank()) {
                        if (isActive != this)
                        {
                            isActive = this
                            this@C5_ChangeNameUi.refresh()
                        }
                    }
                }
            })
            inputButton = this
        }
        // This refresh applies the active state before any typing.
        refresh()
    }
}
