package com.galvivo.ui

import android.app.Dialog
import android.view.View
import android.view.ViewGroup

/**
 * Keeps a full-screen dialog sized to its window: between start() and stop() the dialog's window
 * is set to fill the screen again whenever its layout changes (rotation, multi-window).
 */
class DialogResizer(private val dialog: Dialog) {
    /**
     * One listener instance is kept, so stop() removes the same one that start() added.
     */
    private val listener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> resize() }

    private fun resize() {
        // This does nothing while the dialog has no window yet.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun start() {
        // The size is applied once now, because the listener fires only on later layout changes.
        resize()
        dialog.window?.decorView?.addOnLayoutChangeListener(listener)
    }

    fun stop() {
        dialog.window?.decorView?.removeOnLayoutChangeListener(listener)
    }
}
