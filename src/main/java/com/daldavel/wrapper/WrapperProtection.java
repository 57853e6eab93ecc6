/*
 * Checks whether any app on a blocklist of package names is running. If one is, it shows an alert
 * the user cannot cancel and ends the process five seconds later. The constructor gets the first
 * blocklist and a check-type bit set from native code, and getDataFromWeb can later replace the
 * list from a server reply and run the check again. excute runs up to three scans (processes,
 * tasks and services), each turned on by its own bit in mType[0].
 */
package com.daldavel.wrapper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WrapperProtection {

	/**
	 * Bit flags tested against mType[0]; for example, a value of 5 (binary 101) turns on the
	 * process and service scans and skips the task scan.
	 */
	private static final int MemoryHackCheckType_Process = (1<<0);
	private static final int MemoryHackCheckType_Task = (1<<1);
	private static final int MemoryHackCheckType_Service = (1<<2);

	private Activity mActivity = null;

	private AlertDialog mResultDialog = null;
	private String[] mHackAppList = null;
	/**
	 * One-element array that gives the native initializer a slot to write into; only index 0 is
	 * read.
	 */
	private int[] mType = new int[1];

	/**
	 * 생성자
	 * 
	 * @param activity
	 */
	public WrapperProtection(Activity activity){
		mActivity = activity;
		// Passes the current time in milliseconds and casts the returned Object array to the
		// starting blocklist.
		mHackAppList = (String[]) nativeHackAppDataInitialize(System.currentTimeMillis(), mType);
	}

	/**
	 * 가동중인 메모리 해킹앱이 있는지 탐색하고 결과에따라 다이얼로그를 생성
	 * 
	 * @param 없음
	 * @return 결과
	 */
	public boolean excute(){
		ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
		// The || short-circuits, so the later scans are skipped once one matches; 50 caps how many
		// tasks and services are requested.
		if ((checkRunningProcess(am) == true) || (checkTask(am, 50) == true) || (checkRunningService(am, 50) == true)){
			showDialogAndExit();

			return true;
		}

		return false;
	}

	/**
	 * 웹서버에 접속하여 해킹앱 리스트를 요청
	 * 
	 * @param 없음
	 * @return 없음
	 */
	public void getDataFromWeb(){
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					HttpClient client = new DefaultHttpClient();
					String postURL = "https://s.vendor.example/common/protect/check.c2s";
					HttpPost post = new HttpPost(WrapperData.serverUrl(postURL));

					HttpParams params = post.getParams();
					HttpConnectionParams.setConnectionTimeout(params, 30000);
					HttpConnectionParams.setSoTimeout(params, 30000);

					HttpResponse response = client.execute(post);
					HttpEntity resEntity = response.getEntity();
					String _response = EntityUtils.toString(resEntity);

					JSONObject result = new JSONObject(_response);
					// period arrives in seconds; for example, 3600 gives now plus 3,600,000 ms,
					// which is passed to native code as an absolute time.
					long period = System.currentTimeMillis()+result.getInt("period")*1000;

					JSONArray jsonArray = result.getJSONArray("packagename");
					String[] appList = new String[jsonArray.length()];
					for (int i=0; i<jsonArray.length(); i++)
					{
						appList[i] = jsonArray.getString(i);
					}
					// An exception while fetching or parsing leaves the previous list in place;
					// after the swap, excute rescans on this worker thread, and the dialog is
					// still posted to the UI thread.
					mHackAppList = appList;
					nativeSetHackAppData(mHackAppList, period);

					// check and show dialog
					excute();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	private boolean checkRunningProcess(ActivityManager am){
		if ((mType[0] & MemoryHackCheckType_Process) == 0)
			return false;

		List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
		for (int i=0; i<procList.size(); i++){
			for (int j=0; j<mHackAppList.length; j++){
				// subSequence(0, length) is the whole entry, so this is a plain substring test:
				// the entry com.x matches the process com.x:remote.
				if (procList.get(i).processName.contains(mHackAppList[j].subSequence(0, mHackAppList[j].length()))){
					return true;
				}
			}
		}

		return false;
	}

	private boolean checkRunningService(ActivityManager am, int maxLimit){
		if ((mType[0] & MemoryHackCheckType_Service) == 0)
			return false;

		List<ActivityManager.RunningServiceInfo> procList = am.getRunningServices(maxLimit);
		for (int i=0; i<procList.size(); i++){
			ActivityManager.RunningServiceInfo procInfo = procList.get(i);
			for (int j=0; j<mHackAppList.length; j++){
				if (procList.get(i).service.getPackageName().contains(mHackAppList[j].subSequence(0, mHackAppList[j].length()))){
					return true;
				}
			}
		}

		return false;
	}

	private boolean checkTask(ActivityManager am, int maxLimit){
		if ((mType[0] & MemoryHackCheckType_Task) == 0)
			return false;

		List<ActivityManager.RunningTaskInfo> procList = am.getRunningTasks(maxLimit);
		for (int i=0; i<procList.size(); i++){
			for (int j=0; j<mHackAppList.length; j++){
				// Matches against the package of each task's top activity.
				if (procList.get(i).topActivity.getPackageName().contains(mHackAppList[j].subSequence(0, mHackAppList[j].length()))){
					return true;
				}
			}
		}

		return false;
	}

	public void showDialogAndExit(){
		// Only the first detection builds the dialog, because mResultDialog stays set afterwards.
		if (mResultDialog == null){
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					int icon = mActivity.getResources().getIdentifier("alert_dialog_icon", "drawable", mActivity.getPackageName());
					int content = mActivity.getResources().getIdentifier("util_context", "string", mActivity.getPackageName());

					AlertDialog.Builder alert_confirm = new AlertDialog.Builder(mActivity);
					alert_confirm.setTitle("Memory Hack Application Detected");
					alert_confirm.setIcon(icon);
					alert_confirm.setMessage(content);

					// 취소 불가
					alert_confirm.setCancelable(false);
					mResultDialog = alert_confirm.create();
					mResultDialog.show();
					// Exit after 5 sec
					new Thread(new Runnable() {
						public void run() {
							try {
								// After 5000 ms the dialog is dismissed and System.exit(0) ends
								// the process, even if the sleep was interrupted.
								Thread.sleep(5000);
							} catch (Exception e) {
								e.printStackTrace();
							}
							mResultDialog.dismiss();
							System.exit(0);
						}
					}).start();

				}
			});
		}
	}

	private native Object[] nativeHackAppDataInitialize(long srcTime, int[] type);
	private native void nativeSetHackAppData(String[] appList, long period);
}
