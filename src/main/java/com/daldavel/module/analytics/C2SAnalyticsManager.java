/*
 * Wraps a shared analytics client behind one eagerly created instance. setup stores the activity,
 * passes it to the configuration and initializes AnalyticsImpl. After that, onResume and onPause
 * forward lifecycle events only if setup succeeded. Funnel log calls pass straight through without
 * that check. getServerUrl picks one of three decoded endpoint URLs from the module's current
 * server state.
 */
package com.daldavel.module.analytics;

import android.app.Activity;

import com.daldavel.module.manager.ModuleManager;
import com.galvivo.v1.Configuration;
import com.galvivo.v1.ConfigurationV1;
import com.galvivo.v1.impl.AnalyticsImpl;

public class C2SAnalyticsManager {
	final static C2SAnalyticsManager _instance = new C2SAnalyticsManager();
	
	/**
	 * Decoded once at class load, so ModuleManager must already be usable the first time this
	 * class is touched.
	 */
	final static String ANALYTICS_TEST_SERVER = ModuleManager.getInstance().getUrlFromEncoding("687474703a2f2f746573742d616e616c79746963732d6c6f672e77697468686976652e636f6d");
	final static String ANALYTICS_SANDBOX_SERVER = ModuleManager.getInstance().getUrlFromEncoding("68747470733a2f2f73616e64626f782d616e616c79746963732d6c6f672e77697468686976652e636f6d");
	final static String ANALYTICS_REAL_SERVER = ModuleManager.getInstance().getUrlFromEncoding("68747470733a2f2f616e616c79746963732d6c6f672e77697468686976652e636f6d");
	
	Activity activity;
	boolean isInit = false;
	
	public static C2SAnalyticsManager getInstance() {
		return _instance;
	}
	
	public void setup(Activity activity) {
		// Stored before the null check, so setup(null) turns off lifecycle forwarding below but
		// leaves isInit as it was.
		this.activity = activity;
		
		if(activity == null)
			return;
		
		ConfigurationV1.setMainActivity(activity);
		
		AnalyticsImpl.getInstance().initialize();
		
		isInit = true;
	}
	
	public void setup(Activity activity, boolean useLog) {
		// Set before setup runs, so the flag is already in place when AnalyticsImpl is
		// initialized.
		ConfigurationV1.setUseLog(useLog);
		
		setup(activity);
		Configuration.setActivity(activity);
	}
	
	public void onResume() {
		if(activity != null && isInit)
			AnalyticsImpl.getInstance().onResume(activity);
	}
	
	public void onPause() {
		if(activity != null && isInit)
			AnalyticsImpl.getInstance().onPause(activity);
	}
	
	public void sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack step) {
		AnalyticsImpl.sendUserEntryFunnelsLogs(step);
	}
	
	public void sendUserEntryFunnelsLogs(String step, String reason) {
		AnalyticsImpl.getInstance().sendUserEntryFunnelsLogs(step, reason);
	}
	
	public static String getServerUrl() {
		ModuleManager.SERVER_STATE serverStatus = ModuleManager.getInstance().getServerState();
		
		switch(serverStatus) {
		case STAGING_SERVER:
			return ANALYTICS_TEST_SERVER; // Staging server url
		case SANDBOX_SERVER:
			return ANALYTICS_SANDBOX_SERVER; // Sandbox server url
		case LIVE_SERVER:
			return ANALYTICS_REAL_SERVER; // Live server url
		default:
			return ANALYTICS_REAL_SERVER; // Realserver url			
		}
	}
}
