package com.daldavel.module.view;

import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

/**
 * The game's drawing surface as the modules see it: results that a module reports to native code
 * are queued here, so that they reach the game on its render thread. A game whose surface is not
 * a GLSurfaceView overrides queueEvent (MainActivity.ViewEx).
 */
public class SurfaceViewWrapper {
    private final SurfaceView surfaceView;

    public SurfaceViewWrapper(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    public void queueEvent(Runnable r) {
        // Only a GLSurfaceView has a render-thread queue.
        if (surfaceView instanceof GLSurfaceView) {
            ((GLSurfaceView) surfaceView).queueEvent(r);
        } else {
            // Otherwise the runnable runs at once on the caller's thread, not on a render thread.
            r.run();
        }
    }
}
