/*
 * Runs a GLSurfaceView in render-when-dirty mode and coordinates a background timer thread with
 * the GL thread. The timer thread repeatedly posts process() onto the GL queue and then waits on
 * timerSyncKey until that call has run. Pause and resume move the integer rendererState through 0
 * to 5 across the calling thread, GL-queue runnables and short-lived helper threads. onResume and
 * onResumeClet poll that state, and the timer thread stays parked while isPaused is true until
 * onResumeClet wakes it.
 */
package com.daldavel.wrapper;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WrapperDirtyRenderer extends WrapperRenderer {

	/**
	 * Shared lock for the timer handshake; isTimerThreadWait is set inside the lock just before
	 * wait(), so a notifier that first sees the flag and then takes the lock always finds the
	 * timer thread already waiting.
	 */
	private static final Object timerSyncKey = new Object();
	private static boolean isTimerThreadWait = false;	
	private Thread timerThread = new Thread() {
		public void run() {
			while (true) {
				// While paused, the timer thread parks here until onResumeClet notifies it;
				// isFinish is checked first so the loop can end instead of parking.
				if (isPaused) {
					if (isFinish) { break; }
					
					synchronized (timerSyncKey) {
						try {
							isTimerThreadWait = true;
							timerSyncKey.wait();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				wrapperView.queueEvent(new Runnable() {
					public void run() {						
						// Spins until the timer thread has set the flag in its synchronized block
						// below; because wait() releases the lock, this notify cannot be lost.
						while (!isTimerThreadWait) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}						
						synchronized (timerSyncKey) {
							process();								
							timerSyncKey.notify();							
							isTimerThreadWait = false;
						}
					}
				});
				
				// Gives one process() call per cycle: the thread waits until the queued runnable
				// has run, then sleeps 5 ms before posting again.
				synchronized (timerSyncKey) {
					try {
						isTimerThreadWait = true;
						timerSyncKey.wait();						
						Thread.sleep(5);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	public WrapperDirtyRenderer(GLSurfaceView wrapperView, WrapperActivity activity) {
		super(wrapperView, activity);
		// Frames are drawn only when requestRender is called, through Flush.
		this.wrapperView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

/*
 * Lifecycle Events
 */	
	
	@Override
	public void onPause() {		
		if (rendererState == 6) { return; }
		// Blocks the caller, polling every 300 ms, until onSurfaceCreated has set isRendererInit.
		while (!isRendererInit) {
			try {
				Thread.sleep(300);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// already paused
		if (rendererState == 2) { return; }
		
		// Without texture storage the renderer is destroyed rather than paused.
		if (!WrapperJinterface.GetTexStoreEnable()) {
			onDestroy();
			return;
		}		
	
		// Discards queued touch events so none are handled after resume.
		while (!wrapperEventHandler.isEventEmpty()) {			
			wrapperEventHandler.getEvent();			
		}
		
		// State 0 means pause is queued, 1 means native pause ran on the GL thread, and 2 means
		// the view is paused; the last step runs on a new thread so the GL event returns first.
		rendererState = 0;
		wrapperView.queueEvent(new Runnable() {
			public void run() {
				onNativePause();
				rendererState = 1;
				new Thread(new Runnable() {
					public void run() {						
						wrapperView.onPause();						
						wrapperView.setOnTouchListener(null);						
						isPaused = true;
						rendererState = 2;						
					}
				}).start();
			}
		});
	}

	@Override
	public void onResume() {
		// wait until a pending pause has completed
		while (rendererState == 0 || rendererState == 1) {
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
				
		if (isPaused) {	
			rendererState = 3;			
	
			rendererState = 3;
	
			new Thread(new Runnable() {
				public void run() {					
					mIsConfirmQueueEvent = false;
					// Reposts CheckQueueEvent every 300 ms until mIsConfirmQueueEvent becomes
					// true.
					while (!mIsConfirmQueueEvent) {							
						try {
							Thread.sleep(300);
						} catch (Exception e) {
							e.printStackTrace();
						}
						wrapperView.queueEvent(new Runnable() {
							public void run() { CheckQueueEvent(); }
						});
					}
	
					// A pause that completed in the meantime (state 2) cancels this resume.
					if ( rendererState == 2 ) { return; }
					
					wrapperView.queueEvent(new Runnable() {
						public void run() {
							onNativeResume();									
							rendererState = 4;
							processResumeClet();
						}
					});					
				}
			}).start();					
		} // end of if (isPaused)
	}
	
	@Override
    public void onResumeClet() {
		if (isPaused) {
			new Thread() {
				public void run() {
					while (true) {
						try {
							Thread.sleep(300);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// State 2 abandons the wait; state 4 (native resume done) queues the clet
						// resume, and isResumeCletAddQueue stops a second poller from queueing it
						// twice.
						if (rendererState == 2) { break; }
						if (rendererState == 4) {
	
							if (WrapperRenderer.isResumeCletAddQueue) { return; }
							WrapperRenderer.isResumeCletAddQueue = true;

							wrapperView.queueEvent(new Runnable() {
								public void run() {
									// Holds the GL thread until the app reports it is running.
									while (!wrapperData.isAppRunning()) {
										try {
											Thread.sleep(300);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
	
									onNativeResumeClet();								
									rendererState = 5;
	
									isPaused = false;
									
									// wake the timer thread
									while (!isTimerThreadWait) {
										try {
											Thread.sleep(50);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}						
									synchronized (timerSyncKey) {
										timerSyncKey.notify();							
										isTimerThreadWait = false;
									}
									WrapperRenderer.isResumeCletAddQueue = false;
								}
							});
							break;							
						}
					}
				}
			}.start();
		}
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}	
	
/*
 * GLSurfaceView.Renderer methods
 */	
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// The guard keeps a recreated surface from starting timerThread again, since calling
		// Thread.start twice throws IllegalThreadStateException.
		if (!isRendererInit) {
			super.onSurfaceCreated(gl, config);			
	
			timerThread.start();
			
			isRendererInit = true;
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {}	

	@Override
	public void onDrawFrame(GL10 gl) {}

/*
 * Internal methods
 */	
	
	/**
	 * Request render, call this method when need render.
	 */
	@Override
	public void Flush() {
		wrapperView.requestRender();
	}		
}
