/*
 * Bridges a Unity game to the promotion module on Android: Unity calls the public methods here,
 * which map integer codes to promotion enums and forward each request to Promotion. Results come
 * back asynchronously through listeners and are sent to a named Unity GameObject by reflectively
 * calling UnitySendMessage. Most payloads are the error code, a tab, and either a numeric event
 * code or a JSON array. The required order is: construct with an Activity, call init to start
 * Promotion and look up the Unity method, then make requests. Until init succeeds, callbacks still
 * fire, but nothing reaches Unity.
 */
package com.daldavel.module.hivepromotion.plugin;

import android.app.Activity;

import com.daldavel.module.hivepromotion.Promotion;
import com.daldavel.module.hivepromotion.Promotion.AppInvitationData;
import com.daldavel.module.hivepromotion.Promotion.AppInvitationDataListener;
import com.daldavel.module.hivepromotion.Promotion.BannerInfoData;
import com.daldavel.module.hivepromotion.Promotion.GetBannerInfoListener;
import com.daldavel.module.hivepromotion.Promotion.OfferwallState;
import com.daldavel.module.hivepromotion.Promotion.PromotionBadge;
import com.daldavel.module.hivepromotion.Promotion.PromotionBadgeInfoListener;
import com.daldavel.module.hivepromotion.Promotion.PromotionCustomType;
import com.daldavel.module.hivepromotion.Promotion.PromotionViewInfo;
import com.daldavel.module.hivepromotion.Promotion.PromotionViewInfoListener;
import com.daldavel.module.hivepromotion.Promotion.PromotionViewListener;
import com.daldavel.module.hivepromotion.Promotion.PromotionViewResultType;
import com.daldavel.module.hivepromotion.Promotion.PromotionViewType;
import com.daldavel.module.hivepromotion.Promotion.PromotionWebviewNativeResult;
import com.daldavel.module.hivepromotion.base.Logger;
import com.daldavel.module.view.util.PromotionUAShareDialog.PromotionShareListener;
import com.galvivo.ResultAPI;
import com.galvivo.analytics.logger.LoggerImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single shared instance is tracked in a static field, and every constructor overwrites it. The
 * Activity and the reflected Unity method are also static, so they outlive any one instance.
 */
public class PromotionUnityPlugin
{
	private static PromotionUnityPlugin instance = null;
	/**
	 * Set only by the Activity constructor. init and showUAShare do nothing while it is null.
	 */
	private static Activity activity = null;

	/**
	 * Looked up once in init. If it stays null, sendMessageToUnity drops every message without
	 * logging.
	 */
	private static Method method_unitySendMessage;
	protected static String unityObjectName;
	
	/**
	 * getVersion does not return this constant; it returns Promotion.getVersion().
	 */
	public static String VERSION = "2022.08.12";
	
	/**
	 * Use this constructor before init. It stores the Activity that init and showUAShare need.
	 */
	public PromotionUnityPlugin(Activity act)
	{
		LoggerImpl.INSTANCE.i("PromotionUnityPlugin, Constructor with activity");
		activity = act;
		instance = this;
	}
	
    /**
     * Leaves the static activity unchanged, so an Activity stored by an earlier constructor still
     * applies.
     */
    public PromotionUnityPlugin()
	{
    	LoggerImpl.INSTANCE.i("PromotionUnityPlugin, Constructor");
		instance = this;
	}

	/**
	 * Lazily creates an instance through the no-argument constructor. If no Activity was ever
	 * supplied, init on that instance does nothing.
	 */
	public static PromotionUnityPlugin getInstance()
	{
		LoggerImpl.INSTANCE.i("PromotionUnityPlugin, getInstance");
		if (instance == null)
			instance = new PromotionUnityPlugin();
		
		return instance;
	}

	/**
	 * funcName is used only in log lines. The other three arguments go straight to
	 * UnitySendMessage, which is static, so the invoke target is null.
	 */
	private void sendMessageToUnity(String funcName, String gameObjectName, String functionName, String data)
	{
		LoggerImpl.INSTANCE.i("PromotionUnityPlugin, sendMessageToUnity (" + funcName + ")");
		// A null method means init never ran with an Activity, or the UnityPlayer lookup failed.
		// Either way the message is silently skipped.
		if (method_unitySendMessage != null)
		{
			try
			{
				// Any reflection failure, including an exception thrown inside Unity, is caught
				// and logged so the callback thread keeps running.
				method_unitySendMessage.invoke(null, gameObjectName, functionName, data);
			}
			catch (Exception e)
			{
				LoggerImpl.INSTANCE.i("PromotionUnityPlugin, sendMessageToUnity exception (" + funcName + ") : " + e.toString());
			}
		}
	}

	/**
	 * Promotion.init runs before the Unity lookup. A missing UnityPlayer class therefore still
	 * leaves Promotion initialized, just without a route back to Unity.
	 */
	public void init()
	{
		LoggerImpl.INSTANCE.i("PromotionUnityPlugin, init");
		if (activity != null)
		{
			Promotion.init(activity);
			try
			{
				Class<?> clazz = Class.forName("com.unity3d.player.UnityPlayer");
				method_unitySendMessage = clazz.getMethod("UnitySendMessage", String.class, String.class, String.class);
			}
			catch (Exception e)
			{
				LoggerImpl.INSTANCE.i("PromotionUnityPlugin, init exception : " + e.toString());
			}
		}
	}

	/**
	 * viewType -1 and 0 are both banners and share the banner open code, 1 is news, and 2 is
	 * notice. showBackground is true only when it equals exactly 1.
	 */
	public void showPromotion(int viewType, int showBackground, final String placement, final String unityObjectName)
	{
		LoggerImpl.INSTANCE.i("PromotionUnityPlugin, showPromotion");
		PromotionViewType vType = null;
		int resultViewTypeNum = 0;
		switch (viewType)
		{
			case -1:
				vType = PromotionViewType.BANNERLEGACY;
				resultViewTypeNum = PromotionWebviewNativeResult.BANNER_OPEN.getValue();
				break;
			case 0:
				vType = PromotionViewType.BANNER;
				resultViewTypeNum = PromotionWebviewNativeResult.BANNER_OPEN.getValue();
				break;
			case 1:
				vType = PromotionViewType.NEWS;
				resultViewTypeNum = PromotionWebviewNativeResult.NEWS_OPEN.getValue();
				break;
			case 2:
				vType = PromotionViewType.NOTICE;
				resultViewTypeNum = PromotionWebviewNativeResult.NOTICE_OPEN.getValue();
				break;
			// Any other viewType leaves vType null and the base event code 0, and both are still
			// passed to Promotion.showPromotion.
			default:
				break;
		}
		final PromotionViewType finalVType = vType;
		final int finalResultViewTypeNum = resultViewTypeNum;
		// Every callback from Promotion becomes one Unity message on setUnityPromotionViewHandler,
		// sent to the unityObjectName parameter captured here.
		Promotion.showPromotion(vType, showBackground == 1 ? true : false, placement, new PromotionViewListener() {

			@Override
			public void onPromotionView(ResultAPI arg0, PromotionViewResultType arg1) {
				int resultEvent = finalResultViewTypeNum;
				// CLOSED is reported as the open code plus one. For example, an open value of n
				// becomes n + 1.
				if (arg1 == PromotionViewResultType.CLOSED)
					resultEvent += 1;
				
				// Playback start and finish replace the view-specific code with shared codes that
				// are the same for every view type.
				if (arg1 == PromotionViewResultType.START_PLAYBACK)
					resultEvent = PromotionWebviewNativeResult.START_PLAYBACK.getValue();
				else if (arg1 == PromotionViewResultType.FINISH_PLAYBACK)
					resultEvent = PromotionWebviewNativeResult.FINISH_PLAYBACK.getValue();
				
				// Only news and notice have their own go-back codes. A banner GOBACK, or any
				// unlisted result type, is reported with the plain open code.
				if (arg1 == PromotionViewResultType.GOBACK && finalVType == PromotionViewType.NEWS)
					resultEvent = PromotionWebviewNativeResult.NEWS_GOBACK.getValue();
				else if (arg1 == PromotionViewResultType.GOBACK && finalVType == PromotionViewType.NOTICE)
					resultEvent = PromotionWebviewNativeResult.NOTICE_GOBACK.getValue();
				// The payload is the error code, a tab, then the event code. For example, error
				// code 0 with event 7 gives "0\t7".
				StringBuilder resultStringBuilder = new StringBuilder();
				resultStringBuilder.append(String.valueOf(arg0.getErrorCode()));
				resultStringBuilder.append('\t');
				resultStringBuilder.append(String.valueOf(resultEvent));
				sendMessageToUnity("showPromotion", unityObjectName, "setUnityPromotionViewHandler", resultStringBuilder.toString());
				if (resultStringBuilder.toString() != null)
					LoggerImpl.INSTANCE.i("PromotionUnityPlugin, init resultString : " + resultStringBuilder.toString());
				
			}
			

		});
	}

	/**
	 * type 0 to 3 selects VIEW, BOARD, SPOT or DIRECT, each with its own open code. Other values
	 * leave cType null and the code 0.
	 */
	public void showCustomContents(int type, final String placementA, final String placementB, final String unityObjectName)
	{
		LoggerImpl.INSTANCE.i("PromotionUnityPlugin, showCustomContents");
		PromotionCustomType cType = null;
		int resultViewTypeNum = 0;
		switch (type)
		{
			case 0:
				cType = PromotionCustomType.VIEW;
				resultViewTypeNum = PromotionWebviewNativeResult.CUSTOM_VIEW_OPEN.getValue();
				break;
			case 1:
				cType = PromotionCustomType.BOARD;
				resultViewTypeNum = PromotionWebviewNativeResult.CUSTOM_BOARD_OPEN.getValue();
				break;
			case 2:
				cType = PromotionCustomType.SPOT;
				resultViewTypeNum = PromotionWebviewNativeResult.SPOT_OPEN.getValue();
				break;
			case 3:
				cType = PromotionCustomType.DIRECT;
				resultViewTypeNum = PromotionWebviewNativeResult.DIRECT_OPEN.getValue();
				break;
			default:
				break;
		}
		
		final PromotionCustomType finalCType = cType;
		final int finalResultViewTypeNum = resultViewTypeNum;
		// Result mapping follows showPromotion: CLOSED adds one, playback results use shared
		// codes, and GOBACK uses the go-back code of the chosen custom type.
		Promotion.showCustomContents(cType, placementA, placementB, new PromotionViewListener() {

			@Override
			public void onPromotionView(ResultAPI arg0, PromotionViewResultType arg1) {
				int resultEvent = finalResultViewTypeNum;
				if (arg1 == PromotionViewResultType.CLOSED)
					resultEvent += 1;
				
				if (arg1 == PromotionViewResultType.START_PLAYBACK)
					resultEvent = PromotionWebviewNativeResult.START_PLAYBACK.getValue();
				else if (arg1 == PromotionViewResultType.FINISH_PLAYBACK)
					resultEvent = PromotionWebviewNativeResult.FINISH_PLAYBACK.getValue();
				
				// All four custom types have a go-back code, so GOBACK is remapped whenever cType
				// was set. If cType is null, the open code 0 is kept.
				if (arg1 == PromotionViewResultType.GOBACK && finalCType == PromotionCustomType.VIEW)
					resultEvent = PromotionWebviewNativeResult.CUSTOM_VIEW_GOBACK.getValue();
				else if (arg1 == PromotionViewResultType.GOBACK && finalCType == PromotionCustomType.BOARD)
					resultEvent = PromotionWebviewNativeResult.CUSTOM_BOARD_GOBACK.getValue();
				else if (arg1 == PromotionViewResultType.GOBACK && finalCType == PromotionCustomType.SPOT)
					resultEvent = PromotionWebviewNativeResult.SPOT_GOBACK.getValue();
				else if (arg1 == PromotionViewResultType.GOBACK && finalCType == PromotionCustomType.DIRECT)
					resultEvent = PromotionWebviewNativeResult.DIRECT_GOBACK.getValue();
				StringBuilder resultStringBuilder = new StringBuilder();
				resultStringBuilder.append(String.valueOf(arg0.getErrorCode()));
				resultStringBuilder.append('\t');
				resultStringBuilder.append(String.valueOf(resultEvent));
				sendMessageToUnity("showCustomContents", unityObjectName, "setUnityPromotionViewHandler", resultStringBuilder.toString());
				if (resultStringBuilder.toString() != null)
					LoggerImpl.INSTANCE.i("PromotionUnityPlugin, showCustomContents resultString : " + resultStringBuilder.toString());
				
			}
			

		});
	}

	/**
	 * Flattens the offerwall state to an int for Unity: ENABLED gives 0, UNKNOWN gives 2, and any
	 * other state keeps the default 1.
	 */
	public int getOfferwallState()
	{
		LoggerImpl.INSTANCE.i("PromotionUnityPlugin, getOfferwallState");
		OfferwallState eState = Promotion.getOfferwallState();
		// Starts at 1 so that every state not named in the switch maps to 1.
		int state = 1;
		switch (eState)
		{
			case ENABLED:
				state = 0;
				break;
			case UNKNOWN:
				state = 2;
				break;
			default:
				break;
		}
		LoggerImpl.INSTANCE.i("PromotionUnityPlugin, getOfferwallState : " + String.valueOf(state));
		return state;
	}

	/**
	 * Uses the same scheme as the other views, with fixed offerwall codes: open, open plus one on
	 * CLOSED, shared playback codes, and the offerwall go-back code.
	 */
	public void showOfferwall(final String placement, final String unityObjectName)
	{
		LoggerImpl.INSTANCE.i("PromotionUnityPlugin, showOfferwall");
		Promotion.showOfferwall(placement, new PromotionViewListener() {

			@Override
			public void onPromotionView(ResultAPI arg0, PromotionViewResultType arg1) {
				int resultEvent = PromotionWebviewNativeResult.OFFERWALL_OPEN.getValue();
				if (arg1 == PromotionViewResultType.CLOSED)
					resultEvent += 1;
				
				if (arg1 == PromotionViewResultType.START_PLAYBACK)
					resultEvent = PromotionWebviewNativeResult.START_PLAYBACK.getValue();
				else if (arg1 == PromotionViewResultType.FINISH_PLAYBACK)
					resultEvent = PromotionWebviewNativeResult.FINISH_PLAYBACK.getValue();
				
				// Applied last, so GOBACK always maps to the offerwall go-back code.
				if (arg1 == PromotionViewResultType.GOBACK)
					resultEvent = PromotionWebviewNativeResult.OFFERWALL_GOBACK.getValue();
				StringBuilder resultStringBuilder = new StringBuilder();
				resultStringBuilder.append(String.valueOf(arg0.getErrorCode()));
				resultStringBuilder.append('\t');
				resultStringBuilder.append(String.valueOf(resultEvent));
				sendMessageToUnity("showOfferwall", unityObjectName, "setUnityPromotionViewHandler", resultStringBuilder.toString());
				if (resultStringBuilder.toString() != null)
					LoggerImpl.INSTANCE.i("PromotionUnityPlugin, showOfferwall resultString : " + resultStringBuilder.toString());
				
			}

		});
	}

	/**
	 * Only CLOSED is distinguished here. Playback and go-back results all report the plain review
	 * open code.
	 */
	public void showReview(final String placement, final String unityObjectName)
	{
		LoggerImpl.INSTANCE.i("PromotionUnityPlugin, showReview");
		Promotion.showReview(placement, new PromotionViewListener() {
			@Override
			public void onPromotionView(ResultAPI arg0, PromotionViewResultType arg1) {
				// Starts from the review open code, and CLOSED adds one, as for the other views.
				int resultEvent = PromotionWebviewNativeResult.REVIEW_OPEN.getValue();
				if (arg1 == PromotionViewResultType.CLOSED)
					resultEvent += 1;
				StringBuilder resultStringBuilder = new StringBuilder();
				resultStringBuilder.append(String.valueOf(arg0.getErrorCode()));
				resultStringBuilder.append('\t');
				resultStringBuilder.append(String.valueOf(resultEvent));
				sendMessageToUnity("showReview", unityObjectName, "setUnityPromotionViewHandler", resultStringBuilder.toString());
				if (resultStringBuilder.toString() != null)
					LoggerImpl.INSTANCE.i("PromotionUnityPlugin, showReview resultString : " + resultStringBuilder.toString());
			}
		});
	}
	
	/**
	 * The listener is empty, so no result from the native review ever reaches Unity. Callers get
	 * no completion signal.
	 */
	public void showNativeReview(final String placement)
	{
		LoggerImpl.INSTANCE.i("PromotionUnityPlugin, showNativeReview");
		Promotion.showNativeReview(placement, new PromotionViewListener() {
			@Override
			public void onPromotionView(ResultAPI arg0, PromotionViewResultType arg1) {
			}
		});
	}

	/**
	 * Exit results are offsets from the more-games open code: 0 by default, 1 for CLOSED, and 2
	 * for NEED_TO_EXIT.
	 */
	public void showExit(final String placement, final String unityObjectName)
	{
		LoggerImpl.INSTANCE.i("PromotionUnityPlugin, showExit");
		Promotion.showExit(placement, new PromotionViewListener() {

			@Override
			public void onPromotionView(ResultAPI arg0, PromotionViewResultType arg1) {
				int resultEvent = PromotionWebviewNativeResult.MORE_GAMES_OPEN.getValue();
				// For example, if the open code is n, NEED_TO_EXIT sends n + 2. Unity can read
				// that as a request to quit.
				switch (arg1)
				{
				case CLOSED:
					resultEvent += 1;
					break;
				case NEED_TO_EXIT:
					resultEvent += 2;
					break;
				default:
					break;
				}
				StringBuilder resultStringBuilder = new StringBuilder();
				resultStringBuilder.append(String.valueOf(arg0.getErrorCode()));
				resultStringBuilder.append('\t');
				resultStringBuilder.append(String.valueOf(resultEvent));
				sendMessageToUnity("showExit", unityObjectName, "setUnityPromotionViewHandler", resultStringBuilder.toString());
				if (resultStringBuilder.toString() != null)
					LoggerImpl.INSTANCE.i("PromotionUnityPlugin, showExit resultString : " + resultStringBuilder.toString());
			}
		});
	}

	/**
	 * Uses the same type codes as showCustomContents, but no event code is needed. startDate and
	 * endDate are passed through unchanged.
	 */
	public void getViewInfo(int type, final String startDate, final String endDate, final String unityObjectName)
	{
		LoggerImpl.INSTANCE.i("PromotionUnityPlugin, getViewInfo");
		PromotionCustomType cType = null;
		// There is no default case, so a type outside 0 to 3 passes a null cType to
		// Promotion.getViewInfo.
		switch (type)
		{
			case 0:
				cType = PromotionCustomType.VIEW;
				break;
			case 1:
				cType = PromotionCustomType.BOARD;
				break;
			case 2:
				cType = PromotionCustomType.SPOT;
				break;
			case 3:
				cType = PromotionCustomType.DIRECT;
				break;
		}
		
		Promotion.getViewInfo(cType, startDate, endDate, new PromotionViewInfoListener() {
			@Override
			public void onReceiveInfo(ResultAPI arg0, ArrayList<PromotionViewInfo> arg1) {
				// Each PromotionViewInfo becomes one JSON element at the same index. If toJSON
				// throws partway, the elements added so far are still sent.
				JSONArray arrayInfo = new JSONArray();
				try 
				{
				    // The loop is inside the try, so one failing element stops the loop rather
				    // than being skipped.
				    for (int i = 0; i < arg1.size(); i++) 
				    	arrayInfo.put(i, arg1.get(i).toJSON());
				}
				catch (JSONException je) 
				{
					LoggerImpl.INSTANCE.i("PromotionUnityPlugin, getViewInfo exception : " + je.toString());
				}
				// The payload is the error code, a tab, then the JSON array text. An empty list
				// gives "code\t[]".
				StringBuilder resultStringBuilder = new StringBuilder();
				resultStringBuilder.append(String.valueOf(arg0.getErrorCode()));
				resultStringBuilder.append('\t');
				resultStringBuilder.append(arrayInfo.toString());
				sendMessageToUnity("getViewInfo", unityObjectName, "setUnityPromotionInfoHandler", resultStringBuilder.toString());
				if (resultStringBuilder.toString() != null)
					LoggerImpl.INSTANCE.i("PromotionUnityPlugin, getViewInfo resultString : " + resultStringBuilder.toString());
			}
		});
	}

	/**
	 * Handles badge results the same way getViewInfo handles view info, but replies on
	 * setUnityPromotionBadgeHandler.
	 */
	public void getBadgeInfo(final String zone, final String unityObjectName)
	{
		LoggerImpl.INSTANCE.i("PromotionUnityPlugin, getBadgeInfo");
		Promotion.getBadgeInfo(zone, new PromotionBadgeInfoListener() {
			@Override
			public void onReceiveInfo(ResultAPI arg0, ArrayList<PromotionBadge> arg1) {
				// Badges are serialized in list order. A JSONException ends the loop and sends the
				// partial array.
				JSONArray arrayInfo = new JSONArray();
				try 
				{
				    for (int i = 0; i < arg1.size(); i++)
				    	arrayInfo.put(i, arg1.get(i).toJSON());
				}
				catch (JSONException je)
				{
					LoggerImpl.INSTANCE.i("PromotionUnityPlugin, getBadgeInfo, exception : " + je.toString());
				}
				StringBuilder resultStringBuilder = new StringBuilder();
				resultStringBuilder.append(String.valueOf(arg0.getErrorCode()));
				resultStringBuilder.append('\t');
				resultStringBuilder.append(arrayInfo.toString());
				sendMessageToUnity("getBadgeInfo", unityObjectName, "setUnityPromotionBadgeHandler", resultStringBuilder.toString());
				if (resultStringBuilder.toString() != null)
					LoggerImpl.INSTANCE.i("PromotionUnityPlugin, getBadgeInfo resultString : " + resultStringBuilder.toString());
			}
		});
	}

	/**
	 * The three filter strings are passed through unchanged. The reply goes to
	 * setUnityPromotionBannerHandler.
	 */
	public void getBannerInfo(String zone, String spotType, String bannerType, final String unityObjectName)
	{
		LoggerImpl.INSTANCE.i("PromotionUnityPlugin, getBannerInfo");
		Promotion.getBannerInfo(zone, spotType, bannerType, new GetBannerInfoListener() {
			@Override
			public void onGetBannerInfoData(ResultAPI arg0, String arg1) {
				// Only a non-null string is parsed. A null string falls through to the
				// empty-payload reply below.
				if (arg1 != null)
				{
					JSONArray arrayInfo = new JSONArray();
					StringBuilder resultStringBuilder = new StringBuilder();
					try 
					{
						// The string must be a JSON array whose elements are objects. Each one is
						// passed through BannerInfoData and re-serialized, so Unity receives the
						// fields that BannerInfoData.toJSON writes.
						JSONArray bannerInfoData = new JSONArray(arg1);
						for (int i = 0; i < bannerInfoData.length(); i++)
						{
							// The cast throws if an element is not an object. The catch below
							// takes Exception, so that case also ends in the empty-payload reply.
							JSONObject dataObj = (JSONObject)bannerInfoData.get(i);
							BannerInfoData bannerInfo = new BannerInfoData(dataObj);
							arrayInfo.put(bannerInfo.toJSON());
						}
						resultStringBuilder.append(String.valueOf(arg0.getErrorCode()));
						resultStringBuilder.append('\t');
						resultStringBuilder.append(arrayInfo.toString());
						sendMessageToUnity("getBannerInfo", unityObjectName, "setUnityPromotionBannerHandler", resultStringBuilder.toString());
						Logger.i("PromotionUnityPlugin, getBannerInfo resultString : " + resultStringBuilder.toString());
						// Returns so that a successful parse sends only one message. The code
						// below runs only after a null string or a parse failure.
						return;
					}
					catch (Exception je) 
					{
						Logger.i("PromotionUnityPlugin, getBannerInfo exception : " + je.toString());
					}
				}
				// Fallback payload: the error code followed by a bare tab and no data, such as
				// "0\t".
				StringBuilder resultStringBuilder = new StringBuilder();
				resultStringBuilder.append(String.valueOf(arg0.getErrorCode()));
				resultStringBuilder.append('\t');
				sendMessageToUnity("getBannerInfo", unityObjectName, "setUnityPromotionBannerHandler", resultStringBuilder.toString());
				if (resultStringBuilder.toString() != null)
					LoggerImpl.INSTANCE.i("PromotionUnityPlugin, getBannerInfo, resultString : " + resultStringBuilder.toString());
			}
		});
	}

	/**
	 * The reply is the error code, a tab and AppInvitationData.toString(). A null result leaves
	 * only "code\t".
	 */
	public void getAppInvitationData(String placement, String category, final String unityObjectName)
	{
		LoggerImpl.INSTANCE.i("PromotionUnityPlugin, getAppInvitationData");
		Promotion.getAppInvitationData(placement, category, new AppInvitationDataListener() {
			@Override
			public void onAppInvitationData(ResultAPI arg0, AppInvitationData arg1) {
				StringBuilder resultStringBuilder = new StringBuilder();
				// Both branches begin with the same error code and tab. Only the appended
				// invitation text differs.
				if (arg1 != null)
				{
					resultStringBuilder.append(String.valueOf(arg0.getErrorCode()));
					resultStringBuilder.append('\t');
					resultStringBuilder.append(arg1.toString());
				}
				else
				{
					resultStringBuilder.append(String.valueOf(arg0.getErrorCode()));
					resultStringBuilder.append('\t');
				}
				sendMessageToUnity("getAppInvitationData", unityObjectName, "setUnityPromotionAppInvitationDataHandler", resultStringBuilder.toString());
				if (resultStringBuilder.toString() != null)
					LoggerImpl.INSTANCE.i("PromotionUnityPlugin, getAppInvitationData resultString : " + resultStringBuilder.toString());
			}
		});
	}

	/**
	 * Promotion.showUAShare is posted to the UI thread through the Activity. Without an Activity,
	 * nothing is shown and Unity receives no reply.
	 */
	public void showUAShare(final String message, final String referrerCode, final String unityObjectName) 
	{
		LoggerImpl.INSTANCE.i("PromotionUnityPlugin, showUAShare");
		// Unlike init, this checks the Activity on every call. An instance created by getInstance
		// alone would skip the share dialog.
		if (activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					Promotion.showUAShare(message, referrerCode, new PromotionShareListener() {
						@Override
						public void onPromotionShare(ResultAPI arg0) {
							// The share reply is only the error code, with no tab or event field,
							// unlike the other handlers.
							String resultString = String.valueOf(arg0.getErrorCode());
							sendMessageToUnity("showUAShare", unityObjectName, "setUnityPromotionShareHandler", "" + resultString);
						}
					});
				}
			});
		}
	}

	/**
	 * Passes the string to Promotion unchanged. The null check guards only the log line, not the
	 * call above it.
	 */
	public void setAdditionalInfo(String jsonString) 
	{
		LoggerImpl.INSTANCE.i("PromotionUnityPlugin, setAdditionalInfo");
		Promotion.setAdditionalInfo(jsonString);
		if (jsonString != null) 
			LoggerImpl.INSTANCE.i("PromotionUnityPlugin, setAdditionalInfo : " + jsonString);
	}
	
	/**
	 * A direct pass-through with no callback, so Unity is not told when the refresh completes.
	 */
	public void updatePromotionData()
	{
		LoggerImpl.INSTANCE.i("PromotionUnityPlugin, updatePromotionData");
		Promotion.updatePromotionData();
	}
	
	/**
	 * Static, so it works without an instance or init. It reports the module version from
	 * Promotion, not the VERSION field.
	 */
	public static String getVersion()
	{
		LoggerImpl.INSTANCE.i("PromotionUnityPlugin, getVersion");
		return Promotion.getVersion();
	}
}
