package com.galvivo.ui.devicemanagement.model

import android.os.Bundle

/**
 * The device list's listener. A rename brings "changed_device_info" (the DeviceInfo) and
 * "device_name" (the new name); a delete brings "deleted_device_info".
 */
interface OnManagementInfoListener : OnBaseButtonListener {
    /**
     * The bundle must hold "changed_device_info" as a serialized DeviceInfo, since the flow casts
     * it without a check.
     */
    fun onRequestChangeDeviceName(bundle: Bundle)
    fun onRequestDeleteDevice(bundle: Bundle)
}
