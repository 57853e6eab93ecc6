package com.galvivo.ui.devicemanagement.model

/** The error guide's listener; onContactCustomerSupport is its link to customer support. */
interface OnErrorGuideListener : OnBaseButtonListener {
    /**
     * In the flow this closes the guide and reports the failure first.
     */
    fun onContactCustomerSupport()
}
