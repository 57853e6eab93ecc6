package com.galvivo.ui.devicemanagement

import android.app.Activity
import com.galvivo.ui.R

/** Tells that the only registered device can't be deleted; any button closes it. */
internal class C15_LastDeleteGuideUi(
    parentActivity: Activity
) : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c15_last_delete_guide) {
    /**
     * Both buttons only close the guide; no device is deleted from here.
     */
    override fun onActive() = close()

    override fun onCancel() = close()
}
