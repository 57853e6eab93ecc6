package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.effect.setVisibleEffect

/**
 * Base of the device-management screens. Each screen is its own HiveUiActivity, launched from
 * parentActivity by show(), with layoutId as its content. The layout's buttons
 * hive_device_management_btn_close, _btn_cancel and _btn_active (each optional) call onClose,
 * onCancel and onActive; the active button is enabled while isActive. The listener decides what a
 * button does, and closes the screen with close().
 */
abstract class A0_BaseDeviceManagementUi(
    private val parentActivity: Activity,
    private val layoutId: Int,
) : OnActivityLifecycle() {
    val tag: String = javaClass.simpleName

    /** The HiveUiActivity that shows this screen, once it is created. */
    var launchActivity: Activity? = null
        private set

    var isShowing: Boolean = false
        private set

    var isActive: Boolean = true

    var listener: OnBaseButtonListener? = null
        private set

    private var activeButton: View? = null

    open fun show(listener: OnBaseButtonListener? = null) {
        this.listener = listener
        // The launch runs on the UI thread, so show() may be called from any thread.
        // launchActivity stays null until onCreate runs.
        parentActivity.runOnUiThread { HiveUiActivity.launch(parentActivity, this) }
    }

    open fun refresh() {
        // Runs only while showing, and the button state is changed on the screen's own UI thread.
        if (isShowing) launchActivity?.runOnUiThread { activeButton?.isEnabled = isActive }
    }

    open fun finish() {
        // isShowing is cleared at once, before the activity has actually finished.
        isShowing = false
        launchActivity?.let { it.runOnUiThread { it.finish() } }
    }

    fun close() = finish()

    open fun onActive() {
        // The listener is called on a later turn of the main loop, never inside the click itself.
        Handler(Looper.getMainLooper()).post { listener?.onActive() }
    }

    open fun onCancel() {
        Handler(Looper.getMainLooper()).post { listener?.onCancel() }
    }

    /** The close button, and back: the same as cancel. */
    fun onClose() = onCancel()

    override fun onBackPressed(): Boolean {
        // Back never leaves by itself; through onCancel, the listener decides whether to close.
        onClose()
        return true
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        launchActivity = activity
        activity.setContentView(layoutId)
        isShowing = true
        // Each button is optional: a layout without it skips that line.
        activity.findViewById<View>(R.id.hive_device_management_btn_close)?.setVisibleEffect(1f, 0.8f) { onClose() }
        activity.findViewById<View>(R.id.hive_device_management_btn_cancel)?.setVisibleEffect(1f, 0.8f) { onCancel() }
        activeButton = activity.findViewById<View>(R.id.hive_device_management_btn_active)?.apply {
            setVisibleEffect(1f, 0.8f) { onActive() }
            isEnabled = isActive
        }
    }

    override fun onDestroy(activity: Activity) {
        isShowing = false
        super.onDestroy(activity)
    }
}
