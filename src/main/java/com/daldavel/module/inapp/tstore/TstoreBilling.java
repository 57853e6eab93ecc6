/*
 * Implements the billing operations of DefaultBilling on top of the IapPlugin payment library.
 * Initialization fetches the product list, purchases and restores are sent as asynchronous plugin
 * requests, and results are posted back through resultPostInApp. A purchase outcome is not
 * reported from the plugin callback: setDB writes it as a BillingDatabase row and sets
 * isCBSuccess, and resume(), iapStoreStart() or iapBuyItem() later hand that row to
 * processPurchasedData. That method may first verify the receipt with a server on a background
 * thread. Finished rows become log rows, which sendLog uploads on its own thread, and one static
 * progress dialog is shown and dismissed around each request.
 */
package com.daldavel.module.inapp.tstore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;

import com.daldavel.module.inapp.DefaultBilling;
import com.daldavel.module.inapp.InApp;
import com.daldavel.module.inapp.InAppCallback;
import com.daldavel.module.manager.ModuleManager;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.dodo.ProcessType;
import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.helper.PaymentParams;
import com.skplanet.dodo.pdu.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TstoreBilling extends DefaultBilling {

	/**
	 * Copied into VERSION by the constructor and sent as "libver" in every server post built by
	 * strPostDataBuilder.
	 */
	public static final String Ver = "2.17.4";
	/**
	 * Set only when the product info response returns code "0000". iapRestoreItem refuses to run
	 * until then, and iapUninitialize clears it.
	 */
	private boolean isSuccessInitialize = false;
	/**
	 * Set by setDB whenever a payment callback stores a result. resume() uses it to run
	 * processPurchasedData once, then clears it.
	 */
	private boolean isCBSuccess = false;
	/**
	 * True between iapStoreStart and iapStoreEnd. iapRestoreItem does nothing outside that window.
	 */
	private boolean isStore = false;

	private IapPlugin mPlugin = null;
	/**
	 * Products from the last successful product info response. requestPurchaseHistory reads it to
	 * find which ids are non-consumable.
	 */
	private List<Response.Product> productList = null;

	/**
	 * Each callback field holds the listener of its in-flight request and is set back to null when
	 * that request finishes or fails to start.
	 */
	private IapPlugin.RequestCallback requestProductInfoCallback = null;
	private IapPlugin.RequestCallback requestPaymentCallback = null;
	private IapPlugin.RequestCallback requestPurchaseHistoryCallback = null;

	/**
	 * Static, so one dialog is shared by every instance. It is created and dismissed only on the
	 * UI thread, through ProgressDialogShow and ProgressDialogDismiss.
	 */
	private static ProgressDialog progressDialog;

	/**
	 * Static worker threads. processPurchasedData and sendLog each skip starting a new thread
	 * while theirs is still alive, so at most one of each runs at a time.
	 */
	private static Thread sendThread;
	private static Thread logThread;

	public TstoreBilling(Activity activity) {
		super(activity);

		VERSION = Ver;
	}

	/**
	 * Stores the settings and returns 1 at once. The plugin is created and product info requested
	 * later on the UI thread. The real outcome therefore arrives only through the product info
	 * callback: a result 1 post with the item list, or only a log line on failure.
	 */
	@Override
	protected int iapInitialize(String[] products, String appid, boolean isAutoVerify, long ref) {

		LogI("initialize");

		// param setting
		this.appid = appid;
		this.autoVerify = isAutoVerify;
		CallBackRef = ref;

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				// check server type
				if(InApp.getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER)
				{
					// Sandbox and staging both use the "development" plugin mode; any other server
					// state uses "release".
					mPlugin = getPlugin(true);
				}
				else if(InApp.getServerState() == ModuleManager.SERVER_STATE.STAGING_SERVER)
				{
					mPlugin = getPlugin(true);
				}
				else
				{
					mPlugin = getPlugin(false);
				}
				// Must follow the assignment above, since requestProductInfo sends through
				// mPlugin.
				requestProductInfo();
			}
		});

		return 1;
	}

	/**
	 * Resets the store and init flags, the cached product list, callback ref and app id, then
	 * exits the plugin. After this, iapRestoreItem reports an initialize error until a new product
	 * info load succeeds.
	 */
	@Override
	protected void iapUninitialize() {

		LogI("uninitialize");
		isStore = false;
		isSuccessInitialize = false;
		productList = null;

		CallBackRef = 0L;
		appid = "";

		if (mPlugin != null) {
			mPlugin.exit();
		}
	}

	/**
	 * Reads pending purchase rows and log rows, then closes the database before any work starts. A
	 * pending purchase takes priority: a notice is shown and the row is processed. Logs are sent
	 * only when no purchase row exists.
	 */
	@Override
	protected void iapStoreStart() {

		LogI("StoreStart");
		isStore = true;

		final BillingDatabase db = new BillingDatabase(activity.getApplicationContext());

		final String[][] purchasedData = db.getPurchaseData();
		final String[][] logData = db.getLogData();

		db.close();

		if (purchasedData != null && purchasedData.length > 0) {
			LogI("StoreStart - Found previous progress.");

			showPreviousProgressInfoDialog(activity, new Runnable() {

				@Override
				public void run() {

					processPurchasedData();
				}
			});
		} else if (logData != null && logData.length > 0) {

			sendLog();
		}
	}

	/**
	 * Only flushes queued log rows. Pending purchase rows stay in the database for the next store
	 * start, purchase or resume.
	 */
	@Override
	protected void iapStoreEnd() {

		LogI("StoreEnd");
		isStore = false;

		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());

		String[][] logData = db.getLogData();

		db.close();

		if (logData != null && logData.length > 0) {

			sendLog();
		}
	}

	/**
	 * Requires an open store and a successful product info load. With the store open but init
	 * failed, it posts result 3 with c2s error "15". The history request itself runs on the UI
	 * thread.
	 */
	@Override
	protected void iapRestoreItem(final String uid) {

		LogI("RestoreItem");

		if (!isStore) {
			LogI("not in Store");
			return;
		}

		if (!isSuccessInitialize) {
			LogI("initialize failed");
			resultPostInApp(3, "", 0, uid, "", new InAppCallback.ErrorStateValue("c2s", "15", "Initialize setup error."));
			return;
		}

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				requestPurchaseHistory(uid);
			}
		});
	}

	/**
	 * If a stored purchase row is still pending, that row is processed and this purchase is not
	 * started. Otherwise the request fields are packed into a Bundle and sent on the UI thread. A
	 * null pinfo becomes "" here, which checkValidation later rejects, so pinfo must be non-empty
	 * for a purchase to go out.
	 */
	@Override
	protected void iapBuyItem(final String pid, final int cnt, final String uid, final String pinfo) {

		LogI("BuyItem");

		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		String[][] purchasedData = db.getPurchaseData();
		db.close();

		if (purchasedData != null && purchasedData.length > 0) {
			LogI("Found previous progress.");

			showPreviousProgressInfoDialog(activity, new Runnable() {
				@Override
				public void run() {

					processPurchasedData();
				}
			});

		} else {

			ProgressDialogShow();

			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					Bundle data = new Bundle();

					data.putString("pid", pid);
					// Quantity travels as a string (cnt 3 becomes "3") and is parsed back with
					// Integer.valueOf whenever a result is posted.
					data.putString("quantity", String.valueOf(cnt));
					data.putString("uid", uid);
					data.putString("additionalInfo", TextUtils.isEmpty(pinfo) ? "" : pinfo);

					requestPurchaseItem(data);
				}
			});
		}
	}

	/**
	 * Completes the first pending purchase row. Its data is queued as a type 2 log post carrying
	 * the receipt as "transaction", the row is deleted, and sendLog uploads the log. A verified or
	 * unverified success row stays stored until this runs.
	 */
	@Override
	protected void iapBuyFinish() {

		LogI("BuyFinish");

		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());

		String[][] purchasedData = db.getPurchaseData();

		try {
			if (purchasedData != null && purchasedData.length > 0) {
				db.updateLogData(strPostDataBuilder(2, purchasedData[0]));
				db.deletePurchase(purchasedData[0][0]);

				db.close();
				sendLog();
			}
		} finally {
			db.close();
		}
	}

	@Override
	protected void pause() {
		LogI("pause");
	}

	/**
	 * isCBSuccess tells whether setDB stored a plugin result since the last check; if so, the
	 * pending row is processed. The flag is cleared even when no row is found.
	 */
	@Override
	protected void resume() {

		LogI("resume");
		if (isCBSuccess) {

			BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
			final String[][] purchasedData = db.getPurchaseData();
			db.close();

			if (purchasedData != null && purchasedData.length > 0) {
				processPurchasedData();
			}
			isCBSuccess = false;
		}
	}
	
	@Override
	protected void iapUseTestServer()
	{
		// The parent call sets isUseTestServer, which the UI-thread task below reads to rebuild
		// the plugin in the matching mode.
		super.iapUseTestServer();
		
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (isUseTestServer) {
					mPlugin = getPlugin(true);
				}
				else {
					mPlugin = getPlugin(false);
				}
				
			}
		});
	}

	/**
	 * Maps the test flag to the plugin mode string: true gives "development", false gives
	 * "release".
	 */
	private IapPlugin getPlugin(boolean isTest) {

		IapPlugin plugin;

		if (isTest) {
			plugin = IapPlugin.getPlugin(activity, "development");
		} else {
			plugin = IapPlugin.getPlugin(activity, "release");
		}

		return plugin;
	}

	/**
	 * Sends the product info request. Returns false when the plugin hands back an empty request
	 * id, and true once the request is queued. The callback decides initialization: only code
	 * "0000" sets isSuccessInitialize and posts the list, while null, unparsable or error
	 * responses just log.
	 */
	private boolean requestProductInfo() {

		LogI("requestProductInfo");

		requestProductInfoCallback = null;
		requestProductInfoCallback = new IapPlugin.RequestCallback() {

			@Override
			public void onResponse(IapResponse reponse) {
				LogI("requestCommand - request_product_info : onResponse()");

				if (reponse == null || reponse.getContentLength() == 0) {
					LogI("onResponse() response data is null.");
					requestProductInfoCallback = null;
					return;
				}

				Response productInfo = ConverterFactory.getConverter().fromJson(reponse.getContentToString());

				if (productInfo == null) {
					LogI("reponse is null.");
					requestProductInfoCallback = null;
					return;
				}

				LogI(new StringBuffer().append("requestProductInfo - onResponse() From: \n").append("----------\n").append(reponse.getContentToString()).append("\n----------\n").append("To:" + productInfo.toString()).append("\n----------").toString());

				if (TextUtils.equals("0000", productInfo.result.code)) {

					isSuccessInitialize = true;

					// Kept in the field for later restores, even when it is null.
					productList = productInfo.result.product;
					if (productList != null) {

						try {
							int length = productList.size();
							int count = 0;

							InAppCallback.ItemList[] itemListData = new InAppCallback.ItemList[length];
							for (Response.Product item : productList) {
								itemListData[count] = new InAppCallback.ItemList();
								itemListData[count].productID = item.id;
								// Price is formatted with String.valueOf only, with no currency,
								// and the description is always empty.
								itemListData[count].formattedString = String.valueOf(item.price);
								itemListData[count].localizedTitle = item.name;
								itemListData[count].localizedDescription = "";

								count++;
							}

							// Result 1 carries the product count and the mapped array. An
							// exception while mapping leaves initialization marked successful but
							// posts nothing.
							resultPostInApp(1, "", productList.size(), "", "", itemListData);

						} catch (Exception e) {
							LogI("itemListData Exception : " + e.toString());
						}
					} else {
						LogI("productList is null");
					}
				} else {
					LogI("requestProductInfo error : " + productInfo.result.code + ", msg : " + productInfo.result.message);
				}

				requestProductInfoCallback = null;
			}

			@Override
			public void onError(String identifier, String code, String msg) {

				LogI("requestProductInfo : onError() identifier: " + identifier + " code: " + code + " msg: " + msg);

				requestProductInfoCallback = null;
			}

		};

		String requestId = mPlugin.sendCommandProductInfo(requestProductInfoCallback, ProcessType.FOREGROUND_IF_NEEDED, appid);

		// InvalidRequestArgsException
		if (TextUtils.isEmpty(requestId)) {
			LogI("requestProductInfo : request failure : RequestId is invalid");
			requestProductInfoCallback = null;

			return false;
		}

		LogI("requestProductInfo - requestId : " + requestId);

		return true;
	}

	/**
	 * Asks the plugin for the purchase history of only the non-consumable ids in the cached
	 * product list. Each history entry of kind "non-consumable" with status "PH00" posts its own
	 * result 5. If none qualifies, or no cached product is non-consumable, a single result 5 with
	 * an empty id is posted. Failures post result 3 with a c2s code (12 null data, 13 bad data, 14
	 * refused request) or the plugin's own code under "tstore".
	 */
	private void requestPurchaseHistory(final String uid) {

		LogI("requestPurchaseHistory");

		ProgressDialogShow();

		List<String> nonConsumableList = new ArrayList<String>();

		// A null cached list is treated as empty, which leads to the empty restore result below
		// rather than an exception.
		for (Response.Product item : productList != null ? productList : new ArrayList<Response.Product>()) {
			if (item != null) {
				if (TextUtils.equals(item.kind, "non-consumable")) {
					nonConsumableList.add(item.id);
				}
			}
		}

		if (nonConsumableList.size() < 1) {

			LogI("nonConsumableList size : " + nonConsumableList.size() + ", RESTORE_SUCCESS nothing");

			ProgressDialogDismiss();
			resultPostInApp(5, "", 0, uid, "", "");

			return;
		}

		requestPurchaseHistoryCallback = null;
		requestPurchaseHistoryCallback = new IapPlugin.RequestCallback() {
			@Override
			public void onResponse(IapResponse response) {
				LogI("requestCommand - requestPurchaseHistory : onResponse()");

				if (response == null || response.getContentLength() == 0) {
					LogI("onResponse() response data is null.");

					ProgressDialogDismiss();
					InAppCallback.ErrorStateValue cv = new InAppCallback.ErrorStateValue("c2s", "12", "Response data is null.");
					resultPostInApp(3, "", 0, uid, "", cv);

					requestProductInfoCallback = null;
					return;
				}

				Response purchaseHistory = ConverterFactory.getConverter().fromJson(response.getContentToString());
				if (purchaseHistory == null) {
					LogI("reponse is null.");

					ProgressDialogDismiss();
					InAppCallback.ErrorStateValue cv = new InAppCallback.ErrorStateValue("c2s", "13", "Invalid response data.");
					resultPostInApp(3, "", 0, uid, "", cv);

					requestProductInfoCallback = null;
					return;
				}

				LogI(new StringBuffer().append("requestPurchaseHistory - onResponse() From: \n").append("----------\n").append(response.getContentToString()).append("\n----------\n").append("To:" + purchaseHistory.toString()).append("\n----------").toString());

				if (TextUtils.equals("0000", purchaseHistory.result.code)) {
					List<Response.Product> productList = purchaseHistory.result.product;

					if (productList != null) {
						boolean isNothing = true;
						try {

							// Any exception while walking the entries, such as an entry with no
							// status, posts a c2s "13" error. The finally block dismisses the
							// dialog on every path through this block.
							for (Response.Product item : productList) {
								if (TextUtils.equals(item.kind, "non-consumable") && TextUtils.equals(item.status.code, "PH00")) {
									LogI("restore success id : " + item.id + ", name : " + item.name);
									isNothing = false;
									resultPostInApp(5, item.id, 1, uid, "", makeSuccessStateValue("", ""));
								} else {
									LogI("restore fail id : " + item.id + ", name : " + item.name + ", code : " + item.status.code + ", msg : " + item.status.message);
								}
							}

							if (isNothing) {
								LogI("restore success but nothing");
								resultPostInApp(5, "", 0, uid, "", "");
							}

						} catch (Exception e) {
							LogI("itemListData Exception : " + e.toString());

							InAppCallback.ErrorStateValue cv = new InAppCallback.ErrorStateValue("c2s", "13", "Invalid response data.");
							resultPostInApp(3, "", 0, uid, "", cv);
						} finally {
							ProgressDialogDismiss();
						}
					} else {
						LogI("productList is null");

						ProgressDialogDismiss();
						InAppCallback.ErrorStateValue cv = new InAppCallback.ErrorStateValue("c2s", "13", "Invalid response data.");
						resultPostInApp(3, "", 0, uid, "", cv);
					}
				} else {
					LogI("Failed to request to purchase history.");

					ProgressDialogDismiss();
					InAppCallback.ErrorStateValue cv = new InAppCallback.ErrorStateValue("tstore", purchaseHistory.result.code, purchaseHistory.result.message);
					resultPostInApp(3, "", 0, uid, "", cv);
				}

				requestProductInfoCallback = null;
			}

			@Override
			public void onError(String identifier, String code, String msg) {
				LogI("requestPurchaseHistory : onError() identifier: " + identifier + " code: " + code + " msg: " + msg);

				ProgressDialogDismiss();
				InAppCallback.ErrorStateValue cv = new InAppCallback.ErrorStateValue("tstore", code, msg);
				resultPostInApp(3, "", 0, uid, "", cv);

				requestProductInfoCallback = null;
			}
		};

		// The ids go to the plugin as an array. For example, cached products A (consumable) and B,
		// C (non-consumable) send {"B","C"}.
		String requestId = mPlugin.sendCommandPurchaseHistory(requestPurchaseHistoryCallback, ProcessType.FOREGROUND_IF_NEEDED, appid, (String[]) nonConsumableList.toArray(new String[nonConsumableList.size()]));
		if (TextUtils.isEmpty(requestId)) {
			LogI("requestPurchaseHistory - request failure : Request ID is null");

			ProgressDialogDismiss();
			resultPostInApp(3, "", 0, uid, "", new InAppCallback.ErrorStateValue("c2s", "14", "Request purchase history failure. Request ID is null"));

			requestProductInfoCallback = null;
			return;
		}

		LogI("requestPurchaseHistory - requestId : " + requestId);
	}

	/**
	 * Validates the request, builds PaymentParams from the app id, product id and additionalInfo
	 * as the tid, and sends the payment. The callback never posts a result itself; every outcome
	 * is stored through setDB and reported later by processPurchasedData. Success is stored as
	 * "onResultPurchase", cancel as "onPurchaseCancel" and anything else as "onError". Only a
	 * validation failure or a refused request posts result 3 directly.
	 */
	private void requestPurchaseItem(final Bundle data) {

		LogI("requestPurchaseItem");

		if (!checkValidation(data)) {
			ProgressDialogDismiss();

			InAppCallback.ErrorStateValue cv = new InAppCallback.ErrorStateValue("c2s", "11", "Wrong request data.");
			// Quantity is parsed only if the key is present; the Bundle built by iapBuyItem always
			// has it.
			resultPostInApp(3, data.getString("pid"), data.containsKey("quantity") ? Integer.valueOf(data.getString("quantity")) : 0, data.getString("uid"), data.getString("additionalInfo"), cv);
			
			return;
		}

		// Build PaymentParams Object
		PaymentParams params = new PaymentParams.Builder(appid, data.getString("pid")).addTid(data.getString("additionalInfo")).build();

		requestPaymentCallback = null;
		requestPaymentCallback = new IapPlugin.RequestCallback() {

			@Override
			public void onResponse(IapResponse reponse) {
				LogI("requestPurchaseItem : onResponse");

				if (reponse == null || reponse.getContentLength() <= 0) {
					LogI("onResponse() c2s-12 response data is null.");
					setDB("onError", data, reponse == null ? "" : reponse.getContentToString(), "c2s", "12", "Response data is null.");

					requestPaymentCallback = null;
					return;
				}

				Response pResponse = ConverterFactory.getConverter().fromJson(reponse.getContentToString());

				if (pResponse == null) {

					LogI("onResponse() c2s-13 invalid response data");
					setDB("onError", data, reponse.getContentToString(), "c2s", "13", "Invalid response data.");

					requestPaymentCallback = null;
					return;
				}

				LogI(new StringBuffer().append("requestPurchaseItem - onResponse() From: \n").append("----------\n").append(reponse.getContentToString()).append("\n----------\n").append("To:" + pResponse.toString()).append("\n----------").toString());

				if (TextUtils.equals("0000", pResponse.result.code)) {

					LogI("onResponse() response code success");

					List<Response.Product> productList = pResponse.result.product;
					// One row per returned product, each with its own id but the quantity, uid and
					// additionalInfo of the original request, and the full response body as
					// receipt.
					for (Response.Product item : productList) {

						Bundle newData = new Bundle();
						newData.putString("pid", item.id);
						newData.putString("quantity", data.getString("quantity"));
						newData.putString("uid", data.getString("uid"));
						newData.putString("additionalInfo", data.getString("additionalInfo"));

						setDB("onResultPurchase", newData, reponse.getContentToString(), "", "", "");
					}

					requestPaymentCallback = null;

				} else if (TextUtils.equals("9100", pResponse.result.code) || TextUtils.equals("9200", pResponse.result.code) || TextUtils.equals("9300", pResponse.result.code)) // cancel
				{
					// Codes 9100, 9200 and 9300 are stored as a cancel, which later posts result 4
					// instead of an error.
					LogI("Failed to request to purchase a item - user cancel");

					setDB("onPurchaseCancel", data, reponse.getContentToString(), "tstore", pResponse.result.code, pResponse.result.message);

					requestPaymentCallback = null;

				} else {

					LogI("Failed to request to purchase a item");

					setDB("onError", data, reponse.getContentToString(), "tstore", pResponse.result.code, pResponse.result.message);

					requestPaymentCallback = null;
				}
			}

			@Override
			public void onError(String identifier, String code, String msg) {
				LogI("requestPurchaseItem : onError() identifier: " + identifier + " code: " + code + " msg: " + msg);

				// Plugin error code "-101" is treated as a user cancel. The identifier string is
				// stored in the receipt column.
				if (TextUtils.equals("-101", code)) {
					setDB("onPurchaseCancel", data, identifier, "tstore", code, msg);
				} else {
					setDB("onError", data, identifier, "tstore", code, msg);
				}

				requestPaymentCallback = null;
			}
		};

		// An empty request id means the plugin did not take the payment. The error is posted right
		// away with c2s "14", and nothing is stored.
		String requestId = mPlugin.sendPaymentRequest(requestPaymentCallback, params);

		if (TextUtils.isEmpty(requestId)) {

			LogI("requestPurchaseItem - request failure : Request ID is null");

			ProgressDialogDismiss();
			InAppCallback.ErrorStateValue cv = new InAppCallback.ErrorStateValue("c2s", "14", "Request purchase failure. Request ID is null");
			resultPostInApp(3, data.getString("pid"), data.containsKey("quantity") ? Integer.valueOf(data.getString("quantity")) : 0, data.getString("uid"), data.getString("additionalInfo"), cv);
			
			requestPaymentCallback = null;
			return;
		}

		LogI("requestPurchaseItem - requestId : " + requestId);
	}

	/**
	 * Requires a non-empty app id, product id and additionalInfo; quantity and uid are not
	 * checked. For example, a null pinfo becomes "" in iapBuyItem and fails here.
	 */
	private boolean checkValidation(Bundle data) {

		String tempAppId = TstoreBilling.appid;
		String tempProductId = data.getString("pid");
		String tempAdditionalInfo = data.getString("additionalInfo");

		if (TextUtils.isEmpty(tempAppId) || TextUtils.isEmpty(tempProductId) || TextUtils.isEmpty(tempAdditionalInfo)) {
			LogI("checkValidation false");
			return false;
		}

		LogI("checkValidation true");

		return true;
	}

	/**
	 * Writes a purchase row whose columns are, in order: a hash of the current time as key, pid,
	 * quantity, uid, receipt, state, error source, code, message, an empty server-reply slot and
	 * additionalInfo. processPurchasedData reads the row by these same indexes. isCBSuccess is set
	 * so the next resume() picks the row up.
	 */
	private void setDB(String stat, Bundle data, String receipt, String errValue, String errCode, String errMsg) {

		isCBSuccess = true;

		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		db.updatePurchase(makeHash(String.valueOf(System.currentTimeMillis())), data.getString("pid"), data.getString("quantity"), data.getString("uid"), receipt, stat, errValue, errCode, errMsg, null, data.getString("additionalInfo"));
		db.close();

		ProgressDialogDismiss();
	}

	/**
	 * Handles only the first stored row per run, on a background thread, branching on its state in
	 * column 5. A result row is either posted at once (no auto verify) or checked by the
	 * verification server first. Verified success leaves the row for iapBuyFinish; restore, error,
	 * cancel and unknown rows are deleted after posting. The finally block closes the database and
	 * dismisses the dialog on every exit.
	 */
	private void processPurchasedData() {

		LogI("processPurchasedData");
		
		// A run already in progress wins; this call is dropped rather than queued.
		if (sendThread != null && sendThread.isAlive()) {
			return;
		}

		sendThread = new Thread(new Runnable() {

			
			@Override
			public void run() {
				String[][] purchasedData;
				BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
				try {
					ProgressDialogShow();

					purchasedData = db.getPurchaseData();
					if (purchasedData == null || purchasedData.length <= 0) {
						LogI("processPurchasedData is nothing");

						db.close();
						ProgressDialogDismiss();
						return;
					}
					LogI("processPurchasedData - autoVerify : " + autoVerify);

					for(int i = 0; i < purchasedData.length; i++)
					{
						LogI("purchasedData["+i+"][0] : " + purchasedData[i][0]);
						LogI("purchasedData["+i+"][1] : " + purchasedData[i][1]);
						LogI("purchasedData["+i+"][2] : " + purchasedData[i][2]);
						LogI("purchasedData["+i+"][3] : " + purchasedData[i][3]);
						LogI("purchasedData["+i+"][4] : " + purchasedData[i][4]);
						LogI("purchasedData["+i+"][5] : " + purchasedData[i][5]);
						LogI("purchasedData["+i+"][6] : " + purchasedData[i][6]);
						LogI("purchasedData["+i+"][7] : " + purchasedData[i][7]);
						LogI("purchasedData["+i+"][8] : " + purchasedData[i][8]);
						LogI("purchasedData["+i+"][9] : " + purchasedData[i][9]);
						LogI("purchasedData["+i+"][10] : " + purchasedData[i][10]);
					}
					
					// send receipt to verification server.
					if ("onResultPurchase".compareTo(purchasedData[0][5]) == 0) {

						LogI("onResultPurchase");

						// Without auto verify, the receipt in column 4 is posted as success and
						// the row stays until iapBuyFinish.
						if (!autoVerify) {
							db.close();
							ProgressDialogDismiss();
							resultPostInApp(2, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], makeSuccessStateValue("", purchasedData[0][4]));

							return;
						}

						String sTestUrl = "";
						int responseFlag = -1;

						// Column 9 caches the verification server's reply. When present it is
						// reused, so a retried row is not sent to the server again.
						String receiveStr = purchasedData[0][9];
						String response = "";

						if (receiveStr == null) {
							
							if (InApp.getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER)
							{
								// The verification address depends on the server state: sandbox,
								// staging and all other states each read a different Utility
								// string.
								sTestUrl = Utility.getString(23);
							}
							else if (InApp.getServerState() == ModuleManager.SERVER_STATE.STAGING_SERVER)
							{
								sTestUrl = Utility.getString(4);
							}
							else
							{
								sTestUrl = Utility.getString(3);
							}

							response = sendToServer(strPostDataBuilder(1, purchasedData[0]), sTestUrl); // 서버전송

							// The reply is saved into column 9 before parsing, so a later run of
							// this row reuses it.
							db.updatePurchase(purchasedData[0][0], purchasedData[0][1], purchasedData[0][2], purchasedData[0][3], purchasedData[0][4], purchasedData[0][5], purchasedData[0][6], purchasedData[0][7], purchasedData[0][8], response, purchasedData[0][10]);
						} else {
							response = receiveStr;
						}

						JSONObject responseObject = null;
						try {
							if (response == null) {
								// A null reply becomes "", which fails JSON parsing and takes the
								// error path below.
								response = "";
							}

							responseObject = new JSONObject(response);

							responseFlag = responseObject.getInt("result");

							String errorMsg = responseObject.optString("errormsg");
							LogI("ErrorMsg : " + errorMsg);

						} catch (JSONException e) {

							e.printStackTrace();

							// Clearing column 9 makes the next run contact the server again.
							// Result 3 is posted with c2s "8".
							db.updatePurchase(purchasedData[0][0], purchasedData[0][1], purchasedData[0][2], purchasedData[0][3], purchasedData[0][4], purchasedData[0][5], purchasedData[0][6], purchasedData[0][7], purchasedData[0][8], null, purchasedData[0][10]);
							db.close();

							LogI("JSONObject Parse Failed : " + response);

							ProgressDialogDismiss();

							InAppCallback.ErrorStateValue cv = new InAppCallback.ErrorStateValue("c2s", "8", "Wrong receive data. Please try again.");
							resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], cv);

							return;
						}

						// The server's "result" field decides the outcome. 0 posts success and
						// keeps the row for iapBuyFinish; 1 deletes the row and posts c2s "1". 2,
						// or any other value, clears the cached reply, keeps the row for a retry
						// and posts c2s "2" or "3".
						switch (responseFlag) {
						case 0: // 검증성공

							db.close();
							ProgressDialogDismiss();
							resultPostInApp(2, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], makeSuccessStateValue("", purchasedData[0][4]));

							break;
						case 1: // 검증실패

							db.deletePurchase(purchasedData[0][0]);
							db.close();
							ProgressDialogDismiss();

							InAppCallback.ErrorStateValue cv = new InAppCallback.ErrorStateValue("c2s", "1", "검증 실패");
							resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], cv);

							break;
						case 2:

							db.updatePurchase(purchasedData[0][0], purchasedData[0][1], purchasedData[0][2], purchasedData[0][3], purchasedData[0][4], purchasedData[0][5], purchasedData[0][6], purchasedData[0][7], purchasedData[0][8], null, purchasedData[0][10]);
							db.close();
							ProgressDialogDismiss();

							InAppCallback.ErrorStateValue cv2 = new InAppCallback.ErrorStateValue("c2s", "2", "검증 요청이 원활하지 않습니다, 잠시 후 다시 시도해 주세요.");
							resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], cv2);

							break;
						default: // 알수없는 오류.

							db.updatePurchase(purchasedData[0][0], purchasedData[0][1], purchasedData[0][2], purchasedData[0][3], purchasedData[0][4], purchasedData[0][5], purchasedData[0][6], purchasedData[0][7], purchasedData[0][8], null, purchasedData[0][10]);
							db.close();
							ProgressDialogDismiss();

							InAppCallback.ErrorStateValue cv3 = new InAppCallback.ErrorStateValue("c2s", "3", "서버 응답이 원활하지 않습니다, 잠시 후 다시 시도해 주세요.");
							resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], cv3);

							break;
						}
					} else if ("onRestore".compareTo(purchasedData[0][5]) == 0) {

						LogI("onRestore");

						// Restore rows are deleted before posting result 5 with the stored
						// receipt.
						db.deletePurchase(purchasedData[0][0]);
						db.close();
						ProgressDialogDismiss();

						resultPostInApp(5, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], makeSuccessStateValue("", purchasedData[0][4]));
					} else if ("onError".compareTo(purchasedData[0][5]) == 0) {

						LogI("onError");
						LogI("errorValue : " + purchasedData[0][6] + ", errorCode : " + purchasedData[0][7]);
						LogI("errorMsg : " + purchasedData[0][8]);

						// Error rows are queued as a log post before deletion, then posted as
						// result 3 with the stored error source, code and message. The log waits
						// for the next sendLog call.
						db.updateLogData(strPostDataBuilder(2, purchasedData[0]));
						db.deletePurchase(purchasedData[0][0]);
						db.close();
						ProgressDialogDismiss();

						InAppCallback.ErrorStateValue cv = new InAppCallback.ErrorStateValue(purchasedData[0][6], purchasedData[0][7], purchasedData[0][8]);
						resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], cv);
					} else if ("onPurchaseCancel".compareTo(purchasedData[0][5]) == 0) {

						// Cancel rows are dropped and posted as result 4 with a fixed message,
						// with no log entry.
						db.deletePurchase(purchasedData[0][0]);
						db.close();
						ProgressDialogDismiss();

						resultPostInApp(4, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], "User Canceled.");
					} else { // 기타 오류.
						// Any other state is dropped and posted as c2s "7".
						db.deletePurchase(purchasedData[0][0]);
						db.close();
						ProgressDialogDismiss();
						
						InAppCallback.ErrorStateValue cv = new InAppCallback.ErrorStateValue("c2s", "7", "Buy failed");
						resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], cv);
					}
				} finally {

					db.close();
					ProgressDialogDismiss();
				}
			}
		});

		sendThread.start();
	}

	/**
	 * Uploads each queued log row on a background thread to a log address chosen by server state.
	 * A row is deleted only when the server's "result" is 0 or 2; result 1, an unreadable reply or
	 * no reply keep it for the next call. For example, three rows answered 0, 1 and 2 leave only
	 * the second.
	 */
	private void sendLog() {

		LogI("sendLog");

		if (logThread != null && logThread.isAlive()) {
			return;
		}

		logThread = new Thread(new Runnable() {

			@Override
			public void run() {

				BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
				try {
					String[][] logData = db.getLogData();
					for(int i = 0; i < logData.length; i++)
					{
						LogI("logData["+i+"][0] : " + logData[i][0]);
					}
					if (logData == null) {
						return;
					}

					String sTestUrl = "";
					int responseFlag = -1;
					String response = "";
					
					if(InApp.getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER)
					{
						sTestUrl = Utility.getString(24);
					}
					else if (InApp.getServerState() == ModuleManager.SERVER_STATE.STAGING_SERVER)
					{
						sTestUrl = Utility.getString(6);
					}
					else
					{
						sTestUrl = Utility.getString(5);
					}

					for (int i = 0; i < logData.length; i++) {
						responseFlag = -1;
						// Column 0 of a log row is the JSON body built by strPostDataBuilder.
						response = sendToServer(logData[i][0], sTestUrl); // 서버전송

						if (response != null) {
							JSONObject responseObject = null;
							try {
								responseObject = new JSONObject(response);

								responseFlag = responseObject.getInt("result");

								String errorMsg = responseObject.optString("errormsg");
								LogI("ErrorMsg : " + errorMsg);

							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							LogI("responseStr is null");
						}

						switch (responseFlag) {
						case 0: // 성공
							db.deleteLogData(logData[i][0]);
							break;
						case 1: // 실패
							break;
						case 2:
							db.deleteLogData(logData[i][0]);
							break;
						default: // 기타 오류.
							break;
						}
					}

				} finally {
					db.close();
				}
			}

		});

		logThread.start();
	}

	/**
	 * A cancelable spinner with a fixed message, built fresh on each show.
	 */
	private ProgressDialog onCreateProgressDialog() {

		ProgressDialog ProgDialog = new ProgressDialog(activity);
		ProgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		ProgDialog.setMessage("결제 정보를 확인하고 있습니다...");
		ProgDialog.setCancelable(true);

		return ProgDialog;
	}

	/**
	 * Returns early if the shared dialog is already showing. Otherwise a new dialog is created and
	 * shown on the UI thread, replacing the reference in the static field.
	 */
	private synchronized void ProgressDialogShow() {

		LogI("Show Dialog");

		if (progressDialog != null && progressDialog.isShowing()) {
			return;
		}

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {

					progressDialog = onCreateProgressDialog();

					progressDialog.show();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Callable from worker threads, because the dismiss itself runs on the UI thread. With no
	 * dialog created yet, it does nothing.
	 */
	private synchronized void ProgressDialogDismiss() {
		
		LogI("Dismiss Dialog");

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	//common func
	private String strPostDataBuilder(int flag, String[] data) {

		// Builds the JSON body for verification (flag 1) and log (flag 2) posts from a purchase
		// row. It adds device and app fields, uid from column 3 and additionalInfo from column 10,
		// then network and cookie data. A thrown exception is only printed, so the returned body
		// may lack the later fields.
		JSONObject jsonObjectPostData = new JSONObject();
		String mdn = moduleData.getMobileDeviceNumber();
		moduleData.getMacAddress();

		try {

			jsonObjectPostData.put("market", "tstore");
			jsonObjectPostData.put("appid", moduleData.getAppID());
			jsonObjectPostData.put("appversion", moduleData.getAppVersion());
			jsonObjectPostData.put("device", moduleData.getDeviceModel());
			jsonObjectPostData.put("udid", GetUDID());
			jsonObjectPostData.put("osversion", moduleData.getOSVersion());
			jsonObjectPostData.put("country", moduleData.getCountry());
			jsonObjectPostData.put("language", moduleData.getLanguage());

			// "mdn" is omitted entirely when the device number is null.
			if (mdn != null)
				jsonObjectPostData.put("mdn", mdn);

			jsonObjectPostData.put("androidid", moduleData.getAndroidID());

			jsonObjectPostData.put("uid", data[3]);
			jsonObjectPostData.put("did", moduleData.getDID());
			jsonObjectPostData.put("libver", VERSION);
			jsonObjectPostData.put("vid", getVID());

			jsonObjectPostData.put("additionalInfo", data[10]);

			jsonObjectPostData = moduleData.addNetworkDataFromJson(jsonObjectPostData);
			
			jsonObjectPostData = moduleData.addCookiesTypeData(jsonObjectPostData);

			switch (flag) {
			// Flag 1 falls through to flag 2, so both add apiver 1, the store app id, and the
			// receipt from column 4 as "transaction". Any other flag adds none of them.
			case 1: // validation check type
				
			case 2:

				jsonObjectPostData.put("apiver", 1);
				jsonObjectPostData.put("tstore_appid", appid);
				jsonObjectPostData.put("transaction", data[4]);
				break;
			default:

				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		LogI("jsonObjectPostData : " + jsonObjectPostData.toString());

		return jsonObjectPostData.toString();
	}
	
	/**
	 * Returns a 46-slot array with only slots 0, 1 and 4 set ("2", "Tstore" and the transaction);
	 * every other slot stays null.
	 */
	private String[] makeSuccessStateValue(String validateResult, String transaction) {
		String[] val = new String[46];
		val[0] = String.valueOf(2);
		val[1] = "Tstore";
		val[4] = transaction;
		return val;
	}
}
