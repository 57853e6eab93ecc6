package com.galvivo.ui.devicemanagement

import android.app.Activity
import com.galvivo.ui.R

/** Asks before a device is deleted: the active button deletes, cancel keeps it. */
internal class C2_DeleteGuideUi(
    parentActivity: Activity
) : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c2_delete_guide)
