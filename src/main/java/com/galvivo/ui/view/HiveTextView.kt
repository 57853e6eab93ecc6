package com.galvivo.ui.view

import android.content.Context
import android.graphics.text.LineBreaker
import android.os.Build
import android.util.AttributeSet
import android.widget.TextView

/** A TextView that can break long words anywhere instead of only between words. */
class HiveTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {

    fun setForceLineBreak(force: Boolean) {
        // Breaking a word onto another line needs more than one line.
        isSingleLine = false
        // Before Android Q only the single-line change applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            breakStrategy = if (force) LineBreaker.BREAK_STRATEGY_SIMPLE else LineBreaker.BREAK_STRATEGY_HIGH_QUALITY
        }
    }
}
