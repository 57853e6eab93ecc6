/*
 * Subclass of CWrapper whose constructor takes an activity and GL view but keeps neither.
 */
package com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import com.daldavel.wrapper.kernel.CWrapper;

public class CUserDefined extends CWrapper {

	public CUserDefined(Activity activity, GLSurfaceView glSurfaceView) {
	}
}
