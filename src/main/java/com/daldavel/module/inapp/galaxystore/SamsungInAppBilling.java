/*
 * Connects the shared DefaultBilling flow to the store's IapHelper. Initialize requests product
 * details, buy starts a payment, and restore lists owned items. Consumable items are consumed
 * before they are saved. Each saved purchase becomes a BillingDatabase row, which
 * processPurchasedData optionally verifies with a server on a background thread before reporting
 * through resultPostInApp; iapBuyFinish later turns rows into log entries that sendLog posts. The
 * flags isInStore, isInitializeStore, isPurchaseProcessing and useRestoring gate the entry points,
 * so buy and restore act only after iapInitialize and iapStoreStart. buyItemInfo carries pid, uid
 * and additionalInfo from the buy call to the payment and consume callbacks.
 */
package com.daldavel.module.inapp.galaxystore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;

import com.daldavel.module.inapp.DefaultBilling;
import com.daldavel.module.inapp.InApp;
import com.daldavel.module.inapp.InAppCallback;
import com.daldavel.module.manager.ModuleManager;
import com.samsung.android.sdk.iap.lib.activity.CheckPackageActivity;
import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.HelperUtil;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Results go out through resultPostInApp with a type that, judging by its use here, is 1 for the
 * product list, 2 for success and 3 for failure.
 */
public class SamsungInAppBilling extends DefaultBilling {
	public static final String Ver = "2.17.4";

	/**
	 * Product IDs from iapInitialize, joined with commas into the single getProductsDetails
	 * request.
	 */
	String[] pids = null;
	static final String JSONTOKEN_PID = "pid";
	static final String JSONTOKEN_UID = "uid";
	static final String JSONTOKEN_ADDITIONALINFO = "additionalInfo";

	/**
	 * uid of the restore in progress, and empty otherwise. setDB falls back to it for the uid when
	 * buyItemInfo is null.
	 */
	String restoreUid = "";

	/**
	 * Becomes true as soon as the product details request is issued, not when it answers.
	 * destorySamsungIAPHelper clears it. While it is false, buy and restore report the
	 * need-initialize error.
	 */
	private boolean isInitializeStore = false;
	/**
	 * Set by iapStoreStart and cleared by iapStoreEnd and iapUninitialize. While it is false, buy
	 * and restore return without any callback.
	 */
	private boolean isInStore = false;

	/**
	 * Set on the UI thread just before startPayment. It blocks a second iapBuyItem until a fail
	 * path or a completed save clears it.
	 */
	private boolean isPurchaseProcessing = false;

	/**
	 * Static, so one dialog reference is shared by every instance. It is created and dismissed
	 * only inside runOnUiThread.
	 */
	private static ProgressDialog progressDialog;

	private IapHelper mSamsungIAPHelper = null;

	/**
	 * Static worker threads. processPurchasedData and sendLog start a new one only when the
	 * previous one is null or has finished.
	 */
	private static Thread sendThread = null;
	private static Thread logThread = null;

	private final String MARKET_CODE_SAMSUNG = "galaxy";
	private final String MARKET_API_VER = "5";
	/**
	 * Compared with ConsumeVo.getStatusCode() as a string, so a code of "0" counts as consumed.
	 */
	private final String CONSUME_STATUS_SUCCESS = "0";

	/**
	 * Written by iapBuyItem. It is read and then nulled by whichever of setDB or purchaseFailFlow
	 * runs first.
	 */
	private JSONObject buyItemInfo = null;
	/**
	 * Purchase JSON strings queued before a consume call. The consume callback reads them by
	 * position and then clears them.
	 */
	private ArrayList<String> purchaseTransaction = new ArrayList<String>();

	// IAP ERROR CODE
	private final String IAP_HIVE_ERROR_NEED_INITIALIZE = "-2000";
	/**
	 * These negative codes cover failures the SDK gives no code for. They are reported with the
	 * market code "galaxy" as the error source.
	 */
	private final String IAP_HIVE_ERROR_CONSUME_ITEM_EMPTY = "-2001";
	private final String IAP_HIVE_ERROR_PURCHASEID_NULL = "-2002";
	private final String IAP_HIVE_ERROR_UNKNOWN = "-9999";

	public SamsungInAppBilling(Activity activity) {
		super(activity);
		// The helper is bound to this activity; destorySamsungIAPHelper disposes it and sets it to
		// null.
		mSamsungIAPHelper = IapHelper.getInstance(activity);
		// Overrides the inherited VERSION so strPostDataBuilder sends this class's Ver as libver.
		VERSION = Ver;
	}

	/**
	 * Restore callback. A null errorVo or a non-zero code goes to restoreFailFlow. Each consumable
	 * item with a purchase ID has its ID collected and its JSON queued, while non-consumables are
	 * only logged. A consumable with a null ID reports a restore failure, and the loop still goes
	 * on with the rest.
	 */
	OnGetOwnedListListener onGetOwnedListListener = new OnGetOwnedListListener() {
		@Override
		public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> ownedList) {
			LogI("onGetOwnedProducts");

			if (errorVo != null) {
				LogI("onGetOwnedProducts errorCode " + errorVo.getErrorCode() + " errorMsg : " + errorVo.getErrorString());

				if (errorVo.getErrorCode() == 0) {
					// A null or empty owned list takes the else branch, which reports restore
					// success (type 2) with an empty pid and a success value whose purchaseData
					// slot is "".
					if (ownedList != null && ownedList.size() > 0) {
						ArrayList<String> purchaseIdList = new ArrayList<String>();

						for (int i = 0; i < ownedList.size(); i++) {
							OwnedProductVo item = ownedList.get(i);
							LogI("restoreItem " + item.getJsonString());

							if (item.getIsConsumable()) {
								if (item.getPurchaseId() == null) {
									restoreFailFlow(IAP_HIVE_ERROR_PURCHASEID_NULL, "PurchaseId is null.");
								} else {
									purchaseIdList.add(item.getPurchaseId());
									setPurchaseTransaction(item.getJsonString());
								}
							} else {
								LogI("restoreItem is non-consumable item. (item : " + item.getItemId() + ")");
							}
						}

						if (purchaseIdList.size() > 0) {
							// All IDs go into one consume call, in the same order their JSON was
							// queued. For example, owned items A (consumable), B (non-consumable)
							// and C (consumable) give "A,C", with queue entries 0 and 1.
							String purchaseids = TextUtils.join(",", purchaseIdList);
							LogI("restoreItem purchaseIds : " + purchaseids);

							ProgressDialogShow();
							mSamsungIAPHelper.consumePurchasedItems(purchaseids, onConsumePurchasedItemsListener);
						} else {
							// Nothing is consumable, so the dialog closes and restore state resets
							// without a result callback.
							ProgressDialogDismiss();
							resetRestoreState();
						}
					} else {
						//ownedItems is nothing.
						resultPostInApp(2, "", 1, restoreUid, "", makeSuccessStateValue(null));

						ProgressDialogDismiss();
						resetRestoreState();
					}
				} else {
					restoreFailFlow(String.valueOf(errorVo.getErrorCode()), errorVo.getErrorString());
				}
			} else {
				LogI("onGetOwnedProducts errorVo is null.");
				restoreFailFlow(IAP_HIVE_ERROR_UNKNOWN, "Unknown error. (errorVo is null)");
			}
		}
	};

	/**
	 * Consume callback, shared by the payment and restore paths. Each entry with status "0" is
	 * saved through setDB, with its queued purchase JSON as the transaction and the consume JSON
	 * as consumeResult. Other statuses go to purchaseFailFlow. If at least one entry is saved,
	 * processPurchasedData verifies and reports. The queue is then emptied.
	 */
	OnConsumePurchasedItemsListener onConsumePurchasedItemsListener = new OnConsumePurchasedItemsListener() {
		@Override
		public void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> consumeList) {
			LogI("onConsumePurchasedItemsListener");

			if (errorVo != null) {
				if (errorVo.getErrorCode() == 0) {

					LogI("onConsumePurchasedItemsListener success.");

					if (consumeList != null && consumeList.size() > 0) {
						ArrayList<ConsumeVo> list = new ArrayList<ConsumeVo>();
						for (int i = 0; i < consumeList.size(); i++) {
							ConsumeVo item = consumeList.get(i);

							LogI("consumeItem " + item.getJsonString());

							if (item.getStatusCode().equals(CONSUME_STATUS_SUCCESS)) {
								// Pairs consume entry i with queue entry i, so it relies on
								// consumeList keeping the order in which the purchase IDs were
								// sent. A shorter queue makes get throw IndexOutOfBoundsException.
								String purchaseTransaction = getPurchaseTransaction(i);
								setDB(purchaseTransaction, item.getJsonString(), null);

								list.add(item);
							} else {
								LogI("onConsumePurchasedItems: statuscode : " + item.getStatusCode());
								purchaseFailFlow(item.getStatusCode(), item.getStatusString());
							}
						}

						if (list.size() > 0) {
							// processPurchasedData reads every stored purchase row, not only the
							// rows saved just now.
							processPurchasedData();
							resetRestoreState();
							isPurchaseProcessing = false;
						}

						// Clears the queue so the next consume batch indexes from 0 again.
						setPurchaseTransaction(null);
					} else {
						purchaseFailFlow(IAP_HIVE_ERROR_CONSUME_ITEM_EMPTY, "Consume item is empty.");
					}
				} else {
					LogI("onConsumePurchasedItem: IAP_ERROR code[" + errorVo.getErrorCode() + "], message[" + errorVo.getErrorString()
							+ "]");
					setPurchaseTransaction(null);
					purchaseFailFlow(String.valueOf(errorVo.getErrorCode()), errorVo.getErrorString());
				}
			} else {
				LogI("onConsumePurchasedItems errorVo is null.");
				setPurchaseTransaction(null);
				purchaseFailFlow(IAP_HIVE_ERROR_UNKNOWN, "Unknown (errorVo is null)");
			}
		}
	};

	/**
	 * Payment callback. For type "item", a consumable is queued and consumed, and the consume
	 * callback then saves and reports it. A non-consumable is saved right away with no consume
	 * result and then processed. Any other type, and any error or a null errorVo, goes to
	 * purchaseFailFlow.
	 */
	OnPaymentListener onPaymentListener = new OnPaymentListener() {
		@Override
		public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
			LogI("onPayment");

			if (errorVo != null) {
				if (errorVo.getErrorCode() == 0) {
					LogI("onPayment success");

					if (purchaseVo != null) {
						LogI("onPayment purchaseVo : " + purchaseVo.getJsonString());

						if (purchaseVo.getType().equals("item")) {
							if (purchaseVo.getIsConsumable()) {
								purchaseVo.getPurchaseId();

								LogI("onPayment purchaseVo purchase success (consume item)");

								if (purchaseVo.getPurchaseId() == null) {
									purchaseFailFlow(IAP_HIVE_ERROR_PURCHASEID_NULL, "PurchaseId is null.");
								} else {
									// Queued before consumePurchasedItems so the consume callback
									// finds this purchase at index 0.
									setPurchaseTransaction(purchaseVo.getJsonString());

									mSamsungIAPHelper.consumePurchasedItems(purchaseVo.getPurchaseId(), onConsumePurchasedItemsListener);
								}
							} else {
								LogI("onPayment purchaseVo purchase success (not consume item)");

								new BillingDatabase(activity.getApplicationContext());
								// setDB takes pid, uid and additionalInfo from buyItemInfo and
								// nulls it.
								setDB(purchaseVo.getJsonString(), null, null);

								processPurchasedData();
								isPurchaseProcessing = false;
							}
						} else {
							LogI("onPayment purchaseVo purchase success (subcription)");
							purchaseFailFlow(IAP_HIVE_ERROR_UNKNOWN, "Not support subscription item.");
						}
					}
				} else {
					String errorCode = String.valueOf(errorVo.getErrorCode());
					String errorString = errorVo.getErrorString();

					LogI("onPayment fail. errorCode : " + errorCode + " errorMsg : " + errorString);

					purchaseFailFlow(errorCode, errorString);
				}
			} else {
				LogI("onPaymentListener errorVo is null.");
				purchaseFailFlow(IAP_HIVE_ERROR_UNKNOWN, "Unknown (errorVo is null)");
			}
		}
	};

	/**
	 * Product callback. It maps each ProductVo into an ItemList for a type 1 callback. An error, a
	 * null errorVo or an exception while mapping sends an empty array instead, so the caller still
	 * gets a product callback.
	 */
	OnGetProductsDetailsListener onGetProductsDetailsListener = new OnGetProductsDetailsListener() {
		@Override
		public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> vPproductList) {
			if (errorVo != null) {
				if (errorVo.getErrorCode() == 0) {
					LogI("onGetProductsDetailsListener success");

					try {
						final InAppCallback.ItemList[] itemListData = new InAppCallback.ItemList[vPproductList.size()];

						for (int i = 0; i < vPproductList.size(); i++) {
							ProductVo product = vPproductList.get(i);

							itemListData[i] = new InAppCallback.ItemList();
							itemListData[i].productID = product.getItemId();
							itemListData[i].formattedString = product.getItemPriceString();
							itemListData[i].localizedTitle = product.getItemName();
							itemListData[i].localizedDescription = product.getItemDesc();
							itemListData[i].currencyCode = product.getCurrencyCode();
						}

						resultPostInApp(1, "", 0, "", "", itemListData);
					} catch (Exception e) {
						LogI("itemListData Exception");
						e.printStackTrace();
						resultPostInApp(1, "", 0, "", "", new InAppCallback.ItemList[0]);
					}

				} else {
					LogI("onGetProductsDetailsListener fail.(errorCode : " + errorVo.getErrorCode() + " errorMsg : "
							+ errorVo.getErrorString());
					resultPostInApp(1, "", 0, "", "", new InAppCallback.ItemList[0]);
				}
			} else {
				LogI("onGetProductsDetailsListener errorVo is null.");
				resultPostInApp(1, "", 0, "", "", new InAppCallback.ItemList[0]);
			}
		}
	};

	/**
	 * Stores the app ID, the autoVerify setting and the callback reference before any check, so
	 * they are kept even when it returns 0. It returns 0 without a request when the pid list is
	 * null or empty, or when the store package check fails. It returns 1 once the product request
	 * is sent, and the list arrives later in onGetProductsDetailsListener.
	 */
	@Override
	protected int iapInitialize(String[] pidlist, String strAppID, boolean bAutoVerify, long cbRef) {
		LogI("initialize");

		appid = strAppID;

		autoVerify = bAutoVerify;
		CallBackRef = cbRef;

		pids = pidlist;

		if (pids == null || pids.length <= 0) {
			LogI("pids is nothing.");
			return 0;
		}

		// Check SDK and store package.
		if (!isStoreInstalled()) {
			return 0;
		}

		// For example, {"a","b"} becomes "a,b".
		String itemList = TextUtils.join(",", pidlist);

		LogI("iapInitialize pid list :" + itemList);

		// Test mode is set before the first request so that the product request already uses it.
		if (isUseTestServer) {
			mSamsungIAPHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_TEST);
			LogI("iapInitialize SamsungInAppBilling TEST MODE.");
		}

		mSamsungIAPHelper.getProductsDetails(itemList, onGetProductsDetailsListener);
		// Marks the store initialized right after the request is sent, before its reply comes
		// back.
		isInitializeStore = true;

		LogI("Starting setup.");

		return 1;
	}

	@Override
	protected void iapUninitialize() {
		// Clears the callback reference and app ID, then disposes the helper. After that, buy and
		// restore report need-initialize until iapInitialize runs again.
		LogI("uninitialize");
		isInStore = false;
		CallBackRef = 0;
		appid = "";

		LogI("Destroying helper.");

		destorySamsungIAPHelper();
	}

	/**
	 * 상점 시작 시 남아 있는 데이터를 처리하거나 로그를 서버로 전송한다.
	 */
	@Override
	protected void iapStoreStart() {
		// Pending purchase rows take priority. If any exist, the user sees the progress dialog and
		// processing runs again, and logs are sent only when no purchase rows remain.
		LogI("StoreStart");

		isInStore = true;

		BillingDatabase billingDatabase = new BillingDatabase(activity.getApplicationContext());

		String[][] purchasedData = billingDatabase.getPurchaseData(); // make String array.
		String[][] logData = billingDatabase.getLogData(); // make Json array.

		// Both result arrays are read before close, so the database is not held open while the
		// dialog or threads run.
		billingDatabase.close();

		// Check data in the local DB, and send it.

		if (purchasedData != null && purchasedData.length > 0) {
			LogI("StoreStart - Found previous progress.");
			showPreviousProgressInfoDialog(activity, new Runnable() {
				public void run() {
					processPurchasedData();
				}
			});
		} else {
			if (logData != null && logData.length > 0) {
				sendLog();
			}
		}
	}

	@Override
	protected void iapStoreEnd() {
		LogI("StoreEnd");

		// Leaving the store blocks buy and restore, and any queued log entries are sent.
		isInStore = false;

		BillingDatabase billingDatabase = new BillingDatabase(activity.getApplicationContext());

		String[][] logData = billingDatabase.getLogData(); // make Json array.
		billingDatabase.close();

		// Check data in the local DB, and send it.

		if (logData != null && logData.length > 0) {
			sendLog();
		}
	}

	/**
	 * 아이템을 복구한다.
	 */
	@Override
	protected void iapRestoreItem(final String uid) {
		// The checks run in order: network and store-open (silent return), restore already
		// running, initialization (error callback), then store package.
		LogI("RestoreItem");

		if (!checkNetworkState() || !isInStore) {
			LogI("RestoreItem network check or StoreStart check.");
			return; // These is nothing. simply return.
		}

		// Check to be not restored, set flag.

		if (useRestoring) {
			LogI("Now being restored...");
			return;
		}

		if (!isInitializeStore) {
			needInitializeStore(uid);
			return;
		}

		// Check SDK and store package.
		if (!isStoreInstalled()) {
			return;
		}

		// Set before the async owned-list call so a second restore returns early.
		// resetRestoreState clears it on the restore end paths.
		useRestoring = true;
		restoreUid = uid;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only exceptions thrown synchronously by getOwnedList are caught here. They
				// produce a type 3 callback with error "c2s" 11 and end the restore.
				try {
					// Get getOwnedList to check previous purchased item list
					mSamsungIAPHelper.getOwnedList("item", onGetOwnedListListener);
				} catch (Exception e) {
					e.printStackTrace();
					final InAppCallback.ErrorStateValue value = new InAppCallback.ErrorStateValue("c2s", "11",
							"Wrong request data.");
					resultPostInApp(3, "", 0, uid, "", value);
					resetRestoreState();
				}
			}
		});
	}

	@Override
	protected void iapBuyItem(final String pid, int quanity, String uid, final String additionalInfo) {
		LogI("BuyItem");

		// No callback when offline or when the store is not open.
		if (!checkNetworkState() || !isInStore) {
			return; // These is nothing. simply return.
		}

		if (!isInitializeStore) {
			needInitializeStore(uid);
			return;
		}

		// check local DB that is purchased data in DB or?
		BillingDatabase billingDatabase = new BillingDatabase(activity.getApplicationContext());
		String[][] purchasedData = billingDatabase.getPurchaseData(); // make String array.
		billingDatabase.close();

		// An unfinished purchase row blocks a new purchase. The dialog re-runs processing for the
		// stored rows instead.
		if (purchasedData != null && purchasedData.length > 0) {
			LogI("Found previous progress.");
			showPreviousProgressInfoDialog(activity, new Runnable() {
				public void run() {
					processPurchasedData();
				}
			});
			return;
		}

		if (isPurchaseProcessing) {
			LogI("iapBuyItem now purchasing.");
			return;
		}

		// Shown before the payment UI starts; the fail paths and setDB dismiss it.
		ProgressDialogShow();

		buyItemInfo = new JSONObject();

		try {
			buyItemInfo.put(JSONTOKEN_PID, pid);
			// An empty or null uid is stored as "0", so later callbacks for this purchase carry
			// "0".
			buyItemInfo.put(JSONTOKEN_UID, TextUtils.isEmpty(uid) ? "0" : uid);
			buyItemInfo.put(JSONTOKEN_ADDITIONALINFO, additionalInfo);
		} catch (JSONException e) {
			LogI("iapBuyItem - buyItemInfo creating fails. exception : " + e.toString());
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				isPurchaseProcessing = true;
				// The fourth argument, false, is passed as is; the payment result arrives in
				// onPaymentListener.
				mSamsungIAPHelper.startPayment(pid, additionalInfo, false, onPaymentListener);
			}
		});
	}

	/**
	 * 구매를 완료한 영수증을 로그로 옮기고 삭제한다.
	 */
	@Override
	protected void iapBuyFinish() {
		// Moves each stored purchase row into the log table: it builds the same post body used for
		// verification, stores it as a log entry and deletes the row by its local order ID in
		// column 0. A row that throws stays in the purchase table. sendLog then posts the entries.
		LogI("BuyFinish, Receive CB");

		BillingDatabase billingDatabase = new BillingDatabase(activity.getApplicationContext());
		String[][] purchasedData = billingDatabase.getPurchaseData();

		if (purchasedData != null && purchasedData.length > 0) {
			LogI("iapBuyFinish purchasedData.length : " + purchasedData.length);

			for (int i = 0; i < purchasedData.length; i++) {

				try {
					final String logData = strPostDataBuilder(purchasedData[i]);
					LogI("iapBuyFinish logData[" + i + "] : " + logData);
					billingDatabase.updateLogData(logData);
					// The delete follows updateLogData, so a row is removed only after its log
					// entry has been written.
					billingDatabase.deletePurchase(purchasedData[i][0]);
				} catch (Exception e) {
					LogI("iapBuyFinish make logdata exception : " + e.toString());
				}
			}

			billingDatabase.close();

			sendLog();

		} else {
			LogI("purchasedData is nothing");
		}
	}

	@Override
	protected void pause() {
		LogI("pause");
	}

	@Override
	protected void resume() {
		LogI("resume");
	}

	@Override
	protected void destroy() {
		LogI("destroy");
		destorySamsungIAPHelper();
	}

	@Override
	protected void activityResult(int arg0, int arg1, Intent arg2) {
		LogI("activityResult : " + arg0 + ", " + arg1 + ", " + arg2);
	}

	/**
	 * Runs on one background thread and handles every stored purchase row. Columns follow setDB's
	 * updatePurchase order: [0] local order ID, [1] pid, [2] uid, [3] transaction, [4] consume
	 * result, [5] additionalInfo, [6] verify response.
	 */
	private void processPurchasedData() {
		LogI("processPurchasedData");

		// Returns if the previous run is still alive. Rows added meanwhile wait for the next call.
		if (sendThread != null && sendThread.isAlive()) {
			LogI("processPurchasedData - sendThread is Alive, return");
			return;
		}

		sendThread = new Thread(new Runnable() {
			@Override
			public void run() {
				BillingDatabase billingDatabase = new BillingDatabase(activity.getApplicationContext());

				try {
					// Safe to call from this worker thread, because ProgressDialogShow posts the
					// dialog work to the UI thread.
					ProgressDialogShow();

					String[][] purchasedData = billingDatabase.getPurchaseData(); // make String array.
					if (purchasedData != null && purchasedData.length > 0) {
						LogI("processPurchasedData(buy) - autoVerify : " + autoVerify);

						LogI("processPurchasedData purchasedData.length : " + purchasedData.length);

						for (int i = 0; i < purchasedData.length; i++) {
							LogI("purchasedData[" + i + "][0] : " + purchasedData[i][0]);
							LogI("purchasedData[" + i + "][1] : " + purchasedData[i][1]);
							LogI("purchasedData[" + i + "][2] : " + purchasedData[i][2]);
							LogI("purchasedData[" + i + "][3] : " + purchasedData[i][3]);
							LogI("purchasedData[" + i + "][4] : " + purchasedData[i][4]);
							LogI("purchasedData[" + i + "][5] : " + purchasedData[i][5]);
							LogI("purchasedData[" + i + "][6] : " + purchasedData[i][6]);

							final String pid = purchasedData[i][1];
							final String uid = purchasedData[i][2];
							final String transaction = purchasedData[i][3];
							final String additionalInfo = purchasedData[i][5];

							final int RESPONSE_VERIFY_SUCCESS = 0;
							final int RESPONSE_INVALID_VALUE = 1;
							final int RESPONSE_ALREADY_EXIST_ORDER = 2;

							if (autoVerify) {
								// check receipt verification
								String responseStr = purchasedData[i][6];

								// A stored response means the server already answered. It is
								// reused rather than posted again, so a retry after the callback
								// does not send the receipt twice.
								if (responseStr == null) {
									LogI("purchasedData (autoverity) storedResponseStr is null");

									String serverURL;
									// The verification URL depends on the module's server state:
									// sandbox, staging, or anything else.
									if (InApp.getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER) {
										serverURL = Utility.getString(8);
									} else if (InApp.getServerState() == ModuleManager.SERVER_STATE.STAGING_SERVER) {
										serverURL = Utility.getString(7);
									} else {
										serverURL = Utility.getString(6);
									}

									LogI("purchasedData (autoverity) serverURL " + serverURL);
									responseStr = sendToServer(strPostDataBuilder(purchasedData[i]), serverURL);

									LogI("purchasedData (autoverity) responseStr " + responseStr);

									// The response is saved before it is parsed, so a crash after
									// this point still has the answer on the next run.
									billingDatabase.updatePurchase(purchasedData[i][0], purchasedData[i][1], purchasedData[i][2],
											purchasedData[i][3], purchasedData[i][4], purchasedData[i][5], responseStr);
								} else {
									LogI("purchasedData (autoverity) storedResponseStr is not null. responseStr " + responseStr);
								}

								try {
									// A null response becomes "", which new JSONObject rejects. It
									// then falls into the JSONException branch with error code 8.
									if (responseStr == null)
										responseStr = "";

									JSONObject jsonResponseData = new JSONObject(responseStr);
									// getInt throws JSONException when "result" is missing, which
									// also leads to the code 8 branch.
									int result = jsonResponseData.getInt("result");
									String ErrorMsg = jsonResponseData.optString("errormsg");
									LogI("ErrorMsg : " + ErrorMsg);

									LogI("purchasedData (autoverity) storedResponseStr is null");

									switch (result) {
										// On success the row stays in the database. iapBuyFinish
										// later moves it to the log table and deletes it.
										case RESPONSE_VERIFY_SUCCESS:
											// if verify success, called back success.
											ProgressDialogDismiss();
											resultPostInApp(2, pid, 1, uid, additionalInfo, makeSuccessStateValue(purchasedData[i]));
											break;
										case RESPONSE_INVALID_VALUE:
											// DB에서 결제정보를 삭제하고 실패 콜백을 보낸다.
											billingDatabase.deletePurchase(purchasedData[i][0]);
											ProgressDialogDismiss();
											final InAppCallback.ErrorStateValue value = new InAppCallback.ErrorStateValue("c2s",
													"1", "검증 실패");
											resultPostInApp(3, pid, 1, uid, additionalInfo, value);
											break;
										case RESPONSE_ALREADY_EXIST_ORDER:
											// 결제정보를 DB에 남겨두고 verification만 null로 덮어씌운다.
											billingDatabase.updatePurchase(purchasedData[i][0], purchasedData[i][1], purchasedData[i][2],
													purchasedData[i][3], purchasedData[i][4], purchasedData[i][5], null);

											ProgressDialogDismiss();
											final InAppCallback.ErrorStateValue alreadyExistOrder = new InAppCallback.ErrorStateValue(
													"c2s", "2", "검증 요청이 원활하지 않습니다, 잠시 후 다시 시도해 주세요.");
											resultPostInApp(3, pid, 1, uid, additionalInfo, alreadyExistOrder);
											break;
										default:
											// Keep the purchase and clear the stored response so it is verified again later.
											billingDatabase.updatePurchase(purchasedData[i][0], purchasedData[i][1], purchasedData[i][2],
													purchasedData[i][3], purchasedData[i][4], purchasedData[i][5], null);

											ProgressDialogDismiss();
											final InAppCallback.ErrorStateValue value_e = new InAppCallback.ErrorStateValue(
													"c2s", "3", "서버 응답이 원활하지 않습니다, 잠시 후 다시 시도해 주세요.");
											resultPostInApp(3, pid, 1, uid, additionalInfo, value_e);
											break;
									}
								} catch (JSONException exception) {
									exception.printStackTrace();
									// Unreadable response: clear it so the purchase is verified again next time.
									billingDatabase.updatePurchase(purchasedData[i][0], purchasedData[i][1],
											purchasedData[i][2], purchasedData[i][3], purchasedData[i][4], purchasedData[i][5], null);

									LogI("JSONObject Parse Failed : " + responseStr);
									ProgressDialogDismiss();
									final InAppCallback.ErrorStateValue value_c = new InAppCallback.ErrorStateValue("c2s",
											"8", "Wrong receive data. Please try again.");
									resultPostInApp(3, pid, 1, uid, additionalInfo, value_c);
								}
							} else {
								// if autoverify false, called back return OK at here.
								ProgressDialogDismiss();
								resultPostInApp(2, pid, 1, uid, additionalInfo, makeSuccessStateValue(purchasedData[i]));
							}
						}
					} else {
						LogI("purchasedData is nothing");
					}
				} catch (Exception e) {
					LogI("processPurchasedData exception " + e.toString());
					e.printStackTrace();
				} finally {
					// Closes the database and the dialog even when a row throws, which ends the
					// loop for the remaining rows.
					billingDatabase.close();
					ProgressDialogDismiss();
				}
			}
		});
		sendThread.start();
	}

	/**
	 * Posts each log entry's column 0 JSON to the log server chosen by server state. Result 0 or 2
	 * deletes the entry. Result 1, an unparsable reply or a null reply (result stays -1) keeps the
	 * entry for the next sendLog call.
	 */
	private void sendLog() {
		LogI("sendLog");

		// Skips if the previous send is still running.
		if (logThread != null && logThread.isAlive()) {
			return;
		}

		logThread = new Thread(new Runnable() {
			@Override
			public void run() {

				BillingDatabase billingDatabase = new BillingDatabase(activity.getApplicationContext());
				final String logServerURL;

				try {
					// log sending recode
					String[][] logData = billingDatabase.getLogData(); // make Json array.

					LogI("sendLog logData.length : " + logData.length);

					for (int i = 0; i < logData.length; i++) {
						LogI("sendLog logData[" + i + "][0] : " + logData[i][0]);
					}

					if (logData != null) {
						if (InApp.getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER) {
							logServerURL = Utility.getString(11);
						} else if (InApp.getServerState() == ModuleManager.SERVER_STATE.STAGING_SERVER) {
							logServerURL = Utility.getString(10);
						} else {
							logServerURL = Utility.getString(9);
						}

						for (int i = 0; i < logData.length; i++) {
							final String responseStr = sendToServer(logData[i][0], logServerURL);
							// -1 matches no case below, so an entry without a readable result is
							// kept.
							int result = -1;

							if (responseStr != null) {
								try {
									JSONObject jsonResponseData = new JSONObject(responseStr);

									result = jsonResponseData.getInt("result");
									String ErrorMsg = jsonResponseData.optString("errormsg");
									LogI("ErrorMsg : " + ErrorMsg);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								LogI("responseStr is null");
							}

							// When is result is success, clear log data.
							switch (result) {
								case 0: // Success
									billingDatabase.deleteLogData(logData[i][0]);
									break;
								case 1: // Fail
									break;
								case 2: // already exit order
									billingDatabase.deleteLogData(logData[i][0]);
									break;
							}
						}
					}
				} finally {
					billingDatabase.close();
				}
			}
		});
		logThread.start();
	}

	/**
	 * Cancelable, so the user can close it with back while processing goes on.
	 */
	private ProgressDialog onCreateProgressDialog() {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage("Checking your billing information...");
		dialog.setCancelable(true);
		return dialog;
	}

	/**
	 * The isShowing check runs on the calling thread; creating and showing happen later on the UI
	 * thread.
	 */
	private synchronized void ProgressDialogShow() {
		LogI("Show Dialog");

		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				return;
			}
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

	private synchronized void ProgressDialogDismiss() {
		LogI("Dismiss Dialog");

		// Posted to the UI thread. Exceptions from dismissing, for example when the window is
		// gone, are only printed.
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

	/**
	 * Fills a 46-slot success value: slot 0 is 16, slot 1 is "GalaxyStore", and slot 42 is the
	 * row's transaction column [3]. All other slots stay null. With a null params, as on an empty
	 * restore, slot 42 is "".
	 */
	private String[] makeSuccessStateValue(String[] params) {
		final int FULL_DATA_COUNT = 46;
		String[] stateString = new String[FULL_DATA_COUNT];

		stateString[0] = String.valueOf(16); // Id
		stateString[1] = "GalaxyStore"; // Market
		stateString[42] = (params != null) ? params[3] : ""; // purchaseData

		return stateString;
	}

	/**
	 * Builds the JSON body used both for verification and for log entries. uid comes from row
	 * column [2], transaction from [3] and additionalInfo from [5]. mdn is added only when
	 * non-null. On an exception the fields added so far are still returned.
	 */
	private String strPostDataBuilder(String[] purchasedData) {
		LogI("strPostDataBuilder");

		JSONObject jsonObjectPostData = new JSONObject();
		String mdn = moduleData.getMobileDeviceNumber();
		moduleData.getMacAddress();

		String uid = purchasedData[2];
		String additionalInfo = purchasedData[5];
		String transaction = purchasedData[3];

		try {
			jsonObjectPostData.put("market", MARKET_CODE_SAMSUNG);
			jsonObjectPostData.put("appid", moduleData.getAppID());
			jsonObjectPostData.put("appversion", moduleData.getAppVersion());
			jsonObjectPostData.put("device", moduleData.getDeviceModel());
			jsonObjectPostData.put("udid", GetUDID());
			jsonObjectPostData.put("osversion", moduleData.getOSVersion());
			jsonObjectPostData.put("country", moduleData.getCountry());
			jsonObjectPostData.put("language", moduleData.getLanguage());
			if (mdn != null) {
				jsonObjectPostData.put("mdn", mdn);
			}
			jsonObjectPostData.put("androidid", moduleData.getAndroidID());
			jsonObjectPostData.put("uid", uid);
			jsonObjectPostData.put("did", moduleData.getDID());
			jsonObjectPostData.put("libver", VERSION);
			jsonObjectPostData.put("vid", getVID());
			jsonObjectPostData.put("apiver", MARKET_API_VER);
			jsonObjectPostData.put("additionalInfo", additionalInfo);

			// Add NetworkData, NetworkType, Cookies.
			jsonObjectPostData = moduleData.addNetworkDataFromJson(jsonObjectPostData);
			jsonObjectPostData = moduleData.addCookiesTypeData(jsonObjectPostData);

			// The transaction goes in after network and cookie data are added, so those helpers
			// cannot drop it.
			jsonObjectPostData.put("transaction", transaction);
		} catch (Exception e) {
			LogI("strPostDataBuilder exception " + e.toString());
			e.printStackTrace();
		}

		LogI("jsonObjectPostData : " + jsonObjectPostData.toString());

		return jsonObjectPostData.toString();
	}

	/**
	 * Disposes the helper and then clears the initialized flag, so buy and restore report
	 * need-initialize afterwards.
	 */
	private void destorySamsungIAPHelper() {
		LogI("Destroying helper.");
		if (mSamsungIAPHelper != null) {
			mSamsungIAPHelper.dispose();
		}
		mSamsungIAPHelper = null;
		isInitializeStore = false;
	}

	private void needInitializeStore(String uid) {
		LogI("needInitializeStore uid : " + uid);
		// Reports a type 1 failure count with the uid and the "-2000" code, without touching any
		// flags.
		resultPostInApp(3, "", 1, uid, "",
				new InAppCallback.ErrorStateValue(MARKET_CODE_SAMSUNG, IAP_HIVE_ERROR_NEED_INITIALIZE, "Need Initialize."));
	}

	/**
	 * Shared failure exit for payment and consume. It takes pid, uid and additionalInfo from
	 * buyItemInfo, or "" when it is absent, and always nulls it. It then sends a type 3 callback
	 * and clears the dialog, the restore state and the purchase flag.
	 */
	private void purchaseFailFlow(String errorCode, String errorMsg) {
		LogI("purchaseFailFlow errorCode : " + errorCode + " errorMsg : " + errorMsg);

		String pid = "";
		String uid = "";
		String additionalInfo = "";

		if (buyItemInfo != null) {
			try {
				if (buyItemInfo.has(JSONTOKEN_PID)) {
					pid = buyItemInfo.getString(JSONTOKEN_PID);
				}

				if (buyItemInfo.has(JSONTOKEN_UID)) {
					uid = buyItemInfo.getString(JSONTOKEN_UID);
				}

				if (buyItemInfo.has(JSONTOKEN_ADDITIONALINFO)) {
					additionalInfo = buyItemInfo.getString(JSONTOKEN_ADDITIONALINFO);
				}
			} catch (JSONException e) {
				LogI("purchaseFailFlow json exception : " + e.toString());
			} finally {
				buyItemInfo = null;
			}
		}

		// 결제실패
		LogI("purchaseFailFlow callback pid : " + pid + " uid : " + uid + " additionalInfo : " + additionalInfo);
		resultPostInApp(3, pid, 1, uid, additionalInfo,
				new InAppCallback.ErrorStateValue(MARKET_CODE_SAMSUNG, errorCode, errorMsg));

		ProgressDialogDismiss();
		resetRestoreState();
		isPurchaseProcessing = false;
	}

	/**
	 * Restore failure exit. It reports against restoreUid and then clears it. isPurchaseProcessing
	 * is left unchanged.
	 */
	private void restoreFailFlow(String errorCode, String errorMsg) {
		LogI("restoreFailFlow errorCode : " + errorCode + " errorMsg : " + errorMsg);

		LogI("restoreFailFlow callback uid : " + restoreUid);
		final InAppCallback.ErrorStateValue value = new InAppCallback.ErrorStateValue(MARKET_CODE_SAMSUNG, errorCode, errorMsg);
		resultPostInApp(3, "", 1, restoreUid, "", value);

		ProgressDialogDismiss();
		resetRestoreState();
	}

	/**
	 * Adds one purchase row. pid, uid and additionalInfo come from buyItemInfo, which is then
	 * nulled. When it is null, as during restore or after an earlier setDB in the same batch, uid
	 * falls back to restoreUid and pid and additionalInfo stay "".
	 */
	private void setDB(String transaction, String consumeResult, String verifyResponse) {
		LogI("setDB transaction : " + transaction + " consumeResult : " + consumeResult + " verifyReponse : " + verifyResponse);

		BillingDatabase billingDatabase = new BillingDatabase(activity.getApplicationContext());

		// Get pid, uid & additionalInfo from buyItemInfo
		String pid = "";
		String uid = "";
		String additionalInfo = "";

		if (buyItemInfo != null) {
			try {
				if (buyItemInfo.has(JSONTOKEN_PID)) {
					pid = buyItemInfo.getString(JSONTOKEN_PID);
				}

				if (buyItemInfo.has(JSONTOKEN_UID)) {
					uid = buyItemInfo.getString(JSONTOKEN_UID);
				}

				if (buyItemInfo.has(JSONTOKEN_ADDITIONALINFO)) {
					additionalInfo = buyItemInfo.getString(JSONTOKEN_ADDITIONALINFO);
				}
			} catch (JSONException e) {
				LogI("setDB exception : " + e.toString());
			} finally {
				buyItemInfo = null;
			}
		} else {
			if (!TextUtils.isEmpty(restoreUid)) {
				uid = restoreUid;
			}
		}

		String localCPOrderID = "";

		// CPOrderID is more uniqueness when add systemtime.
		long systemTime = System.currentTimeMillis();
		String localTime = String.valueOf(systemTime);
		// The key in column [0] is a hash of the current time in milliseconds. deletePurchase and
		// updatePurchase later use it to find the row.
		localCPOrderID = DefaultBilling.makeHash(localTime);

		billingDatabase.updatePurchase(localCPOrderID, pid, uid, transaction, consumeResult, additionalInfo, verifyResponse);
		billingDatabase.close();

		ProgressDialogDismiss();
	}

	/**
	 * null empties the queue; any other value is appended to the end.
	 */
	private void setPurchaseTransaction(String transaction) {
		if (transaction == null) {
			purchaseTransaction.clear();
		} else {
			purchaseTransaction.add(transaction);
		}
	}

	private String getPurchaseTransaction(int index) {
		// Throws IndexOutOfBoundsException when index is not below the queue size.
		return purchaseTransaction.get(index);
	}

	private void resetRestoreState() {
		restoreUid = "";
		useRestoring = false;
	}

	/**
	 * Returns true only when HelperUtil.checkAppsPackage reports 0. Otherwise it starts
	 * CheckPackageActivity with that status as DialogType and returns false.
	 */
	private boolean isStoreInstalled() {
		// Check SDK and store package.
		if (HelperUtil.checkAppsPackage(activity.getApplicationContext()) != 0) {
			LogI("Galaxy Store need update or install.. errorCode : " + HelperUtil.checkAppsPackage(activity.getApplicationContext()));

			Intent intent = new Intent(activity.getApplicationContext(), CheckPackageActivity.class);
			intent.putExtra("DialogType", HelperUtil.checkAppsPackage(activity.getApplicationContext()));
			// Needed because the activity is started from the application context, which has no
			// task of its own.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.getApplicationContext().startActivity(intent);
			return false;
		}
		return true;
	}
}
