package com.daldavel.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The game loop's input: touches on the GL view reach nativeEvent in the game's screen coordinates. */
@RunWith(RobolectricTestRunner.class)
public class WrapperRendererTest {

    @Test
    public void touchesReachNativeEventInScreenCoordinates() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WrapperRenderer renderer = activity.wrapperRenderer;
        // The GL thread's part, which Robolectric has no surface for: native init with the screen facts.
        renderer.onSurfaceCreated(null, null);
        WrapperEventHandler events = WrapperEventHandler.getInstance();

        // x 400 lies right of the 320-pixel view: it is clamped to the screen's edge.
        activity.wrapperView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 40, 0));
        EventItem down = events.getEvent();
        assertEquals(0x80000004, down.getType());
        assertEquals(1, down.getParam1());
        assertEquals((320 << 16) | 40, down.getParam2());

        activity.wrapperView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 30, 40, 0));
        renderer.onDrawFrame(null);
        assertTrue(events.isEventEmpty());
    }

    @Test
    public void aCancelledTouchIsReleased() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.wrapperRenderer.onSurfaceCreated(null, null);
        WrapperEventHandler events = WrapperEventHandler.getInstance();

        activity.wrapperView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 40, 0));
        assertEquals(0x80000004, events.getEvent().getType());
        // The system takes the gesture: the pressed pointer must still be released.
        activity.wrapperView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_CANCEL, 30, 40, 0));
        assertFalse(events.isEventEmpty());
        EventItem release = events.getEvent();
        assertEquals(0x80000006, release.getType());
        assertEquals(1, release.getParam1());
        assertEquals((30 << 16) | 40, release.getParam2());
    }

    @Test
    public void aPauseWhoseGlStepsEndBeforeItReturnsStaysPaused() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final WrapperRenderer renderer = activity.wrapperRenderer;
        renderer.onSurfaceCreated(null, null);
        // The GL thread, which Robolectric lacks: the queued pause runs and ends before onPause returns.
        renderer.wrapperView = new GLSurfaceView(activity) {
            @Override
            public void queueEvent(Runnable step) {
                step.run();
                long end = System.currentTimeMillis() + 5000;
                while (renderer.getRendererState() != WrapperRenderer.STATE_PAUSED && System.currentTimeMillis() < end) {
                    Thread.yield();
                }
            }

            @Override
            public void onPause() {
            }
        };
        renderer.onPause();
        // onResume waits while the state is PAUSE_START or PAUSE_NATIVE: only PAUSED lets it go on.
        assertEquals(WrapperRenderer.STATE_PAUSED, renderer.getRendererState());
    }
}
