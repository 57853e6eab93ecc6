/*
 * Bridges a GLSurfaceView and the Android lifecycle to a native engine reached through static
 * native methods. onSurfaceCreated initializes the engine once, and each onDrawFrame passes queued
 * input events to native code, fires due timers, then redraws. Pause, resume and destroy form a
 * state machine in rendererState, spread across the UI thread, the GL thread (reached through
 * queueEvent) and short-lived helper threads that poll with sleeps. The current time and app
 * uptime live in one-element arrays handed to nativeInit and refreshed in place by UpdateCurTime.
 * SetTimer and UnsetTimer fill the timer tables that process scans.
 */
package com.daldavel.wrapper;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.daldavel.module.manager.ModuleManager;

import java.util.TimeZone;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WrapperRenderer implements GLSurfaceView.Renderer {
	/**
	 * Pause moves the state 0 to 1 to 2, resume moves it 3 to 4 to 5, and onDestroy sets 6.
	 */
	public static final int STATE_PAUSE_START = 0;
	public static final int STATE_PAUSE_NATIVE = 1;
	public static final int STATE_PAUSED = 2;
	public static final int STATE_RESUME_START = 3;
	public static final int STATE_RESUME_END = 4;
	public static final int STATE_RESUME = 5;
	public static final int STATE_DESTROY = 6;

	protected CUnlockReceiver unlockReceiver = null;
	/**
	 * Static guard so onResumeClet queues the final resume runnable at most once; that runnable
	 * clears it again.
	 */
	protected static boolean isResumeCletAddQueue = false;
	protected GLSurfaceView wrapperView;
	protected WrapperActivity activity;
	protected WrapperJinterface wrapperJinterface;
	protected WrapperEventHandler wrapperEventHandler;
	protected SoundManager soundManager;
	protected WrapperData wrapperData;
	protected ModuleManager mModuleManager;
	/**
	 * Static; the onResume helper thread sets it false, then polls until confirmQueueEvent sets it
	 * true again.
	 */
	protected static boolean mIsConfirmQueueEvent = true;
	
	protected boolean isRendererInit;
	protected boolean isPaused;
	protected int rendererState;
	protected boolean isNative;
	protected boolean isFinish;
		
	/**
	 * Parallel tables indexed by slot; a timerList value of 0 marks a free slot, and maxIndex is
	 * the highest used slot, or -1 when none is used.
	 */
	private final int MAX_NUM_OF_TIMER = 32;
	/**
	 * One-element arrays let UpdateCurTime refresh the values in place after the array references
	 * have been passed to nativeInit.
	 */
	private long[] SystemCurrentTime = new long[1];
	private int[] AppUpTime = new int[1];
	private int[] timerList = new int[MAX_NUM_OF_TIMER];
	private long[] intervaltimeList = new long[MAX_NUM_OF_TIMER];
	private long[] firetimeList = new long[MAX_NUM_OF_TIMER];
	private long[] losstimeList = new long[MAX_NUM_OF_TIMER];
	private int maxIndex = -1;
	/**
	 * initialTime is wall-clock milliseconds shifted by the zone's raw offset, and AppUpTime
	 * counts milliseconds from it.
	 */
	private long initialTime = -1;
	private int GMTOffsetTime = -1;
	/**
	 * Id of the background sound paused by onNativePause, or -1 when there is nothing to resume.
	 */
	private int pauseBGMID = -1;

	/**
	 * Ends the polling loop in the onResume helper thread, which queues CheckQueueEvent on the GL
	 * thread every 300 ms until this runs.
	 */
	public void confirmQueueEvent(){
		mIsConfirmQueueEvent = true;
	}
	
	public WrapperRenderer(GLSurfaceView wrapperView, WrapperActivity activity) {
		this.wrapperJinterface = WrapperJinterface.getInstance();
		this.wrapperEventHandler = WrapperEventHandler.getInstance();
		this.soundManager = SoundManager.getInstance();
		this.wrapperData = WrapperData.getInstance();
		this.mModuleManager = ModuleManager.getInstance();

		isRendererInit = false;
		isPaused = false;
		isNative = false;
		isFinish = false;
		this.wrapperView = wrapperView;
		this.wrapperView.setRenderer(this);
		this.wrapperView.setFocusableInTouchMode(true);
		this.wrapperView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing or gaining focus clears the tracked touch-point count so stale pointers
				// don't carry over.
				wrapperEventHandler.ResetPointCount();
			}
		});
		this.activity = activity;
		rendererState = STATE_RESUME;
		this.wrapperView.setBackgroundColor(0);
	}

	public void onPause() {
		if (rendererState == STATE_DESTROY) {
			return;
		}
		// Blocks the caller until onSurfaceCreated has run nativeInit, because native pause needs
		// an initialized engine.
		while (!isRendererInit) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (rendererState == STATE_PAUSED) {
			return;
		}
		
		// When GetTexStoreEnable is false, the app is torn down instead of paused.
		if(!WrapperJinterface.GetTexStoreEnable()){
			onDestroy();
			return;
		}
		// Pending input is dropped so it is not sent to native code after it is paused.
		while (!wrapperEventHandler.isEventEmpty()) {
			wrapperEventHandler.getEvent();
		}
		// Set before queueing, so onResume waits while the queued pause is still pending and the
		// pause's own steps are not overwritten when they finish first.
		rendererState = STATE_PAUSE_START;
		wrapperView.queueEvent(new Runnable() {

			@Override
			public void run() {
				onNativePause();

				rendererState = STATE_PAUSE_NATIVE;
				
				// GLSurfaceView.onPause waits for the GL thread to pause, so it runs on a new
				// thread rather than inside this GL-thread runnable.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						wrapperView.onPause();
						wrapperView.setOnTouchListener(null);
						isPaused = true;
						rendererState = STATE_PAUSED;
					}
				}).start();
			}
		});
	}

	/**
	 * Waits out a pause that is still in flight, so resume steps don't interleave with pause
	 * steps.
	 */
	public void onResume() {
		while (rendererState == STATE_PAUSE_START
				|| rendererState == STATE_PAUSE_NATIVE) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		wrapperView.setOnTouchListener(wrapperEventHandler);
		wrapperView.onResume();

		while (!wrapperEventHandler.isEventEmpty()) {
			wrapperEventHandler.getEvent();
		}

		// Native resume is only needed after a pause completed its native part; otherwise only the
		// view is resumed.
		if (isPaused) {
			rendererState = STATE_RESUME_START;

			new Thread(new Runnable() {

				@Override
				public void run() {

					// keep poking the GL thread until native code confirms the queue is alive
					mIsConfirmQueueEvent = false;
					while(mIsConfirmQueueEvent == false){
						try {
							Thread.sleep(300);
						} catch (Exception e1) {
							e1.printStackTrace();
						}

						wrapperView.queueEvent(new Runnable() {

							@Override
							public void run() {
								CheckQueueEvent();
							}
						});
					}
					
					// A pause that arrived while the helper thread was polling wins, and the
					// resume is abandoned.
					if (rendererState == STATE_PAUSED) {
						return;
					}
					wrapperView.queueEvent(new Runnable() {

						@Override
						public void run() {
							onNativeResume();

							rendererState = STATE_RESUME_END;

							// Runs on the GL thread after nativeResume and STATE_RESUME_END, so
							// onResumeClet's wait loop passes at once.
							processResumeClet();
						}

					});
				}
			}).start();
		}
	}

	/**
	 * Final resume step: it waits for STATE_RESUME_END, then a helper thread queues
	 * onNativeResumeClet once, unless a new pause reaches STATE_PAUSED first.
	 */
	public void onResumeClet() {
		while (rendererState != STATE_RESUME_END) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (isPaused) {
			Thread t = new Thread() {

				@Override
				public void run() {

					while (true) {
						try {
							Thread.sleep(300);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						if (rendererState == STATE_PAUSED) {
							break;
						}
						if (rendererState == STATE_RESUME_END) {
							if(isResumeCletAddQueue){
								break;
							}
							isResumeCletAddQueue = true;
							wrapperView.queueEvent(new Runnable() {

								@Override
								public void run() {
									// This sleep blocks the GL thread, so no frames are drawn
									// until the app reports itself running.
									while (wrapperData.isAppRunning() == false) {
										try {
											Thread.sleep(300);
										} catch (Exception e1) {
											e1.printStackTrace();
										}
									}

									onNativeResumeClet();
									rendererState = STATE_RESUME;
									isPaused = false;
									isResumeCletAddQueue = false;
								}
							});
							break;
						}
					}
				}
			};
			t.start();
		}
	}
	
	protected void CheckQueueEvent() {
		nativeCheckQueueEvent();
	}
	
	/**
	 * Order matters: the clock is refreshed before nativePause, and the background sound id is
	 * recorded so onNativeResumeClet can resume it.
	 */
	protected void onNativePause() {
		UpdateCurTime();
		nativePause();

		mModuleManager.onCletPaused();
		
		soundManager.StopCurrent(false);
		
		pauseBGMID = soundManager.GetCurrentPlaying(true);
		// pause the background music if it is in state 0
		if (soundManager.GetCurrentState(pauseBGMID) == 0) {
			soundManager.SoundPause(pauseBGMID);
		}
	}

	protected void onNativeResume() {
		if (wrapperData.isAppRunning() == false) {
			return;
		}
		UpdateCurTime();
		nativeResume();
	}

	protected void onNativeResumeClet() {
		if (wrapperData.isAppRunning() == false) {
			return;
		}
		
		// Resumes the recorded background sound once and clears the id so a later resume doesn't
		// repeat it.
		if (pauseBGMID != -1) {
			soundManager.SoundResume(pauseBGMID);
			pauseBGMID = -1;
		}

		UpdateCurTime();
		nativeResumeClet();
		
		mModuleManager.onCletResumed();
		
		InappPurchase();
	}

	/**
	 * If the keyguard is showing, the final resume is postponed until ACTION_USER_PRESENT; the
	 * null check keeps the receiver registered only once.
	 */
	protected void processResumeClet() {
		KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
		if (keyguard.inKeyguardRestrictedInputMode() == true) {
			// resume once the user unlocks the screen
			if (unlockReceiver == null) {
				unlockReceiver = new CUnlockReceiver();
				
				IntentFilter unlockFilter = new IntentFilter();
				unlockFilter.addAction(Intent.ACTION_USER_PRESENT);
				activity.registerReceiver(unlockReceiver, unlockFilter);
			}
		}
		else {
			onResumeClet();
		}
	}
	
	/**
	 * Clears the timers and hands nativeDone to the GL thread. isNative is a handshake: the UI
	 * thread sets it true, the GL runnable waits for that, runs nativeDone and sets it false, and
	 * the UI thread then pauses the view and sets isFinish. rendererState becomes STATE_DESTROY
	 * right away, before that UI work runs.
	 */
	public void onDestroy() {
		isPaused = true;
		
		// Only the ids are zeroed; the other tables are overwritten when SetTimer reuses a slot.
		for (int i = 0; i <= maxIndex; i++) {
			timerList[i] = 0;
		}

		maxIndex = -1;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				wrapperView.queueEvent(new Runnable() {
					@Override
					public void run() {
						while (isNative == false) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						UpdateCurTime();
						nativeDone();

						mModuleManager.onCletDestroyed();

						isNative = false;
					}
				});

				isNative = true;
				while (isNative) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				wrapperView.onPause();
				isFinish = true;
			}
		});

		rendererState = STATE_DESTROY;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (isPaused) {
			return;
		}
		
		process();
		
		// Checked again because the event or timer handlers inside process can set isPaused.
		if (isPaused) {
			return;
		}
		nativeReDraw();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// The guard keeps a re-created surface from initializing the engine a second time.
		if (!isRendererInit) {
			wrapperJinterface.initialize();

			GMTOffsetTime = TimeZone.getDefault().getRawOffset();
			
			initialTime = System.currentTimeMillis() + GMTOffsetTime;
			
			UpdateCurTime();

			wrapperJinterface.setDisplay();
			// nativePreInit fills three values: two passed on as text-view heights, and a third
			// read as a flag (nonzero means true).
			int[] textureValues = new int[3];
			nativePreInit(textureValues, WrapperJinterface.GetRealScreenWidth(), WrapperJinterface.GetRealScreenHeight());
			wrapperJinterface.setTextViewHeight(textureValues[0], textureValues[1], textureValues[2] != 0 ? true : false);
			wrapperJinterface.setTextViewAdditionalLine();
			wrapperJinterface.initTextView(activity);

			wrapperJinterface.setPixel();

			nativeInit(SystemCurrentTime, AppUpTime, wrapperJinterface.getPixel(), activity.getGyroManager().getGyro(), activity);

			mModuleManager.onCletStarted();

			isRendererInit = true;
		}

	}

	/**
	 * Sends each queued event to native code with a fresh time, then fires every timer whose fire
	 * time, less any carried lateness, has passed.
	 */
	protected void process() {
		while (!wrapperEventHandler.isEventEmpty()) {
			if (isPaused) {
				return;
			}
			EventItem event = wrapperEventHandler.getEvent();

			wrapperEventHandler.SetPointCount(event.getTouchCount());
			UpdateCurTime();

			nativeEvent(event.getType(), event.getParam1(), event.getParam2(), event.getTouchCount());
						
			// event types that release a touch point
			if (event.getType() == -2147483645 || event.getType() == -2147483642) {
				wrapperEventHandler.SetPointCount(event.getTouchCount() - 1);
			}
		}

		UpdateCurTime();
		for (int i = 0; i <= maxIndex; i++) {
			if (isPaused) {
				return;
			}			
			// Example: with a fire time of 1000, a loss of 0 and a current time of 1030, diff is
			// 30, so the timer fires.
			long diff = SystemCurrentTime[0] - firetimeList[i] + losstimeList[i];

			if (timerList[i] != 0 && diff >= 0) {
				// Zeroed before the call so a nonzero value afterwards shows that native code
				// rescheduled the timer, for example through SetTimer.
				firetimeList[i] = 0;

				nativeRender(timerList[i]);

				// a fire time still at 0 means native code did not reschedule the timer
				if (firetimeList[i] == 0) {
					timerList[i] = 0;
					intervaltimeList[i] = 0;
					firetimeList[i] = 0;
					losstimeList[i] = 0;
					// Walks maxIndex down past trailing free slots; with slots 0 and 3 in use,
					// freeing slot 3 leaves maxIndex at 0.
					if (i == maxIndex) {
						do {
							maxIndex--;
						} while (maxIndex >= 0 && timerList[maxIndex] == 0);
					}
				} else {
					if (intervaltimeList[i] != 0) {
						// Keeps the lateness for the next check; with diff 30 and an interval of
						// 100 the loss is 30, so the timer fires 30 ms before its new fire time.
						losstimeList[i] = diff % intervaltimeList[i];
					}
				}

				UpdateCurTime();
			}
		}
	}

	/**
	 * Returns the lowest free slot, raising maxIndex if that slot lies beyond it, or -1 when all
	 * 32 slots are taken.
	 */
	private int getAvailableIndex() {
		for (int i = 0; i < timerList.length; i++) {
			if (timerList[i] == 0) {
				if (maxIndex < i) {
					maxIndex = i;
				}
				return i;
			}
		}

		return -1;
	}

	/**
	 * An id already in the table has its schedule replaced; otherwise it takes a free slot. The
	 * uptime is an absolute time on the same clock as SystemCurrentTime, because process compares
	 * them directly.
	 */
	public void SetTimer(int _timer, long uptime, long interval) {
		for (int i = 0; i <= maxIndex; i++) {
			if (timerList[i] == _timer) {
				intervaltimeList[i] = interval;
				firetimeList[i] = uptime;
				losstimeList[i] = 0;
				return;
			}
		}

		int index = getAvailableIndex();
		timerList[index] = _timer;
		intervaltimeList[index] = interval;
		firetimeList[index] = uptime;
		losstimeList[index] = 0;
	}

	public void UnsetTimer(int _timer) {
		for (int i = 0; i <= maxIndex; i++) {
			if (timerList[i] == _timer) {
				timerList[i] = 0;
				intervaltimeList[i] = 0;
				firetimeList[i] = 0;
				losstimeList[i] = 0;
				// The table shrinks only when the freed slot was the highest one; otherwise the
				// scan goes on, so later slots with the same id are cleared too.
				if (i == maxIndex) {
					do {
						maxIndex--;
					} while (maxIndex >= 0 && timerList[maxIndex] == 0);
					return;
				}
			}
		}
	}

	public void UpdateCurTime() {

		SystemCurrentTime[0] = System.currentTimeMillis() + GMTOffsetTime;

		// The difference is truncated to int.
		AppUpTime[0] = (int) (SystemCurrentTime[0] - initialTime);
	}

	public void setPaused(boolean isPaused) {
		this.isPaused = isPaused;
	}

	public int getRendererState() {
		return rendererState;
	}
	
	public long GetSystemCurrentTime() {
		return SystemCurrentTime[0];
	}
	
	public int GetAppUpTime() {
		return AppUpTime[0];
	}

	public void Flush() {
	}

	public void InappPurchase() {
	}
	
	/**
	 * Runs the postponed final resume once the device is unlocked, then unregisters itself so it
	 * fires only once.
	 */
	private class CUnlockReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
				onResumeClet();
				if (unlockReceiver != null) {
					activity.unregisterReceiver(unlockReceiver);
					unlockReceiver = null;
				}
			}
		}	
	}

	private static native void nativeInit(long[] SystemCurrentTime, int[] AppPresentTime, int[] pixel, float[] gyro, Object activity);

	private static native void nativePause();

	private static native void nativeResume();

	private static native void nativeResumeClet();

	private static native void nativePreInit(int[] real_size, int swidth, int sheight);

	private static native void nativeRender(int _timer);

	private static native void nativeEvent(int event, int param1, int param2, int touch_count);

	private static native void nativeDone();

	private static native void nativeReDraw();

	private static native void nativeCheckQueueEvent();
}
