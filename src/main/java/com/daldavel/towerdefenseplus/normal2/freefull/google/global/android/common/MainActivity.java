/*
 * Hosts the game on Android. Its static block loads the native libraries. onCreate builds one
 * ViewEx around a new SurfaceView, then creates the active-user, promotion, offerwall, Peppermint,
 * in-app and push modules against it, keeping each in a static field. Those setters read the
 * static activity and viewEx fields, so both must be set first. After the modules are created,
 * nativeInit runs and WrapperUserDefined receives this activity. Most lifecycle and result
 * callbacks are also forwarded to HiveActivity: before super while pausing, stopping or being
 * destroyed, and after super otherwise.
 */
package com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.hivepromotion.PromotionJNI;
import com.daldavel.module.inappv4.InAppV4;
import com.daldavel.module.mercury.Mercury;
import com.daldavel.module.offerwall.Offerwall;
import com.daldavel.module.push.Push;
import com.daldavel.module.view.SurfaceViewWrapper;
import com.daldavel.peppermint.HubBridge;
import com.daldavel.wrapper.WrapperUserDefined;
import com.daldavel.wrapper.kernel.CWrapperActivity;
import com.galvivo.HiveActivity;

public class MainActivity extends CWrapperActivity {
	static {
		// A missing openal library is swallowed and tolerated, whereas a failure to load game
		// propagates and aborts class initialization.
		try { System.loadLibrary("openal"); } catch (UnsatisfiedLinkError e) { }
		System.loadLibrary("game");
		mainactivity = null;
	}
	private CUserDefined mUserDefined = null;
	public static MainActivity mainactivity = null;
	public boolean isRegisterObserver=false;
	
	/**
	 * Module references are static, so they are shared by every instance and overwritten by each
	 * onCreate.
	 */
	static ActiveUser activeuser;
	static ViewEx viewEx;
	static Activity activity;
	static Mercury mercury;
	static PromotionJNI promotionJNI;
	static Offerwall offerwall;
	static HubBridge hubBridge;
	static InAppV4 inappV4;
	static Push push;
	
	public static void setActiveUser() {
		// Passes the inherited mActivity rather than the activity field; like the other setters,
		// it needs viewEx already assigned.
		activeuser=new ActiveUser(mActivity, viewEx);
	}
	public static void setMercury() {
		mercury = new Mercury(activity, viewEx);
	}
		 
	public static void setOfferwall() {
		 offerwall=new Offerwall(activity, viewEx);
	}
	
	public static void setPush() {
		// Push 모듈 인스턴스를 생성합니다.
		push = Push.getInstance(activity);
		
		// Push 수신 받을 뷰를 등록합니다.
		push.setUseCLibrary(viewEx);
	}

	// 허브 플러그인 초기화 부분
	public static void setHivePromotion() {
		System.out.println("setHivePromotion 실행--------------------------------------");
		promotionJNI = new PromotionJNI(mActivity, viewEx);
	}
	
	// 허브 인앱플러그 초기화 부분
	public static void setInAppV4() {
			inappV4 = new InAppV4(viewEx); 
	}
	
	// 허브 펩퍼민트 초기화 부분
	public static void setPeppermint() {
		System.out.println("setPeppermint 실행--------------------------------------");
		// Peppermint Extend Modules
		HubBridge.hubInitializeJNI(activity);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		System.out.println("OnCreate 실행--------------------------------------");
		super.onCreate(savedInstanceState);
		
		// Must precede the set* calls below, which pass this static field to the modules.
		activity = this;
		HiveActivity.onCreate(this, savedInstanceState); // 허브
		
		SurfaceView surfaceView = new SurfaceView(this);
		// Every module gets this same view, so anything they queue through it runs at once on the
		// calling thread.
		viewEx = new ViewEx(surfaceView);
		setActiveUser();
		setHivePromotion();
		setOfferwall();
		setPeppermint();
		setInAppV4();
		setPush();
		
		nativeInit();
		// WrapperUserDefined's static dialog, intent and audio helpers dereference this activity,
		// so calling them before this registration fails.
		WrapperUserDefined.getInstance().setActivity(this);
		mUserDefined = new CUserDefined(mActivity, mGLSurfaceView);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		System.out.println("onConfigurationChanged 실행--------------------------------------");
		super.onConfigurationChanged(newConfig);

		Log.v("GYUT TEST", "GYUT TEST : onConfigurationChanged");
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		System.out.println("onRequestPermissionsResult 실행--------------------------------------");
		// super is not called here; the permission result goes only to HiveActivity.
		HiveActivity.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}
	
	// 허브 Activity Life Cycle 함수들
	@Override
	protected void onStart() {
		System.out.println("onStart 실행--------------------------------------");
		super.onStart();
		HiveActivity.onStart(this);
	}

	@Override
	protected void onPause() {
		System.out.println("onPause 실행--------------------------------------");
		HiveActivity.onPause(this);
      super.onPause();
      Log.v("GYUT TEST", "GYUT TEST : onPause");
	}

	@Override
	protected void onResume() {
		System.out.println("onResume 실행--------------------------------------");
		super.onResume();
		HiveActivity.onResume(this);
		Log.v("GYUT TEST", "GYUT TEST : onResume");
	}

	@Override
	protected void onStop() {
		System.out.println("onStop 실행--------------------------------------");
		HiveActivity.onStop(this);
		super.onStop();
		Log.v("GYUT TEST", "GYUT TEST : onStop");
	}

	@Override
	public void onDestroy() {
	    System.out.println("onDestroy 실행--------------------------------------");
		HiveActivity.onDestroy(this);
    	super.onDestroy();
    	Log.v("GYUT TEST", "GYUT TEST : onDestroy");
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		System.out.println("onWindowFocusChanged 실행--------------------------------------");
		super.onWindowFocusChanged(hasFocus);
		HiveActivity.onWindowFocusChanged(this, hasFocus);
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
       System.out.println("onNewIntent 실행--------------------------------------");
    	super.onNewIntent(intent);
    	HiveActivity.onNewIntent(this, intent);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("onActivityResult 실행--------------------------------------");
        super.onActivityResult(requestCode, resultCode, data);
        HiveActivity.onActivityResult(this, requestCode, resultCode, data);
        // Request code 1000000 is taken as Mercury's playback result; the null check skips the
        // call when no Mercury instance exists.
        if (requestCode == 1000000 && Mercury.instance != null) Mercury.instance.onPlaybackFinish(); // Mercury's video screen ended
	}

	// Runs queued events immediately on the calling thread.
	class ViewEx extends SurfaceViewWrapper {

		public ViewEx(SurfaceView surfaceView) {
			super(surfaceView);
		}

		/**
		 * Runs the Runnable synchronously instead of queueing it, so the caller blocks until it
		 * finishes and any exception it throws reaches the caller.
		 */
		@Override
		public void queueEvent(Runnable r) {
			r.run();
		}
		
	}
	
    /**
     * Implemented natively and bound through JNI from the libraries loaded in the static block.
     */
    private native void nativeInit();
}
