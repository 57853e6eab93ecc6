/*
 * Binds each entry of the owning screen's deviceInfoList to a row showing its name, its added date
 * and a connection marker. Row edit and delete clicks call back into the owning screen's onEdit
 * and onDelete. The adapter holds no copy of the data: item count and each bind read the screen's
 * list directly. The entry whose seq equals the screen's seq gets a visible connection icon and a
 * disabled delete button with an inactive icon.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.model.DeviceInfo
import com.galvivo.ui.effect.setTouchEffect

internal class C1_DeviceManagementInfoUi_ItemAdapter(
    private val activity: Activity,
    private val mgtInfo: C1_DeviceManagementInfoUi
) : RecyclerView.Adapter<C1_DeviceManagementInfoUi_ItemAdapter.DeviceManagementInfoItemViewHolder>() {

    /**
     * Holds the row views. It also holds the entry last bound to the row, which the click handlers
     * read.
     */
    inner class DeviceManagementInfoItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val connectionIcon: AppCompatImageView
        val title: TextView
        val addDate: TextView
        val editButton: AppCompatImageView
        val deleteButton: AppCompatImageView

        init {
            connectionIcon = itemView.findViewById(R.id.hive_device_management_device_management_info_item_icon_connection)
            title = itemView.findViewById(R.id.hive_device_management_device_management_info_item_title)
            addDate = itemView.findViewById(R.id.hive_device_management_device_management_info_item_date)

            val edit = itemView.findViewById<AppCompatImageView>(R.id.hive_device_management_device_management_info_item_edit)
            edit.setTouchEffect {
                // The entry is read at click time, so a recycled row acts on its current entry.
                // Before the first bind the entry is null and the click does nothing.
                deviceInfo?.let { info -> mgtInfo.onEdit(info) }
            }
            editButton = edit

            val delete = itemView.findViewById<AppCompatImageView>(R.id.hive_device_management_device_management_info_item_delete)
            delete.setTouchEffect {
                deviceInfo?.let { info -> mgtInfo.onDelete(info) }
            }
            deleteButton = delete
        }

        // The delete icon from the layout, shown again when the holder is rebound to another entry.
        val defaultDeleteIcon = deleteButton.drawable

        /**
         * This is set on every bind and is only read by the edit and delete handlers.
         */
        var deviceInfo: DeviceInfo? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceManagementInfoItemViewHolder {
        val layoutInflater = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.hive_device_management_c1_device_management_info_item, parent, false)

        return DeviceManagementInfoItemViewHolder(layoutInflater)
    }

    override fun onBindViewHolder(holder: DeviceManagementInfoItemViewHolder, position: Int) {
        // Only the row whose seq equals the screen's seq is marked as connected. If that seq is
        // null, a row is marked only when its own seq is also null.
        if (mgtInfo.deviceInfoList[position].seq == mgtInfo.seq)
        {
            holder.connectionIcon.visibility = View.VISIBLE
            holder.deleteButton.isEnabled = false

            val newValue = TypedValue()
            // The inactive delete icon comes from a theme attribute, so it follows the activity's
            // theme.
            activity.theme.resolveAttribute(R.attr.hiveIconDeleteInActive, newValue,true)
            val drawable = ContextCompat.getDrawable(activity, newValue.resourceId)
            holder.deleteButton.setImageDrawable(drawable)
        }
        else
        {
            // Every property changed in the connected branch is reset here, because holders are
            // reused for other positions.
            holder.connectionIcon.visibility = View.GONE
            holder.deleteButton.isEnabled = true
            holder.deleteButton.setImageDrawable(holder.defaultDeleteIcon)
        }

        holder.title.text = mgtInfo.deviceInfoList[position].deviceName
        holder.addDate.text = mgtInfo.deviceInfoList[position].addDate
        // The holder keeps the entry itself so later clicks pass it to onEdit or onDelete, which
        // look it up again by equality.
        holder.deviceInfo = mgtInfo.deviceInfoList[position]
    }

    override fun getItemCount(): Int {
        // The count follows the screen's list directly, so the list must be changed before the
        // adapter is notified.
        return mgtInfo.deviceInfoList.size
    }
}
