package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.galvivo.ui.R

/** Tells that a device could not be renamed, with the server's error code; any button closes it. */
internal class C6_ChangeNameErrorGuideUi(
    parentActivity: Activity, private val errorCodeText: String
) : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c6_change_name_error_guide) {
    override fun onActive() = close()

    override fun onCancel() = close()

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        activity.findViewById<TextView>(R.id.hive_device_management_error_code).text = "[${errorCodeText}]"
    }
}
