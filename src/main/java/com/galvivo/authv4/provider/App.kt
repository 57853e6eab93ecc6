package com.galvivo.authv4.provider

import android.content.Context
import com.galvivo.HiveActivity

/**
 * The application context the providers read their assets and SDK clients from.
 */
internal object App {
    /**
     * The application context is returned rather than the activity itself, so a reference kept by
     * a provider outlives that activity.
     */
    fun context(): Context = HiveActivity.getRecentActivity().applicationContext
}
