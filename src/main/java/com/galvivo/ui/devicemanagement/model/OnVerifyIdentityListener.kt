package com.galvivo.ui.devicemanagement.model

/** The code screen's listener: onActive gets the typed "code"; onResend asks for a new code. */
interface OnVerifyIdentityListener : OnBaseButtonListener {
    /**
     * A successful resend resets the screen's timer; a failure shows the server message.
     */
    fun onResend()
}
