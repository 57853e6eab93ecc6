/*
 * Turns Android touch events into wrapper events. Each down, up, move or cancel goes to a handler
 * that checks the point against a screen box, maps it through CFunction.convertDisplaytoOriginal
 * and queues it on the CEventHandler with a 1-based pointer id and the pointer count. A pointer
 * dragged out of the box gets one synthetic up at the clamped edge, and dragging it back in sends
 * a fresh down. onScreenSizeChanged must run before touches count, because the box starts empty
 * and contains no point.
 */
package com.daldavel.wrapper.game;

import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.daldavel.wrapper.function.CFunction;
import com.daldavel.wrapper.kernel.CEventHandler;
import com.daldavel.wrapper.kernel.CWrapperData;

import java.util.HashSet;

public class CTouchListener implements View.OnTouchListener {
	private CEventHandler mEventHandler = null;
	/**
	 * The mask and shift pull the pointer index out of the action, e.g. action 0x0105 (pointer
	 * down for index 1) gives (0x0105 & 0xff00) >> 8 = 1.
	 */
	private final int ACTION_POINTER_INDEX_MASK = 0xff00;
	private final int ACTION_POINTER_INDEX_SHIFT = 8;
	/**
	 * Pointer ids that were given a synthetic up after leaving the box and have not come back in.
	 */
	private HashSet<Integer> mIsSoftwareReleaseSet = new HashSet<Integer>();
	/**
	 * Display-pixel bounds from (0,0) to the display size; it stays empty until
	 * onScreenSizeChanged sets it.
	 */
	private RectF mScreenBox = new RectF();
	
	
	public CTouchListener(CEventHandler eventHandler) {
		mEventHandler = eventHandler;
	}
		
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			onTouchDown(event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			onTouchUp(event);
			break;
		case MotionEvent.ACTION_MOVE:
			onTouchDrag(event);
			break;
		case MotionEvent.ACTION_CANCEL:
			onTouchCancel(event);
			break;
		}
		
		// Consuming every event keeps later moves and ups coming to this listener.
		return true;
	}
	
	// it is from point of view script, action down : touch event : 1 , pointer_down : pointer event : 5
	// it is from point of view script, action up : touch event : 3 , pointer_up : pointer event : 6
	// in android platform, separate touch from multi touch
					
	private boolean onTouchDown(MotionEvent event) {
		int pointerCount = event.getPointerCount();
		final int pointerIndex = (event.getAction() & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT;
		// Android pointer ids start at 0, so the first finger is reported as 1.
		final int pointerId = event.getPointerId(pointerIndex) + 1;
		final float x = event.getX(pointerIndex);
		final float y = event.getY(pointerIndex);
		
		if (isInGameDisplayCoordinate(x, y) == false) {
			return true;
		}
				
		addTouchEvent(MotionEvent.ACTION_POINTER_DOWN, x, y, pointerId, pointerCount);
		
		return true;
	}
	
	private boolean onTouchUp(MotionEvent event) {
		int pointerCount = event.getPointerCount();
		final int pointerIndex = (event.getAction() & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT;
		final int pointerId = event.getPointerId(pointerIndex) + 1;			
		final float x = event.getX(pointerIndex);
		final float y = event.getY(pointerIndex);
		
		// Outside the box nothing is queued; the pointer is only dropped from the release set.
		if (isInGameDisplayCoordinate(x, y) == false) {
			mIsSoftwareReleaseSet.remove(pointerId);
			return true;
		}				
		
		addTouchEvent(MotionEvent.ACTION_POINTER_UP, x, y, pointerId, pointerCount);		
		return true;
	}
	
	private boolean onTouchDrag(MotionEvent event) {
		int pointerCount = event.getPointerCount();		
		
		// A move event carries every active pointer, so each one is checked on its own.
		for (int pointerIndex = 0; pointerIndex < pointerCount; ++pointerIndex) {
			float x = event.getX(pointerIndex);
			float y = event.getY(pointerIndex);
			int pointerId = event.getPointerId(pointerIndex) + 1;
			
			// Only the first frame outside queues an up, and later frames outside are silent until
			// the pointer returns.
			if (isInGameDisplayCoordinate(x, y) == false) {
				if (mIsSoftwareReleaseSet.contains(pointerId) == false) {
					mIsSoftwareReleaseSet.add(pointerId);
					
					// Clamps to the box, e.g. x = -12 gives 0, and x = 900 on an 800-wide display
					// gives 800.
					float closedX = getClosedXInGameDisplayCoordinate(x);
					float closedY = getClosedYInGameDisplayCoordinate(y);					
					addTouchEvent(MotionEvent.ACTION_POINTER_UP, closedX, closedY, pointerId, pointerCount);
				}
				continue;
			}
			
		
			// remove is true only for a pointer released in software, so coming back in becomes a
			// new down rather than a move.
			if (mIsSoftwareReleaseSet.remove(pointerId) == true) {
				addTouchEvent(MotionEvent.ACTION_POINTER_DOWN, x, y, pointerId, pointerCount);
			} else {				
				addTouchEvent(MotionEvent.ACTION_MOVE, x, y, pointerId, pointerCount);
			}			
		}
		return true;
	}
	
	private boolean onTouchCancel(MotionEvent event) {
		int pointerCount = event.getPointerCount();
		for (int pointerIndex = 0; pointerIndex < pointerCount; ++pointerIndex) {
			int pointerId = event.getPointerId(pointerIndex) + 1;
			// Pointers that were already released in software are skipped; the rest get a clamped
			// up so the script sees each of them end.
			if (mIsSoftwareReleaseSet.remove(pointerId) == false) {
				float closedX = getClosedXInGameDisplayCoordinate(event.getX(pointerIndex));
				float closedY = getClosedYInGameDisplayCoordinate(event.getY(pointerIndex));
				addTouchEvent(MotionEvent.ACTION_POINTER_UP, closedX, closedY, pointerId, pointerCount);
			}
		}
		// Clearing the set stops stale ids from turning later moves into downs.
		mIsSoftwareReleaseSet.clear();
		return true;
	}
	
	private void addTouchEvent(int action, float x, float y, int pointerId, int pointerCount) {
		final int eventID;
		final int xInGameDisplay;
		final int yInGameDisplay;		
		
		// wrapper event ids: 1 = pointer down, 2 = drag, 3 = pointer up
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			eventID = 2;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			eventID = 1;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			eventID = 3;
			break;
		default:
			eventID = 0;
		}
		
		// Uses the same lock as onScreenSizeChanged, so a conversion and a screen-size update
		// don't interleave.
		synchronized (this) {
			// The float coordinates are cut to int before conversion, e.g. 10.7 becomes 10.
			Point displayPoint = CFunction.convertDisplaytoOriginal(new Point((int) x, (int) y));		
			
			xInGameDisplay = displayPoint.x;
			yInGameDisplay = displayPoint.y;
		}
		
		mEventHandler.addEvent(eventID, xInGameDisplay, yInGameDisplay, pointerId, pointerCount);
	}
	
	
	private boolean isInGameDisplayCoordinate(float x, float y) {		
		if (mScreenBox.contains(x, y) == false) {
			return false;
		}
			
		return true;
	}
	
	private float getClosedXInGameDisplayCoordinate(float x) {
		if (x < 0) {
			x = 0;
		} else {
			x = Math.min(x, mScreenBox.width());
		}
		
		return x;
	}
	
	private float getClosedYInGameDisplayCoordinate(float y) {
		if (y < 0) {
			y = 0;
		} else {
			y = Math.min(y, mScreenBox.height());
		}
		
		return y;
	}	
	
	synchronized public void onScreenSizeChanged() {
		CWrapperData wrapperData = CWrapperData.getInstance();		
		mScreenBox.set(0, 0, wrapperData.getDisplayWidth(), wrapperData.getDisplayHeight());
	}	
}
