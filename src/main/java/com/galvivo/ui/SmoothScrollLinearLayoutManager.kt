/*
 * Layout manager whose smooth scrolls start on the main thread's next message rather than at once.
 * The inner scroller takes its direction from the outer manager, sets its speed from screen
 * density, and snaps to any edge on both axes, so a target already fully visible does not move.
 */
package com.galvivo.ui

import android.content.Context
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * SmoothScrollLinearLayoutManager
 */

class SmoothScrollLinearLayoutManager constructor(private val mContext: Context, orientation: Int, reverseLayout:Boolean) : LinearLayoutManager(mContext, orientation, reverseLayout) {

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
        val linearSmoothScroller = AnySnappedSmoothScroller(mContext)
        linearSmoothScroller.targetPosition = position
        // Posting defers the start until after the current call returns and keeps it on the main
        // thread.
        Handler(Looper.getMainLooper()).post {
             startSmoothScroll(linearSmoothScroller)
        }
    }

    private inner class AnySnappedSmoothScroller(context: Context) : LinearSmoothScroller(context) {
        val MILLISECONDS_PER_INCH = 110f

        override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
            return this@SmoothScrollLinearLayoutManager.computeScrollVectorForPosition(targetPosition)
        }

        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
            // At 440 dpi this gives 110/440 = 0.25 ms per pixel, so 1000 px takes about 250 ms.
            return MILLISECONDS_PER_INCH / displayMetrics.densityDpi
        }

        override fun getHorizontalSnapPreference(): Int {
            return SNAP_TO_ANY
        }

        override fun getVerticalSnapPreference(): Int {
            return SNAP_TO_ANY
        }
    }
}
