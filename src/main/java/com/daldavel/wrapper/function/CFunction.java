package com.daldavel.wrapper.function;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.daldavel.wrapper.WrapperJinterface;
import com.daldavel.wrapper.kernel.CWrapperActivity;
import com.daldavel.wrapper.kernel.CWrapperData;

/**
 * Static helpers of the C* shell: the running activity and its UI thread, and the conversion
 * between the game's original coordinates (WrapperJinterface's origin source size) and the
 * display's pixels (CWrapperData).
 */
public class CFunction {

	public static Activity getActivity() {
		// Set in CWrapperActivity.onCreate. The helpers here and CResource need that activity to
		// exist first.
		return CWrapperActivity.mActivity;
	}

	public static void runOnUiThread(Runnable runnable) {
		getActivity().runOnUiThread(runnable);
	}

	public static Point convertOriginaltoDisplay(Point point) {
		// For example, with origin width 480 and display width 960, x 100 becomes 200.
		return new Point(Math.round(point.x * scaleX()), Math.round(point.y * scaleY()));
	}

	public static Point convertDisplaytoOriginal(Point point) {
		// The inverse: with the same sizes, display x 200 gives 100. Rounding both ways can move a
		// point by a pixel on a round trip.
		return new Point(Math.round(point.x / scaleX()), Math.round(point.y / scaleY()));
	}

	/** Display pixels per original unit; 1 until both sizes are known. */
	private static float scaleX() {
		int origin = WrapperJinterface.GetOriginSourceWidth();
		int display = CWrapperData.getInstance().getDisplayWidth();
		// A zero size means it is not yet known. Scaling by 1 avoids an infinite or zero scale.
		return (origin == 0 || display == 0) ? 1f : (float) display / origin;
	}

	private static float scaleY() {
		int origin = WrapperJinterface.GetOriginSourceHeight();
		int display = CWrapperData.getInstance().getDisplayHeight();
		return (origin == 0 || display == 0) ? 1f : (float) display / origin;
	}

	/** Places the child, which the parent already holds, at (x, y) with the given size, in pixels. */
	public static void setControlByPX(FrameLayout parent, View child, int x, int y, int width, int height) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.LEFT | Gravity.TOP);
		params.leftMargin = x;
		params.topMargin = y;
		// updateViewLayout changes the params of a child that is already in the parent; it does
		// not add one.
		parent.updateViewLayout(child, params);
	}

	public static int getSystemVersionCode() {
		return Build.VERSION.SDK_INT;
	}
}
