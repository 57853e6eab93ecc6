/*
 * Turns Android touch and key input into a first-in, first-out queue of EventItem records, which a
 * game loop drains with isEventEmpty and getEvent. One shared instance serves as the view's touch
 * listener, and initialize must run before any touch arrives, since it creates the single- or
 * multi-touch listener and the per-pointer arrays. Each touch is clamped to the real screen, then
 * the current viewport strategy shifts it into game coordinates and decides whether it lies inside
 * the game area. Leaving that area queues a release, and coming back after a release queues a new
 * touch. Per-pointer arrays keep the last queued status and position, which drive drag throttling
 * and stop duplicate touches or releases.
 */
package com.daldavel.wrapper;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import java.util.Vector;

public class WrapperEventHandler implements View.OnTouchListener {
	/**
	 * Created eagerly; the constructor is private, so every caller shares this one instance and
	 * its queue.
	 */
	private static WrapperEventHandler wrapperEventHandler = new WrapperEventHandler ();

	// touch key support
	private final int CS_KEY_PRESSEVENT = 2;
	private final int CS_KEY_RELEASEEVENT = 3;

	/**
	 * A move becomes a drag only when more than this many milliseconds have passed since that
	 * pointer's last queued drag.
	 */
	private final int DRAG_DELAY_TIME = 40;
	/**
	 * The move must also exceed this many pixels on either axis from the last queued position; for
	 * example, going from (100,100) to (102,103) passes on y only.
	 */
	private final int DRAG_APPROVED_INTERVAL = 2;

	private CustomTouchListener touchListener;

	/**
	 * The base strategy returns true for every point and never calls the listener hooks, so points
	 * stay in real-screen coordinates until setViewPortWay picks 0 to 3.
	 */
	private ViewPortWayBase viewPortWay;
	private boolean holdEvent = false;
	private boolean isShowInputControls = false;
	/**
	 * Vector methods are synchronized, so touch callbacks can add events while the game loop
	 * removes them from the front.
	 */
	private Vector<EventItem> eventQueue = new Vector<EventItem>();

	private int MAX_TOUCH_POINT;
	/**
	 * Per-slot state, indexed by pointer id below MAX_TOUCH_POINT. dragTime starts at 0, so a
	 * first move always passes the time test. prevStatus holds the last queued event code and
	 * starts at 0, which matches no code. prevPoint is that event's position, and Point is the
	 * latest converted position.
	 */
	private long[] dragTime;
	private int[] prevStatus;
	private int[][] prevPoint;
	private int[][] Point;
	/**
	 * Slot read by the single-touch listener; a lift resets it to 0, and the multi-touch listener
	 * sets it to the remaining pointer's id when one of two pointers lifts.
	 */
	private int SpointID = 0;

	/**
	 * Overwritten with the event's pointer count on each touch callback and decremented after each
	 * queued release, so a release carries a count that still includes the lifting pointer.
	 */
	private int PointerCountInGame = 0;
	/**
	 * Only SetPointCount and ResetPointCount change this; touch handling never updates it.
	 */
	private int CurrentPointerCount = 0;


	private WrapperEventHandler () {
		viewPortWay = new ViewPortWayBase ();
	}

	public static WrapperEventHandler getInstance () {
		return wrapperEventHandler;
	}

	public void initialize (boolean useMultiTouch) {
		// Multi-touch needs both the flag and SDK_INT of at least 5; otherwise only slot 0 exists.
		if (Build.VERSION.SDK_INT >= 5 && useMultiTouch == true) {
			MAX_TOUCH_POINT = 5;
			touchListener = new MultiTouchListener ();
		} else {
			MAX_TOUCH_POINT = 1;
			touchListener = new SingleTouchListener ();
		}

		Point = new int [MAX_TOUCH_POINT][2];
		prevPoint = new int[MAX_TOUCH_POINT][2];
		prevStatus = new int [MAX_TOUCH_POINT];
		dragTime = new long[MAX_TOUCH_POINT];
	}

	public int GetPointCount()
	{
		return CurrentPointerCount;
	}
	public void SetPointCount(int count)
	{
		CurrentPointerCount = count;	
	}
	public void ResetPointCount()
	{
		CurrentPointerCount = 0;
		PointerCountInGame = 0;
	}

	public void setHoldEvent (boolean hold) {
		holdEvent = hold;
	}

	/**
	 * A re_type outside 0 to 3 leaves the current strategy in place.
	 */
	public void setViewPortWay (int re_type) {
		switch (re_type) {
		case 0:
			viewPortWay = new ViewPortWay0 ();
			break;
		case 1:
			viewPortWay = new ViewPortWay1 ();
			break;
		case 2:
			viewPortWay = new ViewPortWay2 ();
			break;
		case 3:
			viewPortWay = new ViewPortWay3 ();
			break;
		}
	}

	/**
	 * Showing input controls also holds events, and hiding them clears the hold, overriding any
	 * earlier setHoldEvent call.
	 */
	public void setShowInputControls (boolean b) {
		isShowInputControls = b;
		holdEvent = isShowInputControls;
	}

	/**
	 * Bounds are inclusive: with a real width of 1280, x=-5 becomes 0 and x=1300 becomes 1280.
	 */
	private void setIntoRealScreenRange (int [] point) {
		if (point[0] < 0)
			point[0] = 0;
		else if (point[0] > WrapperJinterface.GetRealScreenWidth ())
			point[0] = WrapperJinterface.GetRealScreenWidth ();

		if (point[1] < 0)
			point[1] = 0;
		else if (point[1] > WrapperJinterface.GetRealScreenHeight ())
			point[1] = WrapperJinterface.GetRealScreenHeight ();
	}

	private void setIntoGameScreenRange (int [] point) {
		if (point[0] < 0)
			point[0] = 0;
		else if (point[0] > WrapperJinterface.GetScreenWidth ())
			point[0] = WrapperJinterface.GetScreenWidth ();

		if (point[1] < 0)
			point[1] = 0;
		else if (point[1] > WrapperJinterface.GetScreenHeight ())
			point[1] = WrapperJinterface.GetScreenHeight ();
	}

	/**
	 * Returning true while held tells the view the touch was consumed, so nothing is queued.
	 */
	public boolean onTouch (View v, MotionEvent event) {
		if (holdEvent)
			return true;

		return touchListener.onTouch (v, event);
	}

	public boolean isEventEmpty () {
		return eventQueue.isEmpty ();
	}

	/**
	 * Vector.remove(0) throws when the queue is empty, so callers check isEventEmpty first.
	 */
	public EventItem getEvent () {
		return eventQueue.remove (0);
	}

	//키 이벤트 처리
	public void getKeyDown (int keyCode) {
		// Key events carry the key code and -1 in both unused fields, and they are dropped while
		// events are held.
		if (!holdEvent)
			eventQueue.add (new EventItem (CS_KEY_PRESSEVENT, keyCode, -1, -1));
	}

	public void getKeyUp (int keyCode) {
		if (!holdEvent)
			eventQueue.add (new EventItem (CS_KEY_RELEASEEVENT, keyCode, -1, -1));
	}

	/**
	 * Hook contract: the inner hook returns false only after it queued a re-entry touch, and the
	 * out-of-area hook always returns false; either way, false tells onTouch to stop.
	 */
	abstract private class CustomTouchListener implements View.OnTouchListener {
		abstract protected boolean innerOfGameScreenRangeAndTouchEvent (int[] point, boolean multi_touch, int nTouchID);
		abstract protected boolean outOfGameScreenRangeAndReleaseEvent (int[] point, boolean multi_touch, int nTouchID);
	}

	@SuppressWarnings("unused")
	private class ViewPortWayBase {
		boolean ApplyViewPort (int[] point, boolean multi_touch, int nTouchID) {
			return true;
		}
	}

	private class ViewPortWay0 extends ViewPortWayBase {
		/**
		 * The game area is at the top with no shift, and only y is checked against the game
		 * height.
		 */
		boolean ApplyViewPort (int[] point, boolean multi_touch, int nTouchID) {
			if (point[1] > WrapperJinterface.GetScreenHeight ()) {
				return touchListener.outOfGameScreenRangeAndReleaseEvent (point, multi_touch, nTouchID);
			}
			return touchListener.innerOfGameScreenRangeAndTouchEvent (point, multi_touch, nTouchID);
		}
	}

	private class ViewPortWay1 extends ViewPortWayBase {
		boolean ApplyViewPort (int[] point, boolean multi_touch, int nTouchID) {
			// This centers the game horizontally: with a real width of 1280 and a game width of
			// 960, 160 is subtracted, so x=100 becomes -60 and counts as outside.
			point[0] -= (WrapperJinterface.GetRealScreenWidth () - WrapperJinterface.GetScreenWidth ()) / 2;
			if (point[0] < 0 || point[0] > WrapperJinterface.GetScreenWidth ()) {
				return touchListener.outOfGameScreenRangeAndReleaseEvent (point, multi_touch, nTouchID);
			}
			return touchListener.innerOfGameScreenRangeAndTouchEvent (point, multi_touch, nTouchID);
		}
	}

	private class ViewPortWay2 extends ViewPortWayBase {
		boolean ApplyViewPort (int[] point, boolean multi_touch, int nTouchID) {
			// This centers the game vertically: with a real height of 800 and a game height of
			// 600, 100 is subtracted from y.
			point[1] -= (WrapperJinterface.GetRealScreenHeight () - WrapperJinterface.GetScreenHeight ()) / 2;
			if (point[1] < 0 || point[1] > WrapperJinterface.GetScreenHeight ()) {
				return touchListener.outOfGameScreenRangeAndReleaseEvent (point, multi_touch, nTouchID);
			}
			return touchListener.innerOfGameScreenRangeAndTouchEvent (point, multi_touch, nTouchID);
		}
	}

	private class ViewPortWay3 extends ViewPortWayBase {
		boolean ApplyViewPort (int[] point, boolean multi_touch, int nTouchID) {
			// The whole height difference is subtracted, so the game area sits at the bottom: with
			// 800 and 600, y=150 becomes -50 and counts as outside.
			point[1] -= (WrapperJinterface.GetRealScreenHeight () - WrapperJinterface.GetScreenHeight ());
			if (point[1] < 0 || point[1] > WrapperJinterface.GetScreenHeight ()) {
				return touchListener.outOfGameScreenRangeAndReleaseEvent (point, multi_touch, nTouchID);
			}
			return touchListener.innerOfGameScreenRangeAndTouchEvent (point, multi_touch, nTouchID);
		}
	}

	@SuppressLint ("NewApi")
	class SingleTouchListener extends CustomTouchListener {
		// Single-touch codes; EventItem gets x and y directly, plus the pointer count.
		private final int CS_APP_EVENT_TOUCH = 0x80000001;
		private final int CS_APP_EVENT_DRAG = 0x80000002;
		private final int CS_APP_EVENT_RELEASE_TOUCH = 0x80000003;

		protected boolean innerOfGameScreenRangeAndTouchEvent (int[] point, boolean multi_touch, int nTouchID) {
			// Only a pointer whose last queued event was a release gets a fresh touch here. A
			// status of 0, touch or drag returns true, so onTouch handles the motion itself.
			if (prevStatus[nTouchID] == CS_APP_EVENT_RELEASE_TOUCH) {
				prevStatus[nTouchID] = CS_APP_EVENT_TOUCH;
				prevPoint[nTouchID][0] = point[0];
				prevPoint[nTouchID][1] = point[1];

				eventQueue.add (new EventItem (CS_APP_EVENT_TOUCH, point[0],
						point[1], PointerCountInGame));
			} else {
				return true;
			}
			return false;
		}

		//POINT 계산이 viewport에 의해 나쁜 값이 나왔을 경우.. release event 를 발생시킨다.	
		protected boolean outOfGameScreenRangeAndReleaseEvent (int[] point, boolean multi_touch, int nTouchID) {
			// Clamping first keeps reported release coordinates inside the game area. A release is
			// queued only while the pointer is down, so repeated out-of-area moves give one
			// release.
			setIntoGameScreenRange (point);
			if (prevStatus[nTouchID] == CS_APP_EVENT_TOUCH || prevStatus[nTouchID] == CS_APP_EVENT_DRAG) {

				prevStatus[nTouchID] = CS_APP_EVENT_RELEASE_TOUCH;

				prevPoint[nTouchID][0] = point[0];
				prevPoint[nTouchID][1] = point[1];

				eventQueue.add (new EventItem (CS_APP_EVENT_RELEASE_TOUCH, point[0],
						point[1], PointerCountInGame));
				PointerCountInGame--;
			}
			return false;
		}

		private boolean GetPoint (int[] point, MotionEvent event) {
			point[0] = (int)event.getX ();
			point[1] = (int)event.getY ();

			setIntoRealScreenRange (point);

			// ApplyViewPort returns false only when the point was inside the game area and a TOUCH
			// was just queued for a lift-off, so onTouch stops here and does not queue a second
			// event for this same motion, unless the motion is a lift, which still needs its release.
			return viewPortWay.ApplyViewPort (point, false, SpointID);
		}

		public boolean onTouch (View v, MotionEvent event) {
			final int action = event.getAction ();
			final int pointerCount = event.getPointerCount();
			final long current_time = System.currentTimeMillis ();
			PointerCountInGame = pointerCount;
			
			// A slot outside the arrays is ignored.
			if (SpointID >= MAX_TOUCH_POINT)
				return true;

			// A lift still falls through when status is TOUCH, which happens when the inner hook
			// has just queued a re-entry touch. If the out-of-area hook already released the
			// pointer, status is RELEASE and nothing more is queued.
			if (!GetPoint (Point[SpointID], event)
					&& ((action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) || prevStatus[SpointID] != CS_APP_EVENT_TOUCH))
				return true;

			// A down always queues a touch and overwrites whatever status the slot had.
			if (action == MotionEvent.ACTION_DOWN) {
				prevStatus[SpointID] = CS_APP_EVENT_TOUCH;
				prevPoint[SpointID][0] = Point[SpointID][0];
				prevPoint[SpointID][1] = Point[SpointID][1];

				eventQueue.add (new EventItem (CS_APP_EVENT_TOUCH, Point[SpointID][0],
						Point[SpointID][1], PointerCountInGame));
				

			} else if (action == MotionEvent.ACTION_MOVE) {
				// drag reduction
				if (current_time - dragTime[SpointID] > DRAG_DELAY_TIME &&
						(Math.abs (Point[SpointID][0] - prevPoint[SpointID][0]) > DRAG_APPROVED_INTERVAL ||
								Math.abs (Point[SpointID][1] - prevPoint[SpointID][1]) > DRAG_APPROVED_INTERVAL)) {

					dragTime[SpointID] = current_time;
					prevStatus[SpointID] = CS_APP_EVENT_DRAG;
					prevPoint[SpointID][0] = Point[SpointID][0];
					prevPoint[SpointID][1] = Point[SpointID][1];

					eventQueue.add (new EventItem (CS_APP_EVENT_DRAG, Point[SpointID][0],
							Point[SpointID][1], PointerCountInGame));
					
				}
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				// The release also resets SpointID to 0, so the next gesture starts on slot 0.
				prevStatus[SpointID] = CS_APP_EVENT_RELEASE_TOUCH;
				prevPoint[SpointID][0] = Point[SpointID][0];
				prevPoint[SpointID][1] = Point[SpointID][1];

				eventQueue.add (new EventItem (CS_APP_EVENT_RELEASE_TOUCH, Point[SpointID][0],
						Point[SpointID][1], PointerCountInGame));
				PointerCountInGame--;
				SpointID = 0;
			}
			return true;
		}
	}

	@SuppressLint ("NewApi")
	class MultiTouchListener extends CustomTouchListener {
		// Multi-touch codes: the second EventItem field is pointer id plus 1, and the third holds
		// the coordinates packed by MAKEWORD.
		private final int CS_APP_EVENT_TOUCH_EX = 0x80000004;
		private final int CS_APP_EVENT_DRAG_EX = 0x80000005;
		private final int CS_APP_EVENT_RELEASE_TOUCH_EX = 0x80000006;
		// Matches MotionEvent's pointer index mask; shifting right by 8 gives the index of the
		// pointer that went down or up.
		private final int ACTION_POINTER_INDEX_MASK = 0xff00;

		//POINT 계산이 viewport에 의해 정상 값이 나왔을 경우.. 일반 event 를 발생시킨다.	
		protected boolean innerOfGameScreenRangeAndTouchEvent (int[] point, boolean multi_touch, int nTouchID) {

			if (prevStatus[nTouchID] == CS_APP_EVENT_RELEASE_TOUCH_EX) {
				prevStatus[nTouchID] = CS_APP_EVENT_TOUCH_EX;
				prevPoint[nTouchID][0] = point[0];
				prevPoint[nTouchID][1] = point[1];
				eventQueue.add (new EventItem (CS_APP_EVENT_TOUCH_EX, nTouchID + 1,
						MAKEWORD (point[0], point[1]), PointerCountInGame));
			} else {
				return true;
			}
			return false;
		}

		//POINT 계산이 viewport에 의해 나쁜 값이 나왔을 경우.. release event 를 발생시킨다.	
		protected boolean outOfGameScreenRangeAndReleaseEvent (int[] point, boolean multi_touch, int nTouchID) {
			setIntoGameScreenRange (point);

			if (prevStatus[nTouchID] == CS_APP_EVENT_TOUCH_EX || prevStatus[nTouchID] == CS_APP_EVENT_DRAG_EX) {
				prevStatus[nTouchID] = CS_APP_EVENT_RELEASE_TOUCH_EX;
				prevPoint[nTouchID][0] = point[0];
				prevPoint[nTouchID][1] = point[1];
				eventQueue.add (new EventItem (CS_APP_EVENT_RELEASE_TOUCH_EX, nTouchID + 1,
						MAKEWORD (point[0], point[1]), PointerCountInGame));
				PointerCountInGame--;
			}

			return false;
		}

		// The coordinates come from pointer index idx, but the state slot is pointer id Ptid; the
		// two can differ once pointers lift.
		private boolean GetPointEx (int[] point, MotionEvent event, int idx, int Ptid) {
			point[0] = (int)event.getX (idx);
			point[1] = (int)event.getY (idx);

			setIntoRealScreenRange (point);
			return viewPortWay.ApplyViewPort (point, true, Ptid);
		}

		// Puts x in the high 16 bits and y in the low 16 bits: (300, 200) gives 300*65536+200 =
		// 19661000. Values above 65535 lose their upper bits.
		private int MAKEWORD ( int a, int b) {
			return (((a & 0xffff) << 16) | (b & 0xffff));
		}

		public boolean onTouch (View v, MotionEvent event) {
			final int action = event.getAction (); 
			final int pointerCount = event.getPointerCount();
			final int idx = (action & ACTION_POINTER_INDEX_MASK) >> 8;
			final long current_time = System.currentTimeMillis ();
			int pid = 0;
			int sid = 0;
			int lastPcount;

			PointerCountInGame = pointerCount;
			pid = event.getPointerId (idx);
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:	
				// Pointer ids at or above MAX_TOUCH_POINT are ignored, so at most five pointers
				// are tracked.
				if (pid >= MAX_TOUCH_POINT)
					return true;

				// False means the point fell outside (the release is already handled) or a
				// re-entry touch was just queued, so no second touch is added.
				if (!GetPointEx (Point[pid], event, idx, pid))
					return true;

				prevStatus[pid] = CS_APP_EVENT_TOUCH_EX;
				prevPoint[pid][0] = Point[pid][0];
				prevPoint[pid][1] = Point[pid][1];
				eventQueue.add (new EventItem (CS_APP_EVENT_TOUCH_EX, pid + 1,
						MAKEWORD (Point[pid][0], Point[pid][1]), PointerCountInGame));

				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:

				if (pid >= MAX_TOUCH_POINT)
					return true;

				// As in the single-touch case, a lift continues when the hooks returned true, or
				// when status is TOUCH_EX right after a re-entry touch, so that touch gets its
				// matching release.
				if (!GetPointEx (Point[pid], event, idx, pid) && prevStatus[pid] != CS_APP_EVENT_TOUCH_EX)
					return true;

				prevStatus[pid] = CS_APP_EVENT_RELEASE_TOUCH_EX;
				prevPoint[pid][0] = Point[pid][0];
				prevPoint[pid][1] = Point[pid][1];
				eventQueue.add (new EventItem (CS_APP_EVENT_RELEASE_TOUCH_EX, pid + 1,
						MAKEWORD (Point[pid][0], Point[pid][1]), PointerCountInGame));

				PointerCountInGame--;
				// When one of two pointers lifts, SpointID records the id of the pointer still
				// down: if index 0 lifts, it takes the id at index 1.
				if (pointerCount == 2) {
					SpointID = (idx == 0) ? event.getPointerId (1) : event.getPointerId (0);
				}
				break;

			case MotionEvent.ACTION_MOVE:

				// A move event reports every pointer, so each one is converted and throttled on
				// its own by its id.
				for (lastPcount = event.getPointerCount (), sid = 0; sid < lastPcount; sid++) {
					pid = event.getPointerId (sid);
					if (pid >= MAX_TOUCH_POINT)
						continue;

					if (!GetPointEx (Point[pid], event, sid, pid))
						continue;

					// drag reduction
					if (current_time - dragTime[pid] > DRAG_DELAY_TIME &&
							(Math.abs (Point[pid][0] - prevPoint[pid][0]) > DRAG_APPROVED_INTERVAL ||
									Math.abs (Point[pid][1] - prevPoint[pid][1]) > DRAG_APPROVED_INTERVAL)) {
						dragTime[pid] = current_time;
						prevStatus[pid] = CS_APP_EVENT_DRAG_EX;
						prevPoint[pid][0] = Point[pid][0];
						prevPoint[pid][1] = Point[pid][1];
						eventQueue.add (new EventItem (CS_APP_EVENT_DRAG_EX, pid + 1,
								MAKEWORD (Point[pid][0], Point[pid][1]), PointerCountInGame));
					}
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				// The system took the gesture: every pointer still down is released where it was.
				for (sid = 0; sid < pointerCount; sid++) {
					pid = event.getPointerId (sid);
					// Only slots whose last event was a touch or drag get a release, so pointers
					// already released by leaving the area are not released twice.
					// PointerCountInGame is not decremented here.
					if (pid < MAX_TOUCH_POINT && (prevStatus[pid] == CS_APP_EVENT_TOUCH_EX || prevStatus[pid] == CS_APP_EVENT_DRAG_EX)) {
						prevStatus[pid] = CS_APP_EVENT_RELEASE_TOUCH_EX;
						eventQueue.add (new EventItem (CS_APP_EVENT_RELEASE_TOUCH_EX, pid + 1,
								MAKEWORD (prevPoint[pid][0], prevPoint[pid][1]), PointerCountInGame));
					}
				}
				break;
			}		
			return true;
		}
	}
}
