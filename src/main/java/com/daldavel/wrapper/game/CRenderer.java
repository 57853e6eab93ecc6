/*
 * Bridges the GL surface lifecycle to the kernel: surface creation and size changes are forwarded
 * to static CWrapperKernel calls, and per-frame drawing does nothing here.
 */
package com.daldavel.wrapper.game;

import android.opengl.GLSurfaceView;

import com.daldavel.wrapper.kernel.CWrapperKernel;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CRenderer implements GLSurfaceView.Renderer {

	@Override
	public void onDrawFrame(GL10 gl) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		CWrapperKernel.onSurfaceChanged();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		CWrapperKernel.onSurfaceCreated();
	}

}
