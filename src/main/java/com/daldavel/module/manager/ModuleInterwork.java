/*
 * Sends scheme strings whose URI host is hiveinterwork to one static listener, along with the
 * module the call came from. setHiveInterworkListener must run before processHiveInterwork: with
 * no listener set, the call throws, and the catch turns that into a false return.
 */
package com.daldavel.module.manager;

import android.net.Uri;
import android.text.TextUtils;

import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

public class ModuleInterwork {
	
	/**
	 * Each constant carries its lowercase name as a string, read through getValue.
	 */
	public enum MODULE_NAME {
		SOCIAL("social"), MERCURY("mercury"), OFFERWALL("offerwall"), GAME("game");
		
		private String value;
		
		private MODULE_NAME(String value) {
			setValue(value);
		}
		
		public String getValue() {
			return value;
		}
		
		private void setValue(String value) {
			this.value = value;
		}
	}
	
	public interface OnProcessHiveInterwork {
		public void onProcessHiveInterwork(MODULE_NAME from, String scheme);
	}
	
	private static Logger logger = LoggerGroup.createLogger(Constants.TAG);
	/**
	 * Shared by all callers; each set call replaces the previous listener.
	 */
	private static OnProcessHiveInterwork interworkListener;
	
	/**
	 * Private, so the class is used only through its static methods.
	 */
	private ModuleInterwork() {
	}
	
	/** hiveinterwork scheme 처리 호출 **/
	public static boolean processHiveInterwork(MODULE_NAME from, String scheme) {
		logger.d("[processHiveInterwork] from: " + from + ", scheme: "
				+ scheme);
		try {
			Uri uri = Uri.parse(scheme);
			if (TextUtils.equals(uri.getHost(), "hiveinterwork")) {
				String path = uri.getPath();
				path = TextUtils.substring(path, 1, path.length());
				// The listener receives the original scheme string unchanged.
				interworkListener.onProcessHiveInterwork(from, scheme);
				return true;
			} else {
				logger.d("[processHiveInterwork] not hiveinterwork scheme.");
				return false;
			}
		} catch(Exception e) {
			logger.d("[processHiveInterwork] exception: " + e.toString());
			e.printStackTrace();
			return false;
		}
	}
	
	public static void setHiveInterworkListener(OnProcessHiveInterwork l) {
		logger.d("[processHiveInterwork] setHiveInterworkListener");
		interworkListener = l;
	}
}
