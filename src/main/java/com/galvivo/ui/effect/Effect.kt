package com.galvivo.ui.effect

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/** Dims the view while it is touched; a tap calls [onClick]. */
@SuppressLint("ClickableViewAccessibility")
fun View.setTouchEffect(onClick: (View) -> Unit) {
    setOnTouchListener { v, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> v.alpha = 0.5f
            // CANCEL also restores the alpha, so a touch that slides away doesn't leave the view
            // dimmed.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = 1f
        }
        // Returning false lets the view's own click handling run, so a tap still reaches onClick.
        false
    }
    setOnClickListener(onClick)
}

/** The view shows at alpha [to] while pressed and [from] otherwise; a tap calls [onClick]. */
@SuppressLint("ClickableViewAccessibility")
fun View.setVisibleEffect(from: Float, to: Float, onClick: () -> Unit) {
    alpha = from
    setOnTouchListener { v, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> v.alpha = to
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = from
        }
        false
    }
    setOnClickListener { onClick() }
}
