package com.galvivo.ui.devicemanagement.model

import android.os.Bundle

/** The buttons of a device-management screen: the active (confirm) button, with the screen's input, and cancel. */
interface OnBaseButtonListener {
    /**
     * bundle defaults to null for screens with no input to pass.
     */
    fun onActive(bundle: Bundle? = null)
    fun onCancel()
}
