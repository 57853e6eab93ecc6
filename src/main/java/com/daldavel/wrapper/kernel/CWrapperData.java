package com.daldavel.wrapper.kernel;

import android.view.View;

/**
 * Process-wide facts of the C* shell. The display is the game's GL view: its size in pixels, 0
 * until the view has been laid out.
 */
public class CWrapperData {
	private static CWrapperData wrapperData = new CWrapperData();

	public static CWrapperData getInstance() {
		return wrapperData;
	}

	public int getDisplayWidth() {
		// Read on every call, so the size follows each layout change; 0 while the activity has no
		// view yet.
		View view = CWrapperActivity.mGLSurfaceView;
		return view == null ? 0 : view.getWidth();
	}

	public int getDisplayHeight() {
		View view = CWrapperActivity.mGLSurfaceView;
		return view == null ? 0 : view.getHeight();
	}
}
