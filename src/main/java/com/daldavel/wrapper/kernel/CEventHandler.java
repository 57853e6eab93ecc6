package com.daldavel.wrapper.kernel;

/**
 * Hands the touch events of game.CTouchListener (1 = down, 2 = drag, 3 = up, in the game's original
 * coordinates, with one-based pointer ids) to the native game, on the GL thread like every other
 * event of the game loop.
 */
public class CEventHandler {

	public void addEvent(final int eventID, final int x, final int y, final int pointerId, final int pointerCount) {
		// The values are captured now and handed to native code later on the GL thread.
		// mGLSurfaceView must be set by onCreate before any touch arrives.
		CWrapperActivity.mGLSurfaceView.queueEvent(new Runnable() {
			@Override
			public void run() {
				nativeTouchEvent(eventID, x, y, pointerId, pointerCount);
			}
		});
	}

	private static native void nativeTouchEvent(int eventID, int x, int y, int pointerId, int pointerCount);
}
