/*
 * Shows the user's registered devices in a list and turns row actions into rename and delete
 * requests for the OnManagementInfoListener. The item adapter reads deviceInfoList by position, so
 * every change to that list here is followed by an adapter notification on the UI thread. Edit and
 * delete clicks from rows open a confirmation dialog. Confirming posts a Bundle describing the
 * request to the listener on the main looper. The outcome comes back through setChanged or
 * setDelete, which either show an error guide or update the list and the affected row.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prilerex.hivecore.Logger
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.model.DeviceInfo
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.devicemanagement.model.OnManagementInfoListener

/**
 * deviceInfoList is the adapter's data source. seq identifies the entry whose row gets the
 * connection icon and a disabled delete button. maxDeviceCount is only used to fill the two header
 * texts.
 */
internal class C1_DeviceManagementInfoUi(
    parentActivity: Activity,
    private val hiddenPhoneNumberText: String,
    internal val deviceInfoList: MutableList<DeviceInfo>,
    internal val seq: String?,
    private val maxDeviceCount: Int,
) : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c1_device_management_info) {
    fun show(listener: OnManagementInfoListener?) {
        // The one-argument show(OnBaseButtonListener) is overridden below as a no-op, so super is
        // needed to reach the base class's real show.
        super.show(listener)
    }

    override fun refresh() {
        super.refresh()
        if (isShowing)
        {
            launchActivity?.runOnUiThread {
                // itemAdapter is lateinit and only assigned in onCreate when the RecyclerView is
                // found, so this check stops a refresh before then from throwing.
                if (::itemAdapter.isInitialized) {
                    itemAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    fun setDeviceInfoList(newList: List<DeviceInfo>) {
        // The list is cleared and refilled in place because the adapter reads this same list
        // object.
        deviceInfoList.clear()
        deviceInfoList.addAll(newList)
        refresh()
    }
    
    fun setChanged(deviceInfo: DeviceInfo, errorCode: String? = null) {
        // A non-blank error code only shows the rename error guide; the list and rows are left as
        // they are.
        if (!errorCode.isNullOrBlank()) {
            launchActivity?.let { act ->
                val ui = C6_ChangeNameErrorGuideUi(act, errorCode)
                ui.show()
            }
            return
        }

        // The entry is found with DeviceInfo's equals. With four entries and a match at index 2,
        // only entry 2 is replaced and only row 2 is rebound.
        val pos = deviceInfoList.indexOf(deviceInfo)
        if (pos != -1)
        {
            deviceInfoList[pos] = deviceInfo
            if (isShowing)
            {
                launchActivity?.runOnUiThread {
                    itemAdapter.notifyItemChanged(pos)
                }
            }
        }
        else
        {
            // Reached when the entry is not in the list, so nothing is updated.
            Logger.w("[$tag] setChanged, is not work")
        }
    }

    fun setDelete(deviceInfo: DeviceInfo, errorCode: String? = null) {
        // A non-blank error code only shows the delete error guide, and the entry stays in the
        // list.
        if (!errorCode.isNullOrBlank())
        {
            launchActivity?.let { act ->
                val ui = C4_DeleteErrorGuideUi(act, errorCode)
                ui.show()
            }
            return
        }

        val pos = deviceInfoList.indexOf(deviceInfo)
        if (pos != -1)
        {
            // The removal happens before notifyItemRemoved so the adapter's count already matches.
            // With three entries, removing index 1 moves the old index 2 up to index 1.
            deviceInfoList.removeAt(pos)
            if (isShowing) {
                launchActivity?.runOnUiThread {
                    itemAdapter.notifyItemRemoved(pos)
                }
            }
        }
        else
        {
            Logger.w("[$tag] setDelete, is not work")
        }
    }

    override fun onActive() {
        // Posting to the main looper runs the listener after the current call returns, on the UI
        // thread.
        Handler(Looper.getMainLooper()).post {
            listener?.onActive()
        }
    }

    override fun onCancel() {
        Handler(Looper.getMainLooper()).post {
            listener?.onCancel()
        }
    }

    /**
     * Opens the rename dialog prefilled with the current name. On confirm, the listener receives
     * the original entry and the new name.
     */
    fun onEdit(deviceInfo: DeviceInfo) {
        launchActivity?.let { act ->
            val ui = C5_ChangeNameUi(act, deviceInfo.deviceName)
            ui.show(object : OnBaseButtonListener {
                override fun onActive(bundle: Bundle?) {
                    ui.close()
                    val data = Bundle().apply {
                        putSerializable("changed_device_info", deviceInfo)
                        // C5_ChangeNameUi sends the name under "deviceName", and it is passed on
                        // here as "device_name". It is null when no bundle arrives.
                        putString("device_name", bundle?.getString("deviceName"))
                    }
                    Handler(Looper.getMainLooper()).post {
                        (listener as? OnManagementInfoListener)?.onRequestChangeDeviceName(data)
                    }
                }

                override fun onCancel() {
                    ui.close()
                }
            })
        }
    }
    
    fun onDelete(deviceInfo: DeviceInfo) {
        launchActivity?.let { act ->
            if (deviceInfoList.count() <= 1)
            {
                val ui = C15_LastDeleteGuideUi(act)
                ui.show()
            }
            else
            {
                val ui = C2_DeleteGuideUi(act)
                ui.show(object : OnBaseButtonListener {
                    override fun onActive(bundle: Bundle?) {
                        ui.close()
                        val data = Bundle().apply {
                            putSerializable("deleted_device_info", deviceInfo)
                        }
                        Handler(Looper.getMainLooper()).post {
                            (listener as? OnManagementInfoListener)?.onRequestDeleteDevice(data)
                        }
                    }

                    override fun onCancel() {
                        ui.close()
                    }
                })
            }
        }
    }

    private lateinit var itemAdapter: C1_DeviceManagementInfoUi_ItemAdapter
    /**
     * Creates and attaches the item adapter before the header texts are set. The final refresh
     * then draws rows from the current list.
     */
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        val recyclerView = activity
            .findViewById<View>(R.id.hive_device_management_device_management_info_recycler_view)
                as? RecyclerView

        recyclerView?.let {
            // This layout manager reports that it cannot scroll vertically, so the list itself
            // does not scroll.
            it.layoutManager = LayoutManager(activity)
            C1_DeviceManagementInfoUi_ItemAdapter(activity, this).apply {
                itemAdapter = this
                it.adapter = this
            }
        }

        activity.findViewById<TextView>(R.id.hive_device_management_text_1).apply {
            // Both header strings are formatted with maxDeviceCount as their argument.
            text = activity.getString(R.string.hive_device_management_95, maxDeviceCount)
        }

        activity.findViewById<TextView>(R.id.hive_device_management_text_2).apply {
            text = activity.getString(R.string.hive_device_management_96, maxDeviceCount)
        }

        refresh()
    }

    override fun onBackPressed(): Boolean {
        Logger.d("[DeviceManagement] $tag - onBackPressed()")
        onClose()
        // Returning true means the back press is handled here after the screen closes.
        return true
    }

    /**
     * A no-op, so only the typed show(OnManagementInfoListener?) actually opens this screen.
     */
    @Deprecated(message = "Override function", replaceWith = ReplaceWith("show(listener: OnManagementInfoListener?)"))
    override fun show(listener: OnBaseButtonListener?) { }

    class LayoutManager(activity: Activity) : LinearLayoutManager(activity) {
        override fun canScrollVertically(): Boolean {
            return false;
        }
    }
}
