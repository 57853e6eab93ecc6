/*
 * Called by HiveUi with a result when its screen is destroyed.
 */
package com.galvivo.ui.common.model

import com.galvivo.ResultAPI

interface OnClosedListener {
    fun onClosed(result: ResultAPI)
}
