package com.galvivo.analytics

import com.galvivo.base.Property

/** The install referrer, once the referrer service has stored it. */
object AnalyticsReferrerSender {
    /**
     * The Property key the referrer is read from; the stored value must use this same name.
     */
    private const val REFERRER = "auth.referrer"

    /**
     * Read from Property on every call, so a referrer stored later is seen by the next call.
     */
    fun getReferrer(): String? = Property.INSTANCE.getValue(REFERRER)
}
