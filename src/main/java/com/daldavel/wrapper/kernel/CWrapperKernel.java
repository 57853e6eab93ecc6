package com.daldavel.wrapper.kernel;

import com.daldavel.wrapper.WrapperJinterface;

/**
 * The surface hooks of the C* kernel, called on the GL thread by game.CRenderer. The native
 * game's loop is the activity's WrapperRenderer; these keep the screen facts that native code
 * reads through WrapperJinterface in step with the surface.
 */
public class CWrapperKernel {

	public static void onSurfaceCreated() {
		WrapperJinterface.getInstance().initialize();
	}

	/**
	 * Called on each size change, so the display facts native code reads follow rotation and
	 * resizes.
	 */
	public static void onSurfaceChanged() {
		WrapperJinterface.getInstance().setDisplay();
	}
}
