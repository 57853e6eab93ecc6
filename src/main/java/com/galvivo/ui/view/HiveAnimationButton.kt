/*
 * Swaps the image on touch and passes clicks to an OnClickedListener. onTouchEvent shows the on
 * image at press and the off image at release or cancel, then lets ImageView detect the click.
 * That click reaches performClick, which calls the listener.
 */
package com.galvivo.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView

/**
 * An image button that shows its "on" image while pressed and its "off" image when released, and
 * then reports the click.
 */
class HiveAnimationButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {

    /** Override whichever form is needed: onClicked(v) calls onClicked(), which calls onClick(). */
    interface OnClickedListener {
        fun onClicked(v: android.view.View?) = onClicked()
        fun onClicked() = onClick()
        fun onClick() {}
    }

    private var onResId = 0
    private var offResId = 0
    private var listener: OnClickedListener? = null

    fun setOnAnimationResourcesId(resId: Int) {
        onResId = resId
    }

    fun setOffAnimationResourcesId(resId: Int) {
        offResId = resId
    }

    fun setOnClickedListener(listener: OnClickedListener?) {
        this.listener = listener
        // Without this an ImageView would not treat taps as clicks, so performClick and the
        // listener would never run.
        isClickable = true
    }

    fun setOnClickedListener(action: () -> Unit) = setOnClickedListener(object : OnClickedListener {
        override fun onClick() = action()
    })

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            // A resource id of 0 means none was set, so the image is left as it is.
            MotionEvent.ACTION_DOWN -> if (onResId != 0) setImageResource(onResId)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (offResId != 0) setImageResource(offResId)
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        val handled = super.performClick()
        listener?.onClicked(this)
        // Reports the click as handled whenever a listener is set, even when no plain click
        // listener is.
        return handled || listener != null
    }
}
