/*
 * Builds analytics records as JSON and forwards them to the AnalyticsLogTransfer singleton, with
 * this class itself used as a singleton. Each send method sets a "category" key naming the record
 * type and adds its fields. When ConfigurationV1.getUseLog() is on, it prints the payload, and
 * then it hands the object to sendAnalyticsHiveLog. A user-entry funnel record goes out at most
 * once per section value, tracked in an in-memory set. onResume and onPause ask the transfer to
 * reload saved logs and to save and clear them.
 */
package com.galvivo.v1.impl;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.galvivo.v1.ConfigurationV1;
import com.galvivo.v1.impl.analytics.AnalyticsLogTransfer;

import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsImpl {

	/**
	 * Funnel steps with the numeric section id each one reports; the number, not the name, goes
	 * into the record and into the duplicate check.
	 */
	public enum FunnelsTrack {
		CREATE_ANALYTICS_ID(400),
		PERMISSION_POPUP(410),
		NOTICE_POPUP(420),
		AGREEMENT_POPUP(430),
		SELECT_SERVER(500),
		SERVER_MAINTENANCE_POPUP(600),
		ADDITIONAL_DOWNLOAD(700),
		ADDITIONAL_DOWNLOAD_COMPLETE(800),
		LOGIN(900),
		PROMOTION_BANNER(1000);

		private int value;

		FunnelsTrack(int i) {
			value = i;
		}

		public int getValue() {
			return value;
		}
	}

	private static final AnalyticsImpl analyticsImpl = new AnalyticsImpl();
	/**
	 * Section values whose record was handed to the transfer; never cleared, so each section is
	 * sent once per process.
	 */
	private HashSet<String> usedFunnelStrings = new HashSet<>();
	private AnalyticsImpl() {
		// Only obtains the transfer singleton; the transfer's initialize() runs when initialize()
		// here is called.
		AnalyticsLogTransfer.getInstance();
	};
	public static AnalyticsImpl getInstance() {
		return analyticsImpl;
	}
	public void initialize() {
		AnalyticsLogTransfer.getInstance().initialize();
	}
	public boolean sendAnalyticsLog(Map<String, Object> mapAnalyticsLog) {
		return AnalyticsLogTransfer.getInstance().sendAnalyticsLog(mapAnalyticsLog);
	}

	public boolean sendAnalyticsLog(JSONObject jsonAnalyticsLog) {
		return AnalyticsLogTransfer.getInstance().sendAnalyticsLog(jsonAnalyticsLog);
	}

	public boolean sendAnalyticsHiveLog(JSONObject jsonAnalyticsLog) {
		return AnalyticsLogTransfer.getInstance().sendAnalyticsHiveLog(jsonAnalyticsLog);
	}

	/**
	 * Turns the step's number into its decimal string, e.g. LOGIN becomes "900", and sends it
	 * without a tag3.
	 */
	public static void sendUserEntryFunnelsLogs(FunnelsTrack track) {
		AnalyticsImpl.getInstance().sendUserEntryFunnelsLogs("" +  track.getValue(), null);
	}

	/**
	 * Null, empty or already-sent values return early. The value must parse as an int: "900" gives
	 * sectionId 900, while "abc" throws NumberFormatException, which is caught, so nothing is sent
	 * and nothing is recorded.
	 */
	public void sendUserEntryFunnelsLogs(String value, String tag3Value) {
		if (TextUtils.isEmpty(value)) {
			if (ConfigurationV1.getUseLog())
				Log.d("HIVEConfiguration", "[AnalyticsImpl] sendUserEntryFunnelsLogs funnelTrack is empty.");
			return;
		}
		if (usedFunnelStrings.contains(value)) {
			if (ConfigurationV1.getUseLog())
				Log.d("HIVEConfiguration", "[AnalyticsImpl] sendUserEntryFunnelsLogs funnelTrack is duplicated.");
			return;
		}
		try {
			JSONObject jsonAnalyticsLog = new JSONObject();
			jsonAnalyticsLog.put("category", "hive_user_entry_log");
			jsonAnalyticsLog.put("sectionId", Integer.valueOf(value));
			// tag3 is left out entirely when null or empty rather than written as an empty string.
			if (!TextUtils.isEmpty(tag3Value))
				jsonAnalyticsLog.put("tag3", tag3Value);
			if (ConfigurationV1.getUseLog())
				Log.d("HIVEConfiguration", "[AnalyticsImpl] sendUserEntryFunnelsLogs data : " + jsonAnalyticsLog.toString());
			sendAnalyticsHiveLog(jsonAnalyticsLog);

			// Added only after the hand-off, whatever boolean sendAnalyticsHiveLog returns, so a
			// failed parse above leaves the value free to be tried again.
			usedFunnelStrings.add(value);
		} catch (JSONException e) {
			if (ConfigurationV1.getUseLog())
				e.printStackTrace();
		} catch (NumberFormatException e) {
			if (ConfigurationV1.getUseLog())
				e.printStackTrace();
		}
	}

	/**
	 * The send sits outside the try, so after a JSONException the partly filled object is still
	 * sent.
	 */
	public void sendSessionTimespan(final long sessionStart, final long sessionLength) {
		JSONObject jsonAnalyticsLog = new JSONObject();
		try {
			jsonAnalyticsLog.put("category", "hive_session_timespan");
			jsonAnalyticsLog.put("session_start", sessionStart);
			jsonAnalyticsLog.put("session_length", sessionLength);
			if (ConfigurationV1.getUseLog())
				Log.d("HIVEConfiguration", "[AnalyticsImpl] sendSessionTimespan data : " + jsonAnalyticsLog.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendAnalyticsHiveLog(jsonAnalyticsLog);
	}

	/**
	 * Carries only the category key, so the record's presence is the whole event.
	 */
	public void sendLoginServerSelectLog() {
		JSONObject jsonAnalyticsLog = new JSONObject();
		try {
			jsonAnalyticsLog.put("category", "hive_login_server_select_log");
			if (ConfigurationV1.getUseLog())
				Log.d("HIVEConfiguration", "[AnalyticsImpl] sendLoginServerSelectLog data : " + jsonAnalyticsLog.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendAnalyticsHiveLog(jsonAnalyticsLog);
	}

	public void sendClientEmulatorBaseDataLog(String isEmulator, String baseData) {
		JSONObject jsonAnalyticsLog = new JSONObject();
		try {
			jsonAnalyticsLog.put("category", "hive_client_emulator_base_data_log");
			jsonAnalyticsLog.put("emulator", isEmulator);
			jsonAnalyticsLog.put("baseData", baseData);
			if (ConfigurationV1.getUseLog())
				Log.d("HIVEConfiguration", "[AnalyticsImpl] sendClientEmulatorBaseDataLog data : " + jsonAnalyticsLog.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendAnalyticsHiveLog(jsonAnalyticsLog);
	}

	public int remainAnalyticsLogCount() {
		if (ConfigurationV1.getUseLog())
			Log.d("HIVEConfiguration", "[AnalyticsImpl] remainAnalyticsLogCount : " + AnalyticsLogTransfer.getInstance().remainLogCount());
		return AnalyticsLogTransfer.getInstance().remainLogCount();
	}

	public void onResume(Activity activity) {
		if (ConfigurationV1.getUseLog())
			Log.d("HIVEConfiguration", "[AnalyticsImpl] onResume");
		AnalyticsLogTransfer.getInstance().loadSavedLog();
	}

	public void onPause(Activity activity) {
		if (ConfigurationV1.getUseLog())
			Log.d("HIVEConfiguration", "[AnalyticsImpl] onPause");
		AnalyticsLogTransfer.getInstance().saveAndClearLog();
	}

	/**
	 * True when Class.forName resolves the name; any Exception, such as ClassNotFoundException,
	 * gives false.
	 */
	private boolean isExistClass(String className) {
		boolean isExistState = false;
		try {
			Class.forName(className);
			isExistState = true;
		} catch (Exception e) {
			isExistState = false;
		}
		return isExistState;
	}
}
