/*
 * Shows a sliding banner bar over an Android activity, fetches the banner list from a server,
 * reports views and clicks, and tracks rewards; results go back through
 * WrapperJinterface.resultPostNotice on the GL thread. A caller constructs Notice, optionally
 * calls setGameResolution, then calls initializeNotice or initializeNoticeEx. Their worker thread
 * runs setLotate (sizing plus the REQUEST that fills the banner array), destroyNotice, create,
 * loadBannerState, imgChange and requestReward in that order, and showNotice later brings the bar
 * on screen. Most state lives in static fields shared by the UI thread, short-lived worker threads
 * and two Handlers: mHandler closes an automatically opened banner after the server's delay, and
 * rHandler rotates banners every rollingDelay seconds while one is open. View work is posted with
 * runOnUiThread, network and file work runs on new threads, and each read and write of the
 * properties file here holds the PropertyUtil.class lock.
 */
package com.daldavel.wrapper.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daldavel.wrapper.WrapperData;
import com.daldavel.wrapper.WrapperJinterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the view references, the three state flags and the two Handlers belong to an instance;
 * everything else is static, so a second Notice shares activity, glView, banner data, offsets and
 * sizes with the first and overwrites them when it initializes.
 */
public class Notice {
	
	private static final String	LOG_TAG	= "Notice";

	/**
	 * LogI prints only while this is true; as a constant false, every LogI call in the class does
	 * nothing, though its message string is still built by the caller.
	 */
	private static final boolean	LOG               = false;

	/**
	 * Returned by getVersion and logged when a Notice is constructed.
	 */
	public static final int	VERSION = 153;
	/**
	 * deviceState values; each selects one of the three image URLs of a Banner, so only that
	 * variant is downloaded.
	 */
	private static final int	PAD	= 2;
	private static final int	HORIZONTAL	= 1;
	private static final int	VERTICAL	= 0;
	/**
	 * Keys passed to sendToServer to choose the endpoint and the JSON body: REQUEST fetches the
	 * banner list, ACTION reports a banner click, OPEN reports that a banner slid in.
	 */
	private static final int	REQUEST	= 0;
	private static final int	ACTION	= 1;
	private static final int	OPEN	= 2;
	/**
	 * Values for the location argument. TOP and BOTTOM sit at the right edge and TOPLEFT and
	 * BOTTOMLEFT at the left edge, sliding horizontally; CEILING values hang from the top edge and
	 * GROUND values stand on the bottom edge, sliding vertically.
	 */
	private static final int	LOCATION_TOP	= 0;
	private static final int	LOCATION_BOTTOM	= 1;
	private static final int	LOCATION_TOPLEFT	= 2;
	private static final int	LOCATION_BOTTOMLEFT	= 3;
	private static final int	LOCATION_CEILINGRIGHT	= 4;
	private static final int	LOCATION_CEILINGCENTER	= 5;
	private static final int	LOCATION_CEILINGLEFT	= 6;
	private static final int	LOCATION_GROUNDRIGHT	= 7;
	private static final int	LOCATION_GROUNDCENTER	= 8;
	private static final int	LOCATION_GROUNDLEFT	= 9;
	/**
	 * Orientation codes accepted by setLotate as lotate: 90 and 270 pick the horizontal image set,
	 * 0 and 180 the vertical one. ORIENTATION_PAD makes the default-size check test the screen
	 * width and, when a size is given, selects the pad set.
	 */
	private static final int ORIENTATION_0 = 0;
	private static final int ORIENTATION_90 = 1;
	private static final int ORIENTATION_180 = 2;
	private static final int ORIENTATION_270 = 4;
	private static final int ORIENTATION_PAD = 5;
	/**
	 * Codes handed to WrapperJinterface.resultPostNotice through postNoticeCallBack; negative
	 * values report failures, zero and above report success events.
	 */
	private static final int	POST_NOTICE_FAIL_HTTP_ERROR	= -1;
	private static final int POST_NOTICE_FAIL_CONNECT_ERROR = -2;
	private static final int POST_NOTICE_FAIL_BACKOFFICE = -3;
	private static final int	POST_NOTICE_FAIL_ACTION_SEND	= -4;
	private static final int	POST_NOTICE_SUCCESS_READY	= 0;
	private static final int POST_NOTICE_SUCCESS_ACTION = 1;
	private static final int POST_NOTICE_SUCCESS_RELOAD = 2;
	private static final int POST_NOTICE_SUCCESS_REWARD = 3;

	/**
	 * Set by the constructor and read by nearly every method, so a Notice must be constructed
	 * before any other call; glView receives the result callbacks on its rendering thread.
	 */
	private static Activity activity;
	private static GLSurfaceView glView;
	
	/**
	 * Each start of a worker thread overwrites one of these fields; nothing joins or interrupts
	 * them, so they only point at the most recently started thread of each kind.
	 */
	private static Thread sendThread, rewardThread, propertiesThread;

    /**
     * Asset names under common/NoticeImage/; setLotate replaces the news button pair to match
     * bannerLocation. The IN image is shown while the banner is open and the OUT image while it is
     * closed.
     */
    private static String	NEWSBUTTON_IN	= "imgNotice_News_In.png";
    private static String	NEWSBUTTON_OUT	= "imgNotice_News_Out.png";
    private static String	CLOSEBUTTON	= "imgNotice_Close.png";

    /**
     * Sent as appid in place of the package name once useTestServer or useTestServerEx has
     * switched to the test endpoints; useTestServerEx replaces it.
     */
    private static String	TestAppID	= "YOUR_TEST_APP_ID";

	/**
	 * Click-through address of the current banner, copied from Banner._downurl by imgChange and
	 * opened by a click on the banner; while it is empty a click only reports ACTION.
	 */
	private static String NOTICE_URL = "";

	/**
	 * Bitmap of the banner chosen by the latest imgChange for the current deviceState; create
	 * hands it to noticeBanner, and showNotice treats a non-null value as something to show.
	 */
	private static Bitmap bannerImg;

	/**
	 * VERTICAL, HORIZONTAL or PAD, chosen by setLotate before REQUEST runs, because sendToServer
	 * downloads only the matching image variant.
	 */
	private static int deviceState;
	/**
	 * Becomes 1 once sendToServer has passed its network check, after which further REQUEST calls
	 * return at once; setLotate, destroyNotice, useTestServer, useTestServerEx and resume put it
	 * back to 0 to allow a new REQUEST.
	 */
	private static int ISCONNECTED = 0;
	/**
	 * 0 means the banner should slide open by itself at the end of the next showNotice, which then
	 * sets it to 1. setISOPENED and reset set it to 0, loadBannerState derives it from the saved
	 * visibility, and its value at click time is sent as type with ACTION.
	 */
	private static int ISOPENED = 1;
	/**
	 * Seconds an automatically opened banner stays open before mHandler closes it; each REQUEST
	 * overwrites it with the server's delay.
	 */
	private static int delay = 10;
	/**
	 * Seconds between banner rotations driven by rHandler while the banner is open.
	 */
	private static int rollingDelay = 7;
	/**
	 * Number of banners from the last REQUEST, capped at 10. When parsing succeeds banner has this
	 * length; 0 makes imgChange do nothing and makes resume retry REQUEST.
	 */
	private static int count = 0;
	/**
	 * Non-zero when the server asks for a daily opening; setISOPENED then forces an automatic
	 * opening on the first REQUEST of each calendar day.
	 */
	private static int daily = 0;
	/**
	 * Index of the next banner imgChange will show, wrapped to 0 at count and saved to the
	 * properties file so rotation continues across launches.
	 */
	private static int bannerNum;
	/**
	 * One of the LOCATION values, fixed by initializeNotice or initializeNoticeEx; every layout,
	 * padding and animation switch keys on it.
	 */
	private static int bannerLocation;
	/**
	 * Identifiers of the banner currently shown, sent with ACTION and OPEN.
	 */
	private static int pid, bid;
	/**
	 * Margins around the news button, used only by the CEILINGCENTER and GROUNDCENTER layouts;
	 * initialization sets leftMargin for a positive offset and rightMargin for a negative one.
	 */
	private static int leftMargin, topMargin, rightMargin, bottomMargin;
	/**
	 * Banners in priority order, slot i holding priority i + 1; set to null when parsing the
	 * REQUEST response fails.
	 */
	private static Banner[] banner;
	/**
	 * Most recently created PropertyUtil. Since PropertyUtil keeps its data in static fields, any
	 * instance reads and writes the same loaded Properties.
	 */
	private static PropertyUtil propertyUtil;

	/**
	 * One entry of the server's banner list. Only the image variant matching deviceState is
	 * downloaded while parsing; imgChange fetches a missing variant later, for example after
	 * setLotate has switched deviceState. The URL fields start empty, and reward stays 0 when the
	 * server gives none.
	 */
	class Banner {
		Banner() {
			_pid = 0;
			_bid = 0;
			_bannerImgVer = null;
			_bannerImgHor = null;
			_bannerImgPad = null;
			_bannerImgVerUrl = "";
			_bannerImgHorUrl = "";
			_bannerImgPadUrl = "";
			_downurl = "";
			_priority = 0;
			_reward = 0;
		}

		int _pid;
		int _bid;
		Bitmap _bannerImgVer;
		Bitmap _bannerImgHor;
		Bitmap _bannerImgPad;
		String _bannerImgVerUrl;
		String _bannerImgHorUrl;
		String _bannerImgPadUrl;
		String _downurl;
		int _priority;
		int _reward;
	}

	/**
	 * Reward value of the banner currently shown; when non-zero, a successful ACTION stores it
	 * with the click time so requestReward may claim it.
	 */
	private static int reward = 0;
	/**
	 * Switches every endpoint to its test URL and the appid to TestAppID; only the useTestServer
	 * methods set it, and nothing here clears it.
	 */
	private static boolean isUseTestServer = false;

	/**
	 * Set by setGameResolution; offsets are then scaled against GAME_ORIGINAL_WIDTH and
	 * GAME_ORIGINAL_HEIGHT instead of the source size reported by WrapperJinterface.
	 */
	private static boolean usePublic = false;
	private static int GAME_ORIGINAL_WIDTH = 0;
	private static int GAME_ORIGINAL_HEIGHT = 0;
	/**
	 * True once sendToServer has completed an HTTP exchange, false when the network is missing or
	 * setLotate's REQUEST throws. While it is false, showNotice does nothing and initialization
	 * skips the READY callback.
	 */
	private static boolean initialResult = false;

	/**
	 * How long after a rewarded click, in milliseconds, requestReward keeps asking for the reward.
	 * The default equals 24 hours, and each REQUEST replaces it with reward_limit seconds times
	 * 1000, so a response without reward_limit makes it 0.
	 */
	private static long rewardlimit = 86400000;

	/**
	 * Keys in the properties file. setISOPENED also stores banner pids and bids as keys of their
	 * own, and strRewardDataBuilder adds logData.
	 */
	private static final String PROPERTIES_BANNER_STATE = "bannerState";
	private static final String PROPERTIES_BANNER_NUM = "bannerNum";
	private static final String PROPERTIES_DATE = "date";
	private static final String PROPERTIES_REWARD = "reward";
	private static final String PROPERTIES_AMOUNT = "amount";
	private static final String PROPERTIES_REWARD_TIME = "rewardTime";

	/**
	 * Production and test endpoints; each is passed through WrapperData.serverUrl before a POST.
	 */
	private static final String REQUEST_URL = "https://s.promotion.example/common/promotion/request.c2s";
	private static final String ACTION_URL = "https://s.promotion.example/common/promotion/action.c2s";
	private static final String TEST_REQUEST_URL = "http://sdev.promotion.example/common/promotion/request.c2s";
	private static final String TEST_ACTION_URL = "http://sdev.promotion.example/common/promotion/action.c2s";
	private static final String REWARD_URL = "https://s.promotion.example/common/promotion/get_reward.c2s";
	private static final String TEST_REWARD_URL = "http://sdev.promotion.example/common/promotion/get_reward.c2s";
	private static final String OPEN_URL = "https://s.promotion.example/common/promotion/open.c2s";
	private static final String TEST_OPEN_URL = "http://sdev.promotion.example/common/promotion/open.c2s";
	
	/**
	 * Pixel size of the banner image area, computed by setLotate; it is also the distance every
	 * slide animation moves.
	 */
	private static int			bannerLayoutWidth, bannerLayoutHeight;
	
	/**
	 * Pixel size of the default display, refreshed by initialization and by setLotate.
	 */
	private static int screenHeight, screenWidth;

	/**
	 * Display density from DisplayMetrics, which setLotate may lower so that the banner fits the
	 * screen.
	 */
	private static float density;

	/**
	 * Padding of noticeBar in pixels; for each location at most one of them is non-zero, and it
	 * holds the scaled offset.
	 */
	private static int offsetTop = 0;
	private static int offsetBottom = 0;
	private static int offsetLeft = 0;
	private static int offsetRight = 0;
	
	/**
	 * isBannerCreated is set only on the UI thread by create and cleared by destroyNotice.
	 * isBannerVisible is true while the banner part is slid out. isAnimation is true during a
	 * slide, and clicks and both timers do nothing while it is set.
	 */
	private boolean isBannerCreated = false, isBannerVisible = false, isAnimation = false;

	/**
	 * News button size in pixels, 31 by 80 dp converted by setLotate; the show animation adds it
	 * to the banner size.
	 */
	private static int	newsButtonWidth;
	private static int	newsButtonHeight;

	/**
	 * newsButton and closeButton toggle the banner open or closed, and noticeBanner shows the
	 * banner image and reports a click; all three are NoticeView instances handled by
	 * NoticeView.onClick.
	 */
	private NoticeView newsButton = null, noticeBanner = null, closeButton = null;
    /**
     * noticeBar holds the news button and bannerLayout and is added to the activity content;
     * bannerLayout stacks the close button over the banner image.
     */
    private LinearLayout noticeBar = null;
	private FrameLayout bannerLayout = null;
	/**
	 * Used only by the center locations, where it spans the bar so that margins can shift the news
	 * button.
	 */
	private FrameLayout newsLayout = null;
	
	
	/**
	 * Stores activity and glView in static fields for all later calls. The two Handler fields bind
	 * to the Looper of the thread running this constructor, so it has to run on a thread with a
	 * Looper, normally the UI thread, where their messages are then handled.
	 */
	public Notice(Activity activity, GLSurfaceView glView) {
		Notice.activity = activity;
		Notice.glView = glView;
		
		LogI("Notice Module Version : v" + getVersion());
	}

	/**
	 * Scales offset from game units to screen pixels, stores it as bar padding, then runs the
	 * setup sequence on a new thread. setLotate comes first because it sizes the banner and, while
	 * no views exist, performs the REQUEST that fills banner and sets initialResult. destroyNotice
	 * and create only post work to the UI thread and return without waiting, and READY is posted
	 * only while initialResult is true.
	 */
	public void initializeNotice(final int orientation, int location, int offset) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		LogI("Density : " + density);

		bannerLocation = location;
		LogI("bannerLocation = " + bannerLocation);

		// Offsets of the side locations are vertical, so they scale with height; offsets of the
		// top and bottom edge locations are horizontal and scale with width. Example: offset 20 in
		// a 480-unit-high source on a 1280-pixel-high screen gives 20 * 1280 / 480 = 53.3, plus
		// 0.5 truncated to 53.
		switch (bannerLocation) {
		case LOCATION_TOP:
		case LOCATION_BOTTOM:
		case LOCATION_TOPLEFT:
		case LOCATION_BOTTOMLEFT:
			if (usePublic) {
				offset = (int)(((float)(offset * screenHeight) / GAME_ORIGINAL_HEIGHT) + 0.5f);
			} else {
				offset = (int)(((float)(offset * screenHeight) / WrapperJinterface.GetOriginSourceHeight()) + 0.5f);
			}
			break;
		case LOCATION_CEILINGRIGHT:
		case LOCATION_CEILINGCENTER:
		case LOCATION_CEILINGLEFT:
		case LOCATION_GROUNDRIGHT:
		case LOCATION_GROUNDCENTER:
		case LOCATION_GROUNDLEFT:
			if (usePublic) {
				offset = (int)(((float)(offset * screenWidth) / GAME_ORIGINAL_WIDTH) + 0.5f);
			} else {
				offset = (int)(((float)(offset * screenWidth) / WrapperJinterface.GetOriginSourceWidth()) + 0.5f);
			}
			break;
		}
		
		// Only the side that the offset pushes away from gets padding; the center locations keep
		// zero padding and move the news button with a margin instead.
		switch (bannerLocation) {
		case LOCATION_TOP:
		case LOCATION_TOPLEFT:
			offsetTop = offset;
			offsetBottom = 0;
			offsetLeft = 0;
			offsetRight = 0;
			break;
		case LOCATION_BOTTOM:
		case LOCATION_BOTTOMLEFT:
			offsetTop = 0;
			offsetBottom = offset;
			offsetLeft = 0;
			offsetRight = 0;
			break;
		case LOCATION_CEILINGRIGHT:
		case LOCATION_GROUNDRIGHT:
			offsetTop = 0;
			offsetBottom = 0;
			offsetLeft = 0;
			offsetRight = offset;
			break;
		case LOCATION_CEILINGCENTER:
		case LOCATION_GROUNDCENTER:
			offsetTop = 0;
			offsetBottom = 0;
			offsetLeft = 0;
			offsetRight = 0;
			// A positive offset becomes a left margin and a negative one a right margin of its
			// absolute value, so -30 sets rightMargin to 30; zero changes neither.
			if (offset > 0) {
				leftMargin = offset;
			} else if (offset < 0) {
				rightMargin = offset * -1;
			}
			break;
		case LOCATION_CEILINGLEFT:	
		case LOCATION_GROUNDLEFT:
			offsetTop = 0;
			offsetBottom = 0;
			offsetLeft = offset;
			offsetRight = 0;
			break;
		}

		sendThread = new Thread(new Runnable() {

			public void run() {
				setLotate(orientation, 0, 0);
				destroyNotice();
				create();
				loadBannerState();
				imgChange();
				if (initialResult) {
					postNoticeCallBack(POST_NOTICE_SUCCESS_READY);
				}
				requestReward();
			}
		});
		sendThread.start();
	}

	/**
	 * Like initializeNotice, except that setLotate receives bannerOrientation, bannerWidth and
	 * bannerHeight. A non-zero width or height in dp skips the screen-based defaults and takes
	 * deviceState directly from bannerOrientation.
	 */
	public void initializeNoticeEx(int orientation, int location, int offset, final int bannerOrientation, final int bannerWidth, final int bannerHeight) {
		
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		LogI("Density : " + density);

		bannerLocation = location;
		LogI("bannerLocation = " + bannerLocation);

		switch (bannerLocation) {
		case LOCATION_TOP:
		case LOCATION_BOTTOM:
		case LOCATION_TOPLEFT:
		case LOCATION_BOTTOMLEFT:
			if (usePublic) {
				offset = (int)(((float)(offset * screenHeight) / GAME_ORIGINAL_HEIGHT) + 0.5f);
			} else {
				offset = (int)(((float)(offset * screenHeight) / WrapperJinterface.GetOriginSourceHeight()) + 0.5f);
			}
			break;
		case LOCATION_CEILINGRIGHT:
		case LOCATION_CEILINGCENTER:
		case LOCATION_CEILINGLEFT:
		case LOCATION_GROUNDRIGHT:
		case LOCATION_GROUNDCENTER:
		case LOCATION_GROUNDLEFT:
			if (usePublic) {
				offset = (int)(((float)(offset * screenWidth) / GAME_ORIGINAL_WIDTH) + 0.5f);
			} else {
				offset = (int)(((float)(offset * screenWidth) / WrapperJinterface.GetOriginSourceWidth()) + 0.5f);
			}
			break;
		}
		
		switch (bannerLocation) {
		case LOCATION_TOP:
		case LOCATION_TOPLEFT:
			offsetTop = offset;
			offsetBottom = 0;
			offsetLeft = 0;
			offsetRight = 0;
			break;
		case LOCATION_BOTTOM:
		case LOCATION_BOTTOMLEFT:
			offsetTop = 0;
			offsetBottom = offset;
			offsetLeft = 0;
			offsetRight = 0;
			break;
		case LOCATION_CEILINGRIGHT:
		case LOCATION_GROUNDRIGHT:
			offsetTop = 0;
			offsetBottom = 0;
			offsetLeft = 0;
			offsetRight = offset;
			break;
		case LOCATION_CEILINGCENTER:
		case LOCATION_GROUNDCENTER:
			offsetTop = 0;
			offsetBottom = 0;
			offsetLeft = 0;
			offsetRight = 0;
			if (offset > 0) {
				leftMargin = offset;
			} else if (offset < 0) {
				rightMargin = offset * -1;
			}
			break;
		case LOCATION_CEILINGLEFT:	
		case LOCATION_GROUNDLEFT:
			offsetTop = 0;
			offsetBottom = 0;
			offsetLeft = offset;
			offsetRight = 0;
			break;
		}

		// Same order and reasons as the worker started by initializeNotice.
		sendThread = new Thread(new Runnable() {

			public void run() {
				setLotate(bannerOrientation, bannerWidth, bannerHeight);
				destroyNotice();
				create();
				loadBannerState();
				imgChange();
				if (initialResult) {
					postNoticeCallBack(POST_NOTICE_SUCCESS_READY);
				}
				requestReward();
			}
		});
		sendThread.start();
	}
	
	/**
	 * Must be called before initializeNotice or initializeNoticeEx to affect their offset scaling;
	 * usePublic stays true afterwards.
	 */
	public void setGameResolution(int width, int height) {
		usePublic = true;
		GAME_ORIGINAL_WIDTH = width;
		GAME_ORIGINAL_HEIGHT = height;
	}
	
	/**
	 * Writes the open state and the next banner index to the properties file. A fresh PropertyUtil
	 * reloads the file first, so keys written elsewhere survive the append; the class lock keeps
	 * that reload and the store from interleaving with other readers and writers.
	 */
	private synchronized void saveBannerState() {
		synchronized (PropertyUtil.class) {
			propertyUtil = new PropertyUtil();
			propertyUtil.setProperty(PROPERTIES_BANNER_STATE, isBannerVisible ? "true" : "false");
			propertyUtil.setProperty(PROPERTIES_BANNER_NUM, Integer.toString(bannerNum));
			propertyUtil.storeProperty(null);
		}
	}
	
	/**
	 * Restores bannerNum and isBannerVisible from the file, then derives ISOPENED from them. A
	 * missing or empty saved index leaves bannerNum as it is, and an unreadable one resets it to
	 * 0. When a saved index exists but ISOPENED is 0, it restarts at 0, so a forced opening begins
	 * with the first banner. parseBoolean gives false for a missing state.
	 */
	private synchronized void loadBannerState() 
	{
		
		synchronized (PropertyUtil.class) {
		propertyUtil = new PropertyUtil();
		
		if ( propertyUtil.getProperty(PROPERTIES_BANNER_NUM) != null )
		{
			if ( "".compareTo( propertyUtil.getProperty(PROPERTIES_BANNER_NUM) ) != 0 )
			{
				try {
					if ( ISOPENED != 0 )
					{
						bannerNum = Integer.parseInt( propertyUtil.getProperty(PROPERTIES_BANNER_NUM) );
					}
					else
					{
						bannerNum = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
					bannerNum = 0;
				} 
				
			}
		}

		isBannerVisible = Boolean.parseBoolean( propertyUtil.getProperty(PROPERTIES_BANNER_STATE) );
		}
		
		// Only when no opening is pending: a banner saved as open gives ISOPENED 0, so it slides
		// open again at the next showNotice; a banner saved as closed gives 1.
		if ( ISOPENED != 0 )
			ISOPENED = (isBannerVisible == false) ? 1 : 0;
		
		LogI("BannerNum : " + bannerNum + "  ISOPENED : " + ISOPENED);
	}
	
	/**
	 * Brings the bar on screen with only the news button visible, and opens the banner when
	 * ISOPENED is 0. It returns early until a REQUEST has answered and views exist, and it
	 * proceeds when banners were counted or an image is set. On the UI thread the bar slides in by
	 * the news button width from beyond the screen edge, and at the end negative padding keeps the
	 * banner part off screen.
	 */
	public synchronized void showNotice()
	{

		LogI("Show Notice");
		
		if ( !initialResult )
			return;
		
		if ( !(count != 0 || bannerImg != null) || !isBannerCreated )
		{
			LogI("Banner Image is Nothing");
			LogI("count : " + count);
			LogI("bannerImg : " + bannerImg);
			LogI("isBannerCreated : " + isBannerCreated);
			LogI("initialResult : " + initialResult);
			
			return;
		}
		
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				
				// Puts the bar above its sibling views in the activity's content frame.
				noticeBar.bringToFront();
				
				// A banner left open is marked closed here, because the slide below always starts
				// from the closed position.
				if (isBannerVisible) {
					isBannerVisible = false;
					newsButton.setImageBitmap(setUpDefaultAdImage(NEWSBUTTON_OUT));	
				}
				
				if (!isBannerCreated)
					return;
				
				// Starts from the plain offsets; the translation supplies the shift until
				// onAnimationEnd applies the negative padding.
				noticeBar.setPadding(offsetLeft, offsetTop, offsetRight, offsetBottom);
				
				// Example for LOCATION_TOP with density 2 and 450 dp: bannerLayoutWidth is 900 and
				// newsButtonWidth 62, so the bar moves from 962 to 900 pixels right of its layout
				// place, leaving only the news button inside the screen.
				TranslateAnimation translateAnimation = null;
				switch (bannerLocation) {
				case LOCATION_TOP:
				case LOCATION_BOTTOM:
					translateAnimation = new TranslateAnimation(bannerLayoutWidth + newsButtonWidth, bannerLayoutWidth, 0, 0);
					break;
				case LOCATION_TOPLEFT:
				case LOCATION_BOTTOMLEFT:
					translateAnimation = new TranslateAnimation(-bannerLayoutWidth - newsButtonWidth, -bannerLayoutWidth, 0, 0);
					break;
				case LOCATION_CEILINGRIGHT:
				case LOCATION_CEILINGCENTER:
				case LOCATION_CEILINGLEFT:
					translateAnimation = new TranslateAnimation(0, 0, -bannerLayoutHeight - newsButtonHeight, -bannerLayoutHeight);
					break;
				case LOCATION_GROUNDRIGHT:
				case LOCATION_GROUNDCENTER:
				case LOCATION_GROUNDLEFT:
					translateAnimation = new TranslateAnimation(0, 0, bannerLayoutHeight + newsButtonHeight, bannerLayoutHeight);
					break;
				}
				
				// Lasts 300 ms. fillAfter is false, so the view returns to its layout position
				// when the animation ends, and onAnimationEnd must reproduce the final shift with
				// padding.
				translateAnimation.setDuration(300);
				translateAnimation.setFillBefore(true);
				translateAnimation.setFillAfter(false);
				translateAnimation.setInterpolator(new AccelerateInterpolator());
				translateAnimation.setAnimationListener(new Animation.AnimationListener() {
					
					public void onAnimationStart(Animation animation) {
						isAnimation = true;
						noticeBar.setVisibility(View.VISIBLE);
					}
					
					public void onAnimationRepeat(Animation animation) {
					}
					
					// Negative padding of the banner size pushes the banner part beyond the
					// anchored screen edge; for LOCATION_TOP in the example above, the right
					// padding becomes -900.
					public void onAnimationEnd(Animation animation) {
						switch (bannerLocation) {
						case LOCATION_TOP:
						case LOCATION_BOTTOM:
							noticeBar.setPadding(offsetLeft, offsetTop, -bannerLayoutWidth, offsetBottom);
							break;
						case LOCATION_TOPLEFT:
						case LOCATION_BOTTOMLEFT:
							noticeBar.setPadding(-bannerLayoutWidth, offsetTop, offsetRight, offsetBottom);
							break;
						case LOCATION_CEILINGRIGHT:
						case LOCATION_CEILINGLEFT:
						case LOCATION_CEILINGCENTER:
							noticeBar.setPadding(offsetLeft, -bannerLayoutHeight, offsetRight, offsetBottom);
							break;
						case LOCATION_GROUNDRIGHT:
						case LOCATION_GROUNDLEFT:
						case LOCATION_GROUNDCENTER:
							noticeBar.setPadding(offsetLeft, offsetTop, offsetRight, -bannerLayoutHeight);
							break;
						}
						
						// The state is saved as closed before the automatic opening below may save
						// it again as open.
						isBannerVisible = false;
						
						// saveBannerState does file I/O, so it runs on a new thread instead of the
						// UI thread.
						propertiesThread = new Thread(new Runnable() {
							
							public void run() {
								saveBannerState();
							}
						});
						propertiesThread.start();
						
						isAnimation = false;
						LogI("newsButtonWidth : " + newsButtonWidth);
						LogI("newsButtonHeight : " + newsButtonHeight);
						LogI("bannerLayoutWidth : " + bannerLayoutWidth);
						LogI("bannerLayoutHeight : " + bannerLayoutHeight);
						LogI("screenWidth : " + screenWidth);
						LogI("screenHeight : " + screenHeight);

						// Automatic opening, triggered by a new banner, a new day, reset or a
						// banner left open. ISOPENED goes to 1 so it happens once, animationIn
						// slides the banner out, and mHandler closes it after delay seconds, for
						// example 10 s when delay is 10.
						if (ISOPENED == 0) {
							isBannerVisible = true;
								
							propertiesThread = new Thread(new Runnable() {
									
								public void run() {
									saveBannerState();
								}
							});
							propertiesThread.start();
								
							ISOPENED = 1;
								
							animationIn();
								
							LogI("Show Timer Start");
							try {
								mHandler.sendEmptyMessageDelayed(0, delay * 1000);
							} catch (Exception e) {
								e.printStackTrace();
								LogI("Show Timer Error");
							}
						}
					}
				});
				
				noticeBar.setVisibility(View.VISIBLE);
				noticeBar.startAnimation(translateAnimation);
			}
		});
	}

	/**
	 * Cancels both timers and makes the bar invisible without touching isBannerVisible or the
	 * padding; a later showNotice resets both. Does nothing before create has run.
	 */
	public synchronized void hideNotice()
	{
		LogI("Hide Notice");
		
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				if(noticeBar != null && isBannerCreated == true) {
					if ( mHandler.hasMessages(0) == true)
                    	mHandler.removeMessages(0);
		
					if ( rHandler.hasMessages(0) == true)
                    	rHandler.removeMessages(0);
					
					noticeBar.setVisibility(View.INVISIBLE);
	            }
			}
		});
	}
	
	/**
	 * Chooses the news button assets for bannerLocation, computes button and banner sizes in
	 * pixels and sets deviceState. With width and height both 0 the size comes from the screen and
	 * lotate, otherwise from the given dp values. If views already exist they are rebuilt and
	 * shown on the UI thread; otherwise it runs a REQUEST on the calling thread, which blocks that
	 * thread for the network call and the image downloads.
	 */
	public synchronized void setLotate( int lotate, int width, int height )
	{
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		LogI("Density : " + density);

		switch (bannerLocation) {
		case LOCATION_TOP:
		case LOCATION_BOTTOM:
			NEWSBUTTON_IN	= "imgNotice_News_In.png";
		    NEWSBUTTON_OUT	= "imgNotice_News_Out.png";
			break;
		case LOCATION_TOPLEFT:
		case LOCATION_BOTTOMLEFT:
			NEWSBUTTON_IN	= "imgNotice_News_In_Left.png";
		    NEWSBUTTON_OUT	= "imgNotice_News_Out_Left.png";
			break;
		case LOCATION_CEILINGRIGHT:
		case LOCATION_CEILINGCENTER:
		case LOCATION_CEILINGLEFT:
			NEWSBUTTON_IN	= "imgNotice_News_CeilingIn.png";
		    NEWSBUTTON_OUT	= "imgNotice_News_CeilingOut.png";
			break;
		case LOCATION_GROUNDRIGHT:
		case LOCATION_GROUNDCENTER:
		case LOCATION_GROUNDLEFT:
			NEWSBUTTON_IN	= "imgNotice_News_GroundIn.png";
		    NEWSBUTTON_OUT	= "imgNotice_News_GroundOut.png";
			break;
		}
		
		CLOSEBUTTON	= "imgNotice_Close.png";
		
		// Example: density 1.5 gives (int)(46.5 + 0.5) = 47 by (int)(120 + 0.5) = 120 pixels.
		newsButtonWidth = (int)((31 * density) + 0.5f);
		newsButtonHeight = (int)((80 * density) + 0.5f);
		
		if (width == 0 && height == 0) {
			// Pad layout when the checked screen side (the width in portrait or pad orientation) exceeds 720 px
			if (((lotate == ORIENTATION_PAD || screenHeight > screenWidth) ? (screenWidth > 720) : (screenHeight > 720))) {
				if (width == 0) {
					width = 450;
				}
				
				if (height == 0) {
					height = 150;
				}
				
				// Example: a 1080x1920 portrait screen tests its width, 1080 > 720, and lands here
				// with 450 by 150 dp; a 1280x720 landscape screen tests 720, which is not above
				// 720, and falls to the orientation switch.
				deviceState = PAD;
				LogI("deviceState = PAD");
			} else {
				// Any other lotate value leaves width and height at 0, which gives a zero-sized
				// banner, and keeps the previous deviceState.
				switch (lotate) {
				case ORIENTATION_90:
				case ORIENTATION_270:
					if (width == 0) {
						width = 450;
					}
					
					if (height == 0) {
						height = 100;
					}
					
					deviceState = HORIZONTAL;
					LogI("deviceState = HORIZONTAL");
					break;
				case ORIENTATION_0:
				case ORIENTATION_180:
				case ORIENTATION_PAD:
					if (width == 0) {
						width = 300;
					}
					
					if (height == 0) {
						height = 100;
					}
					
					deviceState = VERTICAL;
					LogI("deviceState = VERTICAL");
					break;
				}
			}
			
			// dp to pixels with rounding, e.g. 300 dp at density 2 gives 600.
			bannerLayoutWidth = (int)(((float)width * density) + 0.5f);
			bannerLayoutHeight = (int)(((float)height * density) + 0.5f);
			
			// If banner plus button exceed the screen width, density is lowered so the banner
			// takes 90 % of the width. Example: 450 dp at density 2 is 900 px, plus 62 gives 962
			// on a 720 px screen, so density becomes 648 / 450 = 1.44 and the banner 648 by 216
			// for a 150 dp height. The button keeps the size computed above.
			if ((bannerLayoutWidth + newsButtonWidth) > screenWidth) {
				
				density = ((screenWidth * 9) / 10.0f) / (float)width;
				
				bannerLayoutWidth = (int)(((float)width * density) + 0.5f);
				bannerLayoutHeight = (int) (((float)height * density) + 0.5f);
			}
		} else {
			bannerLayoutWidth = (int)(((float)width * density) + 0.5f);
			bannerLayoutHeight = (int)(((float)height * density) + 0.5f);
			
			if ((bannerLayoutWidth + newsButtonWidth) > screenWidth) {
				
				density = ((screenWidth * 9) / 10.0f) / (float)width;
				
				bannerLayoutWidth = (int)(((float)width * density) + 0.5f);
				bannerLayoutHeight = (int)(((float)height * density) + 0.5f);
			}
			
			// With an explicit size, deviceState follows lotate alone, and ORIENTATION_PAD always
			// selects the pad images.
			switch (lotate) {
			case ORIENTATION_0:
			case ORIENTATION_180:
				deviceState = VERTICAL;
				LogI("deviceState = VERTICAL");
				break;
			case ORIENTATION_90:
			case ORIENTATION_270:
				deviceState = HORIZONTAL;
				LogI("deviceState = HORIZONTAL");
				break;
			case ORIENTATION_PAD:
				deviceState = PAD;
				LogI("deviceState = PAD");
				break;
			}
		}
		
		// runOnUiThread runs a runnable at once when already on the UI thread, so inside this one
		// destroyNotice, create and showNotice execute in order instead of being queued.
		if (isBannerCreated) {
			activity.runOnUiThread(new Runnable() {
				
				public void run() {
					destroyNotice();
	    	        create();
	    	        showNotice();
				}
			});
		} else {
			try {
				// Clearing ISCONNECTED lets sendToServer pass its guard against a repeated
				// REQUEST.
				ISCONNECTED = 0;
				sendToServer(REQUEST);
			} catch (Exception e) {
				e.printStackTrace();
                LogI("requestToServer Failed");
                initialResult = false;
                postNoticeCallBack(POST_NOTICE_FAIL_CONNECT_ERROR);
			}
		}
	}
	
	/**
	 * Builds the bar once on the UI thread and does nothing while isBannerCreated is set. The
	 * banner part always sits on the screen-edge side and the news button toward the screen
	 * interior, so shifting the bar by the banner size hides the banner while the button stays
	 * reachable. The bar is added invisible and shown by showNotice.
	 */
	private synchronized void create()
	{
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				if (!isBannerCreated) {
					
					noticeBar = new LinearLayout(activity);
					bannerLayout = new FrameLayout(activity);
					newsLayout = new FrameLayout(activity);
					
					// Gravity sets where the smaller news button lines up against the banner: at
					// its bottom for the top locations, at its top for the bottom locations, and
					// left, center or right for the vertical bars.
					switch (bannerLocation) {
					case LOCATION_TOP:
					case LOCATION_TOPLEFT:
						noticeBar.setGravity(Gravity.BOTTOM);
						noticeBar.setOrientation(LinearLayout.HORIZONTAL);
						break;
					case LOCATION_BOTTOM:
					case LOCATION_BOTTOMLEFT:
						noticeBar.setGravity(Gravity.TOP);
						noticeBar.setOrientation(LinearLayout.HORIZONTAL);
						break;
					case LOCATION_CEILINGRIGHT:
					case LOCATION_GROUNDRIGHT:
						noticeBar.setGravity(Gravity.LEFT);
						noticeBar.setOrientation(LinearLayout.VERTICAL);
						break;
					case LOCATION_CEILINGCENTER:
					case LOCATION_GROUNDCENTER:
						noticeBar.setGravity(Gravity.CENTER);
						noticeBar.setOrientation(LinearLayout.VERTICAL);
						break;
					case LOCATION_CEILINGLEFT:
					case LOCATION_GROUNDLEFT:
						noticeBar.setGravity(Gravity.RIGHT);
						noticeBar.setOrientation(LinearLayout.VERTICAL);
						break;
					}
					
					noticeBar.setPadding(offsetLeft, offsetTop, offsetRight, offsetBottom);
					
					newsButton = new NoticeView(activity, NEWSBUTTON_OUT);
					closeButton = new NoticeView(activity, CLOSEBUTTON);
					// Takes bannerImg as it is when this runnable runs, which may still be null;
					// imgChange sets the image once the views exist.
					noticeBanner = new NoticeView(activity, bannerImg);
					
					// Pixel padding on the left and bottom of the close image.
					closeButton.setPadding(10, 0, 0, 10);
					
					// The banner image is fixed at the computed pixel size; the close button,
					// added after it, is drawn on top at the right of the same frame.
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
							bannerLayoutWidth,
							bannerLayoutHeight,
							Gravity.RIGHT);
					
					bannerLayout.addView(noticeBanner, layoutParams);
					
					layoutParams = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT, 
							FrameLayout.LayoutParams.WRAP_CONTENT,
							Gravity.RIGHT);
					
					// layoutParams is reused: in each case below, the final assignment describes
					// where the whole bar sits in the activity, and that value is what
					// addContentView receives.
					bannerLayout.addView(closeButton, layoutParams);
					
					switch (bannerLocation) {
					case LOCATION_TOP:
						noticeBar.addView(newsButton, 0, layoutParams);
						noticeBar.addView(bannerLayout, 1, layoutParams);
						layoutParams = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT,
								Gravity.TOP | Gravity.RIGHT);
						break;
					case LOCATION_BOTTOM:
						noticeBar.addView(newsButton, 0, layoutParams);
						noticeBar.addView(bannerLayout, 1, layoutParams);
						layoutParams = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT,
								Gravity.BOTTOM | Gravity.RIGHT);
						break;
					case LOCATION_TOPLEFT:
						noticeBar.addView(bannerLayout, 0, layoutParams);
						noticeBar.addView(newsButton, 1, layoutParams);
						layoutParams = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT,
								Gravity.TOP | Gravity.LEFT);
						break;
					case LOCATION_BOTTOMLEFT:
						noticeBar.addView(bannerLayout, 0, layoutParams);
						noticeBar.addView(newsButton, 1, layoutParams);
						layoutParams = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT,
								Gravity.BOTTOM | Gravity.LEFT);
						break;
					case LOCATION_CEILINGRIGHT:
						layoutParams = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT,
								Gravity.RIGHT);
						
						noticeBar.addView(bannerLayout, 0, layoutParams);
						noticeBar.addView(newsButton, 1, layoutParams);
						
						layoutParams = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT,
								Gravity.TOP | Gravity.RIGHT);
						break;
					case LOCATION_GROUNDRIGHT:
						layoutParams = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT,
								Gravity.RIGHT);
						
						noticeBar.addView(newsButton, 0, layoutParams);
						noticeBar.addView(bannerLayout, 1, layoutParams);
						
						layoutParams = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT,
								Gravity.BOTTOM | Gravity.RIGHT);
						break;
					// The news button sits inside newsLayout, which fills the bar's width, so its
					// margins can move it off the center.
					case LOCATION_CEILINGCENTER:
						layoutParams = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT,
								Gravity.CENTER
								);
							
							noticeBar.addView(bannerLayout, 0, layoutParams);
							layoutParams = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT,
									Gravity.CENTER
									);
							layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
							newsLayout.addView(newsButton, layoutParams);
							layoutParams = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.FILL_PARENT,
									FrameLayout.LayoutParams.WRAP_CONTENT,
									Gravity.CENTER
									);
							
							noticeBar.addView(newsLayout, 1, layoutParams);
							
							layoutParams = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT,
									Gravity.TOP | Gravity.CENTER_HORIZONTAL);	
						break;
					case LOCATION_GROUNDCENTER:
							FrameLayout.LayoutParams nlayoutParams = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT,
									Gravity.CENTER
									);
							nlayoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
							newsLayout.addView(newsButton, nlayoutParams);
							
							layoutParams = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.FILL_PARENT,
									FrameLayout.LayoutParams.WRAP_CONTENT,
									Gravity.CENTER
									);
							
							noticeBar.addView(newsLayout, 0, layoutParams);
							layoutParams = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT,
									Gravity.CENTER
									);
							noticeBar.addView(bannerLayout, 1, layoutParams);
							
							layoutParams = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT,
									Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
						break;
					case LOCATION_CEILINGLEFT:
						layoutParams = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT,
								Gravity.LEFT);
						
						noticeBar.addView(bannerLayout, 0, layoutParams);
						noticeBar.addView(newsButton, 1, layoutParams);
						
						layoutParams = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT,
								Gravity.TOP | Gravity.LEFT);
						break;
					case LOCATION_GROUNDLEFT:
						layoutParams = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT,
								Gravity.LEFT);
						
						noticeBar.addView(newsButton, 0, layoutParams);
						noticeBar.addView(bannerLayout, 1, layoutParams);
						
						layoutParams = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT,
								Gravity.BOTTOM | Gravity.LEFT);
						break;
					}
					
					// Adds the bar on top of the activity's existing content; it stays invisible
					// until showNotice.
					activity.addContentView(noticeBar, layoutParams);
					
					noticeBar.setVisibility(View.INVISIBLE);
					
					isBannerCreated = true;
					
					LogI("Created");
				}
			}
		});
	}
	
	/**
	 * On the UI thread, cancels both timers, clears ISCONNECTED so a new REQUEST is allowed,
	 * empties bannerLayout and noticeBar and drops their references, then clears isBannerCreated
	 * so create builds again. Does nothing when no views were created.
	 */
	public synchronized void destroyNotice() 
	{
		LogI("Destroy");
		
		activity.runOnUiThread(new Runnable() {

			public void run() {
				if (isBannerCreated) {
					if (mHandler.hasMessages(0))
						mHandler.removeMessages(0);
					
					if (rHandler.hasMessages(0))
						rHandler.removeMessages(0);
					
					ISCONNECTED = 0;
					
					newsButton = null;
					closeButton = null;
					
					if (bannerLayout != null) {
						bannerLayout.removeAllViews();
						bannerLayout = null;
					}
					
					if (noticeBar != null) {
						noticeBar.removeAllViews();
						noticeBar = null;
					}
					
					isBannerCreated = false;
				}
			}
		});
	}
	
	/**
	 * Switches to the test endpoints on the first call only and repeats REQUEST there on a new
	 * thread, then creates the views if needed, reloads the saved state and picks the current
	 * image. The catch covers only starting the thread; failures inside the thread are reported by
	 * sendToServer.
	 */
	public synchronized void useTestServer() {
		LogI("Use Test Server");
		if ( !isUseTestServer ) {
			isUseTestServer = true;

			ISCONNECTED = 0;
			
			try {
				sendThread = new Thread(new Runnable() {

					public void run() {
						sendToServer(REQUEST);
						
						if (!isBannerCreated)
							create();
						
						loadBannerState();
						
			            imgChange();
					}
				});
				sendThread.start();
			} catch (Exception e) {
				e.printStackTrace();
				LogI("requestToServer Failed");
				postNoticeCallBack(POST_NOTICE_FAIL_CONNECT_ERROR);
			}
		}
	}

	
	/**
	 * Same as useTestServer, and also sets the appid sent to the test server; later calls are
	 * ignored, so the appid stays as first given.
	 */
	public synchronized void useTestServerEx( String appid )
	{
		LogI("Use Test Server");
		if ( !isUseTestServer )
		{
			isUseTestServer = true;

			ISCONNECTED = 0;
			
			TestAppID = appid; 
			
			try {
				sendThread = new Thread(new Runnable() {

					public void run() {
						sendToServer( REQUEST );
						
						if ( isBannerCreated == false )
						{
							create();
						}
						
						loadBannerState();
						
			            imgChange();
					}
				});
				sendThread.start();
			} catch (Exception e) {
				e.printStackTrace();
				LogI("requestToServer Failed");
				postNoticeCallBack(POST_NOTICE_FAIL_CONNECT_ERROR);
			}
		}
	}
	
	/**
	 * Forces the next showNotice to open the banner by itself, and a later loadBannerState sets
	 * bannerNum to 0 instead of restoring it.
	 */
	public void reset() 
	{
		ISOPENED = 0;
		
		LogI("Reset");
	}
	
	/**
	 * Cancels the auto-hide and rotation timers on the UI thread and leaves the views as they are;
	 * resume restarts rotation.
	 */
	public void suspend()
	{
		LogI("Suspend");
		
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				if (isBannerCreated) {
					if (mHandler.hasMessages(0))
						mHandler.removeMessages(0);
					
					if (rHandler.hasMessages(0))
						rHandler.removeMessages(0);
				}
			}
		});
	}

	/**
	 * When no banners are loaded, it clears ISCONNECTED and retries REQUEST and imgChange on a new
	 * thread, posting RELOAD right away before that thread has finished. Then it starts the
	 * rotation timer unless one is pending, whose handler acts only while the banner is open, and
	 * asks for a pending reward.
	 */
	public void resume() 
	{
		LogI("Resume");
		
	    if (count == 0)
	    {
	    	try {
	    		ISCONNECTED = 0;
				sendThread = new Thread(new Runnable() {

					public void run() {
						sendToServer(REQUEST);
			            imgChange();
					}
				});
				sendThread.start();
			} catch (Exception e) {
				e.printStackTrace();
                LogI("requestToServer Failed");
                postNoticeCallBack(POST_NOTICE_FAIL_CONNECT_ERROR);
			}
	    	
			postNoticeCallBack(POST_NOTICE_SUCCESS_RELOAD);
	    }
	    
	    if (!rHandler.hasMessages(0)) { 
            LogI("Rolling Timer Start");
            try {
                rHandler.sendEmptyMessageDelayed(0, rollingDelay * 1000);
            } catch (Exception e) {
                e.printStackTrace();
                LogI("Rolling Timer Error");
            }
        }
	    
	    requestReward();
	}
	 
	/**
	 * True while the banner part is slid out.
	 */
	public boolean bannerState() {
		return isBannerVisible;
	}
	
	/**
	 * Returns the reward amount saved by requestReward and stores 0 in its place, so each amount
	 * is handed out once. A missing or non-numeric amount gives 0, because Integer.valueOf throws
	 * and the catch substitutes 0.
	 */
	public int getReward() {
		synchronized (PropertyUtil.class) {
		
		propertyUtil = new PropertyUtil();
		int getReward = 0;
		try {
			getReward = Integer.valueOf(propertyUtil.getProperty(PROPERTIES_AMOUNT));
		} catch (Exception e) {
			e.printStackTrace();
			getReward = 0;
		}
		
		propertyUtil.setProperty(PROPERTIES_AMOUNT, "0");
		propertyUtil.storeProperty(null);
		
		return getReward;
		}
	}
	
	/**
	 * On a new thread, asks the reward server whether a rewarded click has paid out. It stops when
	 * the saved reward is "0" or when the click time plus rewardlimit lies in the past; a missing
	 * or unreadable time counts as 0, so it stops too. Example: a click at time T with the default
	 * limit is asked about until T + 86400000 ms. Result 0 posts REWARD, result 1 clears the saved
	 * reward and time, and any other result keeps them for a later try.
	 */
	private synchronized void requestReward() {
		rewardThread = new Thread(new Runnable() {
			
			public void run() {
				synchronized (PropertyUtil.class) {
				propertyUtil = new PropertyUtil();
				
				String savedReward = propertyUtil.getProperty(PROPERTIES_REWARD);
				// A missing reward key gives null, which does not equal "0", so the check goes on
				// to the time test.
				if ( "0".equalsIgnoreCase(savedReward) ) {
					return;
				}
				
				long savedRewardTime = 0;
				try {
					LogI("propertyUtil.getProperty(rewardTime)" + propertyUtil.getProperty(PROPERTIES_REWARD_TIME));
					if (propertyUtil.getProperty(PROPERTIES_REWARD_TIME) != null) {
						savedRewardTime = Long.valueOf(propertyUtil.getProperty(PROPERTIES_REWARD_TIME));
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				
				if (savedRewardTime + rewardlimit < System.currentTimeMillis()) {
					return;
				}
				}
				
				// The network call runs outside the lock, so the file stays available to other
				// threads meanwhile.
				String RewardResponseStr = "";
				String postStrData = strRewardDataBuilder();
				String strURL =  ( isUseTestServer == true ) ? TEST_REWARD_URL : REWARD_URL;
				
				RewardResponseStr = sendToRewardServer(postStrData, strURL);
				
				JSONObject jsonObject;
				// ret starts at 1, so a response that is not JSON or lacks result is handled like
				// result 1.
				int ret = 1, amount = 0;
				String ErrMsg = "";
				try {
					jsonObject = new JSONObject(RewardResponseStr);
					ret = jsonObject.getInt("result");
					amount = jsonObject.optInt("amount");
					ErrMsg =jsonObject.optString("message");
				} catch (JSONException e) {
					e.printStackTrace();
					LogI("JSONObject Parse Failed" + RewardResponseStr);
				}
				LogI("result : " + ret + ", amount : " + amount + ", ErrMsg : " + ErrMsg);
				// The amount is overwritten on every answer, with 0 when the response has none,
				// and getReward later hands it out.
				synchronized (PropertyUtil.class) {
				propertyUtil.setProperty(PROPERTIES_AMOUNT, String.valueOf(amount));
				propertyUtil.storeProperty(null);
				
				switch (ret) {
				case 0:
					postNoticeCallBack(POST_NOTICE_SUCCESS_REWARD);
					break;
				case 1:
					propertyUtil.setProperty(PROPERTIES_REWARD, "0");
					propertyUtil.setProperty(PROPERTIES_REWARD_TIME, "0");
					propertyUtil.storeProperty(null);	
					break;
				}
				}
			}
		});
		rewardThread.start();
	}
	
    /**
     * Queues the result on the GL view's rendering thread, so WrapperJinterface.resultPostNotice
     * runs there rather than on the calling thread.
     */
    private void postNoticeCallBack( final int callBackType )
    {
		glView.queueEvent(new Runnable() {
			 
 			public void run() {
 	            WrapperJinterface.resultPostNotice(callBackType);
 			}
 		});
    }
    
	/**
	 * Sets ISOPENED to 0 when the loaded list holds a pid or bid not yet recorded, or when daily
	 * openings are on and the saved date is missing or not today; it never sets it back to 1. New
	 * ids and the new date are written to the file, so each triggers one opening.
	 */
	private synchronized void setISOPENED()
	{
		synchronized (PropertyUtil.class) {
		propertyUtil = new PropertyUtil();
		for (int i = 0; i < count; ++i) {
			// Ids are stored as keys equal to their own text, e.g. pid 12 as key "12" with value
			// "12"; pids and bids share this key space.
			String savedPid = propertyUtil.getProperty(Integer.toString(banner[i]._pid));
			if (savedPid == null) {
				propertyUtil.setProperty(Integer.toString(banner[i]._pid), Integer.toString(banner[i]._pid));
				ISOPENED = 0;
			}
			LogI("setISOPENED savedPid = " + savedPid + ", ISOPENED = " + ISOPENED);
			
			String savedBid = propertyUtil.getProperty(Integer.toString(banner[i]._bid));
			if (savedBid == null) {
				propertyUtil.setProperty(Integer.toString(banner[i]._bid), Integer.toString(banner[i]._bid));
				ISOPENED = 0;
			}
			LogI("setISOPENED savedBid = " + savedBid + ", ISOPENED = " + ISOPENED);
		}
		
		if (daily != 0) {
			String savedDate = propertyUtil.getProperty(PROPERTIES_DATE);
			LogI("savedDate : " + savedDate);
			if (savedDate == null) {
				propertyUtil.setProperty(PROPERTIES_DATE, Long.toString(System.currentTimeMillis()));
				ISOPENED = 0;
				LogI("Show New Daily");
			} else {
				// DateUtils.isToday compares against the current day in the device's time zone.
				if (DateUtils.isToday(Long.parseLong(savedDate))) {
					LogI("Today");
				} else {
					propertyUtil.setProperty(PROPERTIES_DATE, Long.toString(System.currentTimeMillis()));
					ISOPENED = 0;
					LogI("Show New Daily");
				}
			}
		}
		
		propertyUtil.storeProperty(null);
		}
	}
	
	/**
	 * Stops rotation and slides the banner part off screen on the UI thread: padding returns to
	 * the plain offsets and the bar moves by the banner size toward its edge. At the end the news
	 * button shows the OUT image and negative padding holds the closed position, because fillAfter
	 * is false.
	 */
	private synchronized void animationOut() {

		LogI("animationOut");
		
		if (rHandler.hasMessages(0) == true)
			rHandler.removeMessages(0);
		
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				Animation animation = null;
				
				switch (bannerLocation) {
				case LOCATION_TOP:
				case LOCATION_BOTTOM:
					noticeBar.setPadding(offsetLeft, offsetTop, offsetRight, offsetBottom);
					animation = new TranslateAnimation(0, bannerLayoutWidth, 0, 0);
					break;
				case LOCATION_TOPLEFT:
				case LOCATION_BOTTOMLEFT:
					noticeBar.setPadding(offsetLeft, offsetTop, offsetRight, offsetBottom);
					animation = new TranslateAnimation(0, -bannerLayoutWidth, 0, 0);
					break;
				case LOCATION_CEILINGRIGHT:
				case LOCATION_CEILINGLEFT:
				case LOCATION_CEILINGCENTER:
					noticeBar.setPadding(offsetLeft, offsetTop, offsetRight, offsetBottom);
					animation = new TranslateAnimation(0, 0, 0, -bannerLayoutHeight);
					break;
				case LOCATION_GROUNDRIGHT:
				case LOCATION_GROUNDLEFT:
				case LOCATION_GROUNDCENTER:
					noticeBar.setPadding(offsetLeft, offsetTop, offsetRight, offsetBottom);
					animation = new TranslateAnimation(0, 0, 0, bannerLayoutHeight);
					break;
				}
				
				animation.setDuration(300);
				animation.setFillBefore(false);
				animation.setFillAfter(false);
				animation.setInterpolator(new AccelerateInterpolator());
				animation.setAnimationListener(new Animation.AnimationListener() {
					
					public void onAnimationStart(Animation animation) {
						isAnimation = true;
						LogI("isAnimation = " + isAnimation);
					}

					public void onAnimationRepeat(Animation animation) {
					}
					
					public void onAnimationEnd(Animation animation) {

						newsButton.setImageBitmap(setUpDefaultAdImage(NEWSBUTTON_OUT));
						
						switch (bannerLocation) {
						case LOCATION_TOP:
						case LOCATION_BOTTOM:
							noticeBar.setPadding(offsetLeft, offsetTop, -bannerLayoutWidth, offsetBottom);
							break;
						case LOCATION_TOPLEFT:
						case LOCATION_BOTTOMLEFT:
							noticeBar.setPadding(-bannerLayoutWidth, offsetTop, offsetRight, offsetBottom);
							break;
						case LOCATION_CEILINGRIGHT:
						case LOCATION_CEILINGLEFT:
						case LOCATION_CEILINGCENTER:
							noticeBar.setPadding(offsetLeft, -bannerLayoutHeight, offsetRight, offsetBottom);
							break;
						case LOCATION_GROUNDRIGHT:
						case LOCATION_GROUNDLEFT:
						case LOCATION_GROUNDCENTER:
							noticeBar.setPadding(offsetLeft, offsetTop, offsetRight, -bannerLayoutHeight);
							break;
						}

						isAnimation = false;
						LogI("isAnimation = " + isAnimation);
					}
				});
				
				noticeBar.startAnimation(animation);
			}
		});
	}
	
	/**
	 * Slides the banner part on screen. Padding first holds the closed position and the
	 * translation starts at the banner size; onAnimationStart switches to the plain offsets while
	 * the translation still covers the shift, and the bar then moves to its open place. At the end
	 * the news button shows the IN image and the rotation timer starts.
	 */
	private synchronized void animationIn() {
		
		LogI("animationIn");
		
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				
				Animation animation = null;
				
				switch (bannerLocation) {
				case LOCATION_TOP:
				case LOCATION_BOTTOM:
					noticeBar.setPadding(offsetLeft, offsetTop, -bannerLayoutWidth, offsetBottom);
					animation = new TranslateAnimation(bannerLayoutWidth, 0, 0, 0);
					break;
				case LOCATION_TOPLEFT:
				case LOCATION_BOTTOMLEFT:
					noticeBar.setPadding(-bannerLayoutWidth, offsetTop, offsetRight, offsetBottom);
					animation = new TranslateAnimation(-bannerLayoutWidth, 0, 0, 0);
					break;
				case LOCATION_CEILINGRIGHT:
				case LOCATION_CEILINGLEFT:
				case LOCATION_CEILINGCENTER:
					noticeBar.setPadding(offsetLeft, -bannerLayoutHeight, offsetRight, offsetBottom);
					animation = new TranslateAnimation(0, 0, -bannerLayoutHeight, 0);
					break;
				case LOCATION_GROUNDRIGHT:
				case LOCATION_GROUNDLEFT:
				case LOCATION_GROUNDCENTER:
					noticeBar.setPadding(offsetLeft, offsetTop, offsetRight, -bannerLayoutHeight);
					animation = new TranslateAnimation(0, 0, bannerLayoutHeight, 0);
					break;
				}
				
				animation.setDuration(300);
				animation.setFillBefore(false);
				animation.setFillAfter(false);
				animation.setInterpolator(new AccelerateInterpolator());
				animation.setAnimationListener(new Animation.AnimationListener() {
					
					public void onAnimationStart(Animation animation) {
						isAnimation = true;
						LogI("isAnimation = " + isAnimation);
						
						// Every branch restores the plain offsets, since the open position needs
						// no negative padding.
						switch (bannerLocation) {
						case LOCATION_TOP:
						case LOCATION_BOTTOM:
						case LOCATION_TOPLEFT:
						case LOCATION_BOTTOMLEFT:
							noticeBar.setPadding(offsetLeft, offsetTop, offsetRight, offsetBottom);
							break;
						case LOCATION_CEILINGRIGHT:
						case LOCATION_CEILINGLEFT:
						case LOCATION_CEILINGCENTER:
							noticeBar.setPadding(offsetLeft, offsetTop, offsetRight, offsetBottom);
							break;
						case LOCATION_GROUNDRIGHT:
						case LOCATION_GROUNDLEFT:
						case LOCATION_GROUNDCENTER:
							noticeBar.setPadding(offsetLeft, offsetTop, offsetRight, offsetBottom);
							break;
						}
					}

					public void onAnimationRepeat(Animation animation) {
					}
					
					public void onAnimationEnd(Animation animation) {
						
						newsButton.setImageBitmap(setUpDefaultAdImage(NEWSBUTTON_IN));
						
						isAnimation = false;
						LogI("isAnimation = " + isAnimation);
						LogI("Rolling Timer Start");
						try {
							rHandler.sendEmptyMessageDelayed(0, rollingDelay * 1000);
						} catch (Exception e) {
							e.printStackTrace();
							LogI("Rolling Timer Error");
						}
					}
				});
				
				noticeBar.startAnimation(animation);
			}
		});
		
		// Independently of the animation, each slide-in reports OPEN for the current pid and bid
		// on a new thread.
		try {
			sendThread = new Thread(new Runnable() {
				public void run() {
					
					if (sendToServer(OPEN) == 0) {
		                LogI("Send To Server Open Success");
					} else {
						LogI("Send To Server Open Failed");
					}
				}
			});
			sendThread.start();
		} catch (Exception e) {
			LogI("OPEN_VIEW Failed");
			postNoticeCallBack(POST_NOTICE_FAIL_CONNECT_ERROR); 
		}
	}
	
	/**
	 * Makes banner[bannerNum] current: copies its pid, bid, download URL and reward, then makes
	 * sure its image for deviceState is loaded, downloading it on the calling thread if needed.
	 * When views exist the image is set on the UI thread, and bannerNum advances with wrap-around
	 * and is saved. Does nothing without banners; a failed download returns early with the
	 * previous image and index kept, and a null banner array throws here and is caught.
	 */
	private synchronized void imgChange()
	{
		LogI("imgChange");
		
		if (count != 0) {
			try {
                // bannerNum may come from the file or from an earlier, longer list, so it is
                // clamped back to 0.
                if (bannerNum >= banner.length) {
                	bannerNum = 0;
                }
                
                pid = banner[bannerNum]._pid;
                bid = banner[bannerNum]._bid;
                NOTICE_URL = banner[bannerNum]._downurl;
                reward = banner[bannerNum]._reward;
                
				switch (deviceState) {
				case VERTICAL:
					if (banner[bannerNum]._bannerImgVer == null) {
						banner[bannerNum]._bannerImgVer = getDataFromUrl(banner[bannerNum]._bannerImgVerUrl);
						if (banner[bannerNum]._bannerImgVer == null)
							return;
					}
					bannerImg = banner[bannerNum]._bannerImgVer;
					break;
				case HORIZONTAL:
					if (banner[bannerNum]._bannerImgHor == null) {
						banner[bannerNum]._bannerImgHor = getDataFromUrl(banner[bannerNum]._bannerImgHorUrl);
						if (banner[bannerNum]._bannerImgHor == null)
							return;
					}
					bannerImg = banner[bannerNum]._bannerImgHor;
					break;
				case PAD:
					if (banner[bannerNum]._bannerImgPad == null) {
						banner[bannerNum]._bannerImgPad = getDataFromUrl(banner[bannerNum]._bannerImgPadUrl);
						if (banner[bannerNum]._bannerImgPad == null)
							return;
					}
					bannerImg = banner[bannerNum]._bannerImgPad;
					break;
				}
				if (isBannerCreated) {
					activity.runOnUiThread(new Runnable() {
	
						public void run() {
							noticeBanner.setImageBitmap(bannerImg);
						}
					});
					// Example: with count 3, index 2 becomes 3, which is not below 3, so it wraps
					// to 0. Without views the index is not advanced, so the same banner is picked
					// again next time.
					bannerNum = ((++bannerNum) < count) ? bannerNum : 0;
					
					propertiesThread = new Thread(new Runnable() {
						
						public void run() {
							saveBannerState();
						}
					});
					propertiesThread.start();
					
					LogI("bannerNum : " + bannerNum);
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogI("imgChange Failed");
			}
		}
	}

	/**
	 * Loads a bitmap from the assets folder common/NoticeImage. Marking it as density 160 makes
	 * Android scale it by the screen density when drawn, so the buttons keep their size in dp; a
	 * decode failure gives null.
	 */
	private static Bitmap setUpDefaultAdImage(String imgfile) {

		Bitmap buttonIcon = null;

		InputStream imageStream = null;
		AssetManager assetManager = activity.getAssets();
		try {
			imageStream = assetManager.open("common/NoticeImage/"	+ imgfile);
		} catch (IOException e2) {
			e2.printStackTrace();
		}

		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inSampleSize = 1;
			buttonIcon = BitmapFactory.decodeStream(imageStream, null, opt);
			buttonIcon.setDensity(160);
		} catch (Exception e) {
		}

		try {
			imageStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return buttonIcon;

	}
	
	/**
	 * Posts one of the REQUEST, ACTION or OPEN messages and handles the reply. Without an active,
	 * connected network it sets initialResult false, posts CONNECT_ERROR and returns 1. The body
	 * is JSON, its SHA-1 in lowercase hex goes in the C2S_DATA_VERIFY header, and both timeouts
	 * are 10 s. It returns 0 only for an ACTION or OPEN reply starting with OK; REQUEST returns 1
	 * even on success, so callers test the result only for ACTION and OPEN.
	 */
	private synchronized int sendToServer(int key)
	{
		JSONObject jsonObjectPostData = new JSONObject();
		String postStrData = "";
		String url = "";
		String verifyResultStr = "";
		
		ConnectivityManager conManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);  
		NetworkInfo info = conManager.getActiveNetworkInfo();
		
		if (info == null) {
			initialResult = false;
			postNoticeCallBack(POST_NOTICE_FAIL_CONNECT_ERROR);
			return 1;
		}
		
		if (!info.isConnected()) {
			initialResult = false;
			postNoticeCallBack(POST_NOTICE_FAIL_CONNECT_ERROR);
			return 1;
		}

		LogI("Network Active");
		// Only REQUEST is blocked; ACTION and OPEN also set the flag, so after them a REQUEST is
		// skipped until something clears ISCONNECTED.
		if ( ISCONNECTED == 1 && key == REQUEST)
			return 1;
		
		ISCONNECTED = 1;
		
		switch (key) {
		case REQUEST:
            try {
                if (isUseTestServer) {
                    url = TEST_REQUEST_URL;
                    jsonObjectPostData.put("appid", TestAppID);
                } else {
                    url = REQUEST_URL;
                    jsonObjectPostData.put("appid", activity.getPackageName());
                }
                jsonObjectPostData.put("udid", GetUDID());
                jsonObjectPostData.put("ver", 4);
                
                postStrData = jsonObjectPostData.toString();
                
                LogI("verifyString : " + postStrData);
            } catch (Exception e) {
            	e.printStackTrace();
                LogI("create json data Failed");
                
                return 1;
            }
            break;
		case ACTION:
            try {
                if (isUseTestServer) {
                    url = TEST_ACTION_URL;
                    jsonObjectPostData.put("appid", TestAppID);
                } else {
                    url = ACTION_URL;
                    jsonObjectPostData.put("appid", activity.getPackageName());
                }
                jsonObjectPostData.put("udid", GetUDID());
                jsonObjectPostData.put("pid", pid);
                jsonObjectPostData.put("bid", bid);
                // Sends ISOPENED as it stands at click time: 0 while an automatic opening is
                // pending, 1 after it.
                jsonObjectPostData.put("type", ISOPENED);

                postStrData = jsonObjectPostData.toString();
                
                LogI("verifyString : " + postStrData);
            } catch (Exception e) {
            	e.printStackTrace();
                LogI("create json data Failed");
                
                return 1;
            }
            break;	
		case OPEN:
			try {
                if (isUseTestServer) {
                    url = TEST_OPEN_URL;
                    jsonObjectPostData.put("appid", TestAppID);
                } else {
                    url = OPEN_URL;
                    jsonObjectPostData.put("appid", activity.getPackageName());
                }
                jsonObjectPostData.put("udid", GetUDID());
                jsonObjectPostData.put("pid", pid);
                jsonObjectPostData.put("bid", bid);

                postStrData = jsonObjectPostData.toString();
                
                LogI("verifyString : " + postStrData);
            } catch (Exception e) {
            	e.printStackTrace();
                LogI("create json data Failed");
                
                return 1;
            }
			break;	
		}
		verifyResultStr = getHashHex(postStrData.getBytes(), "SHA-1");
		
		String responseStr = "";
		
		int ret2 = 0;
		
		try {
			HttpParams httpParameters = new BasicHttpParams();

			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,	timeoutConnection);

			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			StringEntity reqEntity = new StringEntity(postStrData, "UTF-8");
			
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpPost httpPost = new HttpPost(WrapperData.serverUrl(url));
			httpPost.setHeader("Content-type", "text/html");
			httpPost.addHeader("C2S_DATA_VERIFY", verifyResultStr);
			
			LogI("verifyResultStr : " + verifyResultStr);
			
			httpPost.setEntity(reqEntity);
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity resEntity = response.getEntity();
			responseStr = EntityUtils.toString(resEntity);
			
			// Parsing runs inside the same try, so any failure not caught by the inner catch posts
			// BACKOFFICE and returns 1.
			switch (key) {
			case REQUEST:
				JSONObject request = new JSONObject(responseStr);
				// Example: a count of 14 is cut to 10, so only priorities 1 to 10 are filled.
				count = request.getInt("count");
				
                if (count > 10) {
                	count = 10;
                }
                
            	LogI("count : " + count);
                
            	delay = request.getInt("delay");
            	LogI("delay : " + delay);
            	
            	daily = request.optInt("daily");
            	LogI("daily : " + daily);
				
            	// reward_limit is in seconds, e.g. 3600 becomes 3600000 ms.
            	rewardlimit = request.optLong("reward_limit") * 1000;
            	LogI("rewardlimit : " + rewardlimit);
            	
				JSONArray jsonArray = request.getJSONArray("banner");
				
				LogI("jArray : " + jsonArray);
				
				try {
					banner = new Banner[count];
					
					// Fill the slots in priority order, searching the array from the start for each priority
					int tmpCnt = 0;
					// Example: priorities [2, 1, 3] with count 3: slot 0 skips index 0 and finds 1
					// at index 1, slot 1 finds 2 at index 0, slot 2 finds 3 at index 2. A missing
					// priority runs tmpCnt past the array, getJSONObject throws, and the inner
					// catch sets banner to null; with duplicates the first in array order wins.
					for (int i = 0; i < count; ) {
						
						if ((i + 1) == jsonArray.getJSONObject(tmpCnt).getInt("priority")) {
							banner[i] = new Banner();
							banner[i]._pid = jsonArray.getJSONObject(tmpCnt).getInt("pid");
							banner[i]._bid = jsonArray.getJSONObject(tmpCnt).getInt("bid");
							banner[i]._bannerImgVerUrl = jsonArray.getJSONObject(tmpCnt).getString("imageurl_ver");
							banner[i]._bannerImgHorUrl = jsonArray.getJSONObject(tmpCnt).getString("imageurl_hor");
							banner[i]._bannerImgPadUrl = jsonArray.getJSONObject(tmpCnt).getString("imageurl_pad");
							banner[i]._priority = jsonArray.getJSONObject(tmpCnt).getInt("priority");
							banner[i]._reward = jsonArray.getJSONObject(tmpCnt).optInt("reward");
							
							// Only the image for the current deviceState is downloaded, one banner
							// after another on this thread.
							switch (deviceState) {
							case VERTICAL:
								banner[i]._bannerImgVer = getDataFromUrl(jsonArray.getJSONObject(tmpCnt).getString("imageurl_ver"));
								break;
							case HORIZONTAL:
								banner[i]._bannerImgHor = getDataFromUrl(jsonArray.getJSONObject(tmpCnt).getString("imageurl_hor"));
								break;
							case PAD:
								banner[i]._bannerImgPad = getDataFromUrl(jsonArray.getJSONObject(tmpCnt).getString("imageurl_pad"));
								break;
							}
							
							banner[i]._downurl = jsonArray.getJSONObject(tmpCnt).optString("downurl");
							
							LogI("banner["+i+"]._pid = " + banner[i]._pid);
							LogI("banner["+i+"]._bid = " + banner[i]._bid);
							LogI("banner["+i+"]._bannerImgVer= " + banner[i]._bannerImgVerUrl);
							LogI("banner["+i+"]._bannerImgHor= " + banner[i]._bannerImgHorUrl);
							LogI("banner["+i+"]._bannerImgPad= " + banner[i]._bannerImgPadUrl);
							LogI("banner["+i+"]._downurl = " + banner[i]._downurl);
							LogI("banner["+i+"]._priority = "+ banner[i]._priority);
							LogI("banner["+i+"]._reward = "+ banner[i]._reward);
							
							++i;
							tmpCnt = 0;
						} else {
							++tmpCnt;
						}
					} 
					
					// Runs only after all slots are filled, so it sees every new pid and bid.
					setISOPENED();
					
					// Success and failure of REQUEST both return 1; callers learn the outcome from
					// count, banner and initialResult.
					ret2 = 1;
				} catch (Exception e) {
					e.printStackTrace();
                    LogI("REQUEST To Server Failed");
                    
                    banner = null;
                    ret2 = 1;
				}
				break;
			case ACTION:
			case OPEN:
				// Reply prefixes map to return codes: OK gives 0, FAIL|1 gives 1, FAIL|2 or FAIL|3
				// gives 2, anything else gives 3, and every failure posts HTTP_ERROR. A reply
				// shorter than the tested prefix makes substring throw, which the outer catch
				// turns into BACKOFFICE and 1.
				if (responseStr.substring(0, 2).equals("OK")) {
					LogI("Send Action OK : " + responseStr);
				} else if (responseStr.substring(0, 6).equals("FAIL|1")) {
					ret2 = 1;
					LogI("Send Action Failed 1 : " + responseStr);
					
					postNoticeCallBack(POST_NOTICE_FAIL_HTTP_ERROR);
				} else if (responseStr.substring(0, 6).equals("FAIL|2") || 
							responseStr.substring(0, 6).equals("FAIL|3")) {
					ret2 = 2;
					LogI("Send Action Failed 2 : " + responseStr);
					
					postNoticeCallBack(POST_NOTICE_FAIL_HTTP_ERROR);
				} else {
					
					postNoticeCallBack(POST_NOTICE_FAIL_HTTP_ERROR);
					
					ret2 = 3;
				}
				break;	
			default:
				ret2 = 1;
				break;	
			}
			// Reached after any completed exchange, including a REQUEST whose banner array failed
			// to parse.
			initialResult = true;
		} catch (Exception e) {
			e.printStackTrace();
            // key 0 is REQUEST and 1 is ACTION.
            if (key == 0) {
                LogI("REQUEST To Server Failed");
            } else if (key == 1) {
                LogI("ACTION To Server Failed");
            } else {
                LogI("Send To Server Failed");
            }
            
			postNoticeCallBack(POST_NOTICE_FAIL_BACKOFFICE);
			
            ret2 = 1;
		}
		
		LogI("responseStr : " + responseStr);
		LogI("requestToServer ret : " + ret2);
		
		return  ret2;
	}

	/**
	 * Digest of the whole array with the named algorithm, or null when the algorithm is
	 * unavailable.
	 */
	private static byte[] getHash(byte[] data, String type) {
        try {
            MessageDigest md = MessageDigest.getInstance(type);
            md.update(data);
            return md.digest();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Two lowercase hex digits per byte, so a 20-byte SHA-1 digest gives 40 characters; a byte of
     * -1 prints as ff because %x formats a Byte as unsigned.
     */
    private static String getHashHex(byte[] data, String type) {
        String hashhex = "";
        byte[] hash = getHash(data, type);
        for (int i = 0; i < hash.length; ++i)
            hashhex += String.format("%02x", hash[i]);
 
        return hashhex;
    }

	/**
	 * Telephony device id, or the text NULLERROR when the device reports none; it is sent as udid
	 * in every request body.
	 */
	private static Object GetUDID() {
		TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = telephonyManager.getDeviceId();
		if (deviceId == null) {
			deviceId = "NULLERROR";
		}
		return deviceId;
	}
	
	/**
	 * Downloads and decodes an image over HttpURLConnection on the calling thread; any I/O or
	 * decode failure yields null, and the stream and connection are closed in every case. The
	 * bitmap is marked DENSITY_DEFAULT, the same 160 used for the asset images.
	 */
	private static Bitmap getDataFromUrl(String url) {

		if (url.equals(null))
			return null;

		URL aURL = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		Bitmap bm = null;
		try {
			aURL = new URL(url);
			conn = (HttpURLConnection) aURL.openConnection();
			is = conn.getInputStream();
			try {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inSampleSize = 1;
				bm = BitmapFactory.decodeStream(is, null, opt);
				bm.setDensity(DisplayMetrics.DENSITY_DEFAULT);
			} catch (Exception e) {
				// a failed decode leaves the result null
			}
		} catch (IOException e) {
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
			try {
				if (conn != null)
					conn.disconnect();
			} catch (Exception e) {
			}
		}
		return bm;
	}
	
    /**
     * Builds the appid and udid body for the reward request and also stores it under logData. It
     * uses the shared propertyUtil without creating one, relying on requestReward having created
     * it just before.
     */
    private String strRewardDataBuilder() {
        JSONObject jo = new JSONObject(); 
        
        try {
            jo.put("appid",  isUseTestServer ? TestAppID : activity.getPackageName());
            jo.put("udid", GetUDID());
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        synchronized (PropertyUtil.class) {
            propertyUtil.setProperty("logData", jo.toString());
            propertyUtil.storeProperty(null);
        }
        
        LogI("jsonObjectPostData : " + jo.toString());
        
        return jo.toString();
    }
    
    /**
     * Posts the body and returns the reply text. An empty entity or any exception returns a fixed
     * text that is not JSON, so requestReward's parse fails and its result stays 1.
     */
    private String sendToRewardServer( String postStrData, String strURL )
    {           
        try {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
            HttpConnectionParams.setSoTimeout(httpParameters, 10000);
            
            HttpClient httpClient = new DefaultHttpClient(httpParameters);            
            HttpPost request = new HttpPost(WrapperData.serverUrl(strURL));
            StringEntity se = new StringEntity(postStrData, "UTF-8");
            request.setHeader("Content-type", "text/html");
            request.setEntity(se);
            
            HttpResponse response = httpClient.execute(request);
            HttpEntity en = response.getEntity();
            
            if ( en != null ) {
                String retVal = EntityUtils.toString(en);
                LogI("sendToPost RESPONSE : " + retVal);
                return retVal;
            } 
            
            return "Wrong Return Value";

        } catch ( Exception e ) {
            e.printStackTrace();
        }
        
        return "Send to Server Failed";
    }
	
	/**
	 * Tags every message with LOG_TAG.
	 */
	private static void LogI(String msg) {
		if (LOG) {
			Log.i(LOG_TAG, msg);
		}
	}
	
    /**
     * Auto-hide timer, fired delay seconds after an automatic opening. It closes the banner only
     * while it is still open and not animating; otherwise the message is dropped.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (isBannerVisible && !isAnimation) {
                isBannerVisible = false;
                
                propertiesThread = new Thread(new Runnable() {
    				
    				public void run() {
    					saveBannerState();
    				}
    			});
                propertiesThread.start();

                animationOut();

                LogI("Show Timer End");
            }
        }
    };

    /**
     * Rotation timer: every rollingDelay seconds while the banner is open and still, a new thread
     * shows the next banner and reports OPEN for it, and the handler schedules itself again. While
     * closed or animating it does not reschedule, and animationIn or resume start it again.
     */
    private Handler rHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (isBannerVisible && !isAnimation) {
                sendThread = new Thread(new Runnable() {

					public void run() {

						imgChange();
						if (sendToServer(OPEN) == 0) {
			                LogI("Send To Server Open Success");
						} else {
							LogI("Send To Server Open Failed");
						}
					}
				});
				sendThread.start();
                LogI("Rolling Timer End");
                rHandler.sendEmptyMessageDelayed(0, rollingDelay * 1000);
            }
        }
    };
    
    /**
     * ImageView stretched to its bounds that handles its own clicks; one constructor loads an
     * asset by name, the other takes a bitmap. onClick tells the three buttons apart by comparing
     * with the fields of the enclosing Notice.
     */
    class NoticeView extends ImageView implements View.OnClickListener {
    	
    	public NoticeView(Context context, String imgfile) {
    		super(context);
    		super.setScaleType(ImageView.ScaleType.FIT_XY);
    		super.setImageBitmap(setUpDefaultAdImage(imgfile));
    		
            setOnClickListener(this);
		}
    	
    	public NoticeView(Context context, Bitmap nBitmap) {
    		super(context);
    		super.setScaleType(ImageView.ScaleType.FIT_XY);
    		super.setImageBitmap(nBitmap);
    		
    		setOnClickListener(this);
		}

		public void onClick(View v) {
            
            // Clicks during a slide are ignored, so a toggle cannot start while another animation
            // runs.
            if (isAnimation)
            	return;
            
            // The news and close buttons both toggle. Closing saves the state and then slides out
            // on a new thread; opening first calls imgChange, which may download, and then slides
            // in, so the flag changes at once while the animation follows.
            if (v == newsButton || v == closeButton) {
                if (isBannerVisible) {
                    isBannerVisible = false;
                    
                    propertiesThread = new Thread(new Runnable() {
        				
        				public void run() {
        					saveBannerState();
        					animationOut();
        				}
        			});
                    propertiesThread.start();
                } else {
					isBannerVisible = true;
					sendThread = new Thread(new Runnable() {

						public void run() {
							imgChange();
							animationIn();
						}
					});
					sendThread.start();
                }
            } else if (v == noticeBanner) {
            	
            	activity.runOnUiThread(new Runnable() {
            				
					public void run() {
            					
            					try {
                    				sendThread = new Thread(new Runnable() {
                    					
                    					public void run() {

                    						if (sendToServer(ACTION) == 0) {
                                                LogI("Send To Server Action Success");
                                                
                                                postNoticeCallBack(POST_NOTICE_SUCCESS_ACTION);
                                                
                                                if (reward != 0) {
                                                	
                                                	synchronized (PropertyUtil.class) {
                                                	propertyUtil = new PropertyUtil();
                                                	propertyUtil.setProperty(PROPERTIES_REWARD, String.valueOf(reward));
                                                	propertyUtil.setProperty(PROPERTIES_REWARD_TIME, String.valueOf(System.currentTimeMillis()));
                                                	propertyUtil.storeProperty(null);
                                                	}
												}
                        					} else {
                        						LogI("Send To Server Action Failed");
                        						
                        						postNoticeCallBack(POST_NOTICE_FAIL_ACTION_SEND);
                        					}
                    					}
                    				});
                    				sendThread.start();
                    				
                    				if (!NOTICE_URL.equals("")) {
                    					
                        				if (!NOTICE_URL.substring(0, 4).equals("http"))
                        					NOTICE_URL = "http://" + NOTICE_URL;
                        				
                        				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(NOTICE_URL));
                        				activity.startActivity(intent);
                        				
                    				}
            					} catch (Exception e) {
            						LogI("ACTION_VIEW Failed");
            						postNoticeCallBack(POST_NOTICE_FAIL_CONNECT_ERROR); 
            					}
            					
            				}
            			});
            }
        }
    }
    
    /**
     * Version of this module, the VERSION constant.
     */
    public int getVersion() {
    	return Notice.VERSION;
    }
    
    /**
     * Every field is static, so each new PropertyUtil replaces the Properties seen by all earlier
     * instances; callers hold the PropertyUtil.class lock from creating one to storing it.
     * Creating one reloads the file from disk.
     */
    static class PropertyUtil {
    	
    	private static InputStream is;
    	private static FileInputStream m_fis;
    	private static FileOutputStream m_fos;
    	/**
    	 * Backing file config.properties in the app's private files directory.
    	 */
    	private static File m_profile;
    	private static Properties m_pros;
    	
    	private static PropertyUtil m_propertyUtil;
    	
		private final String PROPERTIY_FILE = "/config.properties";
    	
    	/**
    	 * Resolves the file, creates its directory and an empty file when missing, and loads it
    	 * into a new Properties that replaces the shared one. A failure is logged and leaves the
    	 * new Properties empty, so a later store writes only keys set after it. The input stream
    	 * is closed and its field cleared in every case.
    	 */
    	private PropertyUtil() {
    	    
    	    m_profile = new File(activity.getFilesDir().getPath() + PROPERTIY_FILE);
    	    LogI("m_profile Path : " + activity.getFilesDir().getPath() + PROPERTIY_FILE);
    	    m_pros = new Properties();
    	    
    	    try
    	    {
    	        if(!m_profile.getParentFile().exists()) {
    	            m_profile.getParentFile().mkdir();
    	        }
    	        
    	        if(!m_profile.exists()) {
    	            m_profile.createNewFile();
    	        }
    	        
    	        m_fis = new FileInputStream(m_profile);
    	        // Each store opens the output stream in append mode, so it adds a complete copy
    	        // of the properties to the end of the file. On the next load, Properties keeps the
    	        // last value read for each key, so the newest copy wins.
    	        m_pros.load(m_fis);
    	    }
    	    catch (Exception e)
    	    {
    	    	e.printStackTrace();
    	    	LogI("Property File Load Failed -> " + e.getMessage());
    	    }
    	    finally
    	    {
    	    	if (m_fis != null) {
    	    		try {
						m_fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					m_fis = null;
    	    	}
    	    	if (is != null) {
    	    		try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
    	    		
					is = null;
    	    	}
    	    }
    	}
    	
        /**
         * Lazily creates one shared instance; being static synchronized, it locks
         * PropertyUtil.class, the same lock that Notice takes around its PropertyUtil use.
         */
        public synchronized static PropertyUtil getInstance() {
            if(m_propertyUtil == null) {
            	m_propertyUtil = new PropertyUtil();
            }
            
            return m_propertyUtil;
        }
        
        /**
         * Returns null when the key is absent.
         */
        public String getProperty(String key) {
            return m_pros.getProperty(key);
        }
        
        public void setProperty(String key, String values) {
            m_pros.setProperty(key, values);
        }
        
        public void clearProperty() {
        	m_pros.clear();
        }
        
        /**
         * Properties.store writes the comments line when comments is non-null, then a timestamp
         * comment, then every entry. Errors are logged, and the stream is closed and its field
         * cleared in every case.
         */
        public void storeProperty(String comments) {
            try {
               m_fos = new FileOutputStream(m_profile, true);
               m_pros.store(m_fos, comments);
            } catch (Exception e) {
            	e.printStackTrace();
            	LogI("Property File Save Failed -> " +e.getMessage());
            } finally {
            	if (m_fos != null) {
            		try {
            			m_fos.close();
            		} catch (IOException e) {
            			e.printStackTrace();
            		}
            		m_fos = null;
            	}
            }
        }
        
        /**
         * Removes the file; the next PropertyUtil recreates it empty.
         */
        public void deleteFile() {
        	m_profile.delete();
        }
    }
}
