/*
 * Hosts an embedded WebView page, loads it by GET or form POST, and turns page navigations into
 * native actions. Subclasses build the layout in onCreateView and supply the WebView in
 * onCreateWebView; showWebView then wires the clients and prepares the URL and body, and show
 * performs the one-time load. Custom c2smercury URLs drive closing, browser hand-off, the
 * offerwall, video playback and new full-screen views through the requirement listener. The page
 * clients, the timeout runnable and the JavaScript retry bridge share the timing fields and flags,
 * and record successful load durations in NetworkTimeChecker. Failures and timeouts swap in a
 * bundled error page, which back and forward navigation skips.
 */
package com.daldavel.module.mercury;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.daldavel.module.manager.ModuleData;
import com.daldavel.module.manager.ModuleEngagement;
import com.daldavel.module.manager.NetworkTimeChecker;
import com.daldavel.module.manager.NetworkTimeoutProperties;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public abstract class MercuryView extends FrameLayout {

	/**
	 * Activity used to start intents and read window state; mContext is the module context from
	 * Mercury, used for resource lookups.
	 */
	Activity mActivity = null;
	Context mContext = null;
	protected Mercury mMercury = null;
	MercuryNetwork mercuryNetwork = null;
	/**
	 * View passed to every listener callback as the view to close or replace; it is only read in
	 * this class.
	 */
	MercuryView mRoot = null;
	
	private WebView mWebView = null;
	MercuryViewRequirementListener mRequirementListener = null;
	MercuryConfiguration.ViewAppearance appearance = null;
	JSONObject mWebviewInfo = null;
	boolean isLandscape = false;
	String mUrl = null;
	String mPostdata = null;
	/**
	 * True once a load has been issued; show does nothing while it is set, so repeated calls do
	 * not reload the page.
	 */
	boolean isRequset = false;
	boolean isLoading = false;
	/**
	 * startTime and lastUpdateTime hold System.nanoTime values, while targetTimeout is in
	 * milliseconds and is compared against elapsed milliseconds.
	 */
	long startTime = 0;
	long finishTime = 0;
	long lastUpdateTime = 0;
	long targetTimeout = 0;
	protected ProgressBar promotion_view_spinner = null;
	protected ProgressBar promotion_view_full_loadingbar = null;
	protected ProgressBar promotion_customview_loading_progress = null;
	protected MercuryWebviewHistoryListener mWebviewHistoryListener = null;
	/**
	 * Bound to the looper of the thread that constructs the view, so posted retries and the
	 * timeout event run on that thread.
	 */
	Handler myHandler = new Handler(Looper.myLooper());
	boolean isMultiWindow_beforeShow = false;
	/**
	 * Set by onReceivedError so the following onPageFinished, which fires for the failed load as
	 * well, does not record its duration.
	 */
	boolean isOriginalReceivedError = false;

	/**
	 * Static, so every constructor replaces the logger and checker shared by all instances.
	 */
	public static Logger logger;
	public static NetworkTimeChecker networkTimeChecker;

	public interface MercuryViewRequirementListener{
		public void shouldViewClosed(MercuryView closeView);
		public void shouldViewLoadNext(MercuryView currentView);
		public void onPlaybackStart();
		public void onPlaybackFinish();
		public void needToShowNewFullScreen(MercuryView currentView, String url);
		public void shouldAllViewClosed();
	}

	public interface MercuryWebviewHistoryListener{
		public void checkHistoryAndUpdateButtons();
	}
	
	/**
	 * Each constant carries the lowercase string given to it, returned by getValue.
	 */
	public enum FillType{
		FULLSCREEN("fullscreen"),
		BANNER("banner");
			
	
		String mValue = null;
		private FillType(String value) {	
			mValue = value;
		}
	
		public String getValue() {
			return mValue;
		}
	}

	public MercuryView(Mercury mercury, Activity activity, String url, MercuryViewRequirementListener listener) {
		super(activity);
		mMercury = mercury;
		mActivity = activity;
		// onCreateView runs inside this superclass constructor, so a subclass's own field
		// initializers have not run yet when it is called.
		mContext = Mercury.getMercuryContext();
		mRequirementListener = listener;
		mercuryNetwork = new MercuryNetwork();
		logger = LoggerGroup.createLogger("Mercury", mActivity);
		NetworkTimeoutProperties.setContext(activity);
		networkTimeChecker = new NetworkTimeChecker();

		onCreateView(url, null);
	}
	
	public MercuryView(Mercury mercury, Activity activity, JSONObject webviewInfo, String url, MercuryViewRequirementListener listener) {
		super(activity);
		mMercury = mercury;
		mActivity = activity;
		mContext = Mercury.getMercuryContext();
		mWebviewInfo = webviewInfo;
		mRequirementListener = listener;
		mercuryNetwork = new MercuryNetwork();
		logger = LoggerGroup.createLogger("Mercury", mActivity);
		NetworkTimeoutProperties.setContext(activity);
		networkTimeChecker = new NetworkTimeChecker();
		// A missing "url" key or a parse error leaves the URL as an empty string rather than null.
		String fullUrl = "";
		try {
			if(webviewInfo != null && webviewInfo.has("url")) {
				fullUrl = webviewInfo.getString("url");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

		onCreateView(fullUrl, webviewInfo);
	}
	
	abstract void onCreateView(String url, JSONObject webviewInfo);
	abstract WebView onCreateWebView(WebView webview);

	/**
	 * Returns true when the WebView must not load the URL itself and false to let it load, which
	 * happens only for http and https, and for offauto links that lack two parameters or fail to
	 * save.
	 */
	protected boolean processMercuryScheme(String url) {
		logger.d("Mercury", "[shouldOverrideUrlLoading] url : "+url);
		logger.d("Mercury", "[shouldOverrideUrlLoading] url : "+url.length());
		
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme() == null ? "" : uri.getScheme();
		String host = uri.getHost() == null ? "" : uri.getHost();
		String path = uri.getPath();
		String query = uri.getQuery();

		logger.d("Mercury", "[shouldOverrideUrlLoading] query : "+query);
		logger.d("Mercury", "[shouldOverrideUrlLoading] query : "+(query != null ? query.length() : ""));
		logger.d("Mercury", "[shouldOverrideUrlLoading] path : "+path);
		
					
		// Both interwork and intent links are always consumed, whether or not the engagement
		// handler accepts them.
		if(scheme.equals("interwork") || scheme.equals("intent")) {
			logger.d("Mercury", "shouldOverrideUrlLoading : scheme is [interwork]");

			if(ModuleEngagement.processHiveEngagement(Mercury.getMercuryActivity(), "mercury", url)) {
				logger.d("Mercury", "shouldOverrideUrlLoading : engagement mercury");

				return true;
			}

			return true;
		} else if(!scheme.equals("c2smercury")) {
			if(scheme.equals("http") || scheme.equals("https")) {
				logger.d("Mercury", "shouldOverrideUrlLoading : scheme is [http or https]");
				
				return false;
			} else {
				logger.d("Mercury", "shouldOverrideUrlLoading : scheme is [not defined scheme...]");
				
				return true;
			}
		} else {
			logger.d("Mercury", "shouldOverrideUrlLoading : scheme is [c2smercury]");
		}
		
		String[] params = null;
		if(query != null) {
			params = query.split("\\|");
		}
		
		switch (host) {
		case "close":
			logger.d("Mercury", "shouldOverrideUrlLoading : host is [close]");
			mRequirementListener.shouldViewClosed(mRoot);

			break;
			
		case "goback":
			logger.d("Mercury", "shouldOverrideUrlLoading : host is [goback]");
			MercuryData.set(30, "scheme_goback");
			mRequirementListener.shouldViewClosed(mRoot);

			break;
			
		case "gobrowser":
			logger.d("Mercury", "shouldOverrideUrlLoading : host is [gobrowser]");
			// Opens the second parameter in an outside app; a first parameter of "1" also closes
			// this view, any other value keeps it open.
			if(params != null && params.length >= 2) {
				logger.d("Mercury", "[gobrowser] query is "+params[0]+" & "+params[1]);
				
				Intent gobrowser = new Intent(Intent.ACTION_VIEW);
				gobrowser.setData(Uri.parse(params[1]));
				try {
					mActivity.startActivity(gobrowser);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				
				if(params[0].equals("1")) {
					mRequirementListener.shouldViewClosed(mRoot);
				}
			}
			break;
		case "showOfferwall":
			logger.d("Mercury", "shouldOverrideUrlLoading : host is [showOfferwall]");
			// The view is closed before the offerwall check, so it closes even when only a toast
			// is shown.
			mRequirementListener.shouldViewClosed(mRoot);

			if(mMercury.checkIfServiceAvailable("com.daldavel.module.offerwall.Offerwall", Mercury.getMercuryActivity()) == true) {
				if (mMercury.hasOfferwallInstance() && mMercury.getOfferwallInitState()) {
					mMercury.showOfferwall();
				} else {
					Toast.makeText(Mercury.getMercuryActivity(), "Offerwall not initialized", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Mercury.getMercuryActivity(), "Offerwall not supported", Toast.LENGTH_LONG).show();
			}

			return true;

		case "offauto":
			logger.d("Mercury", "shouldOverrideUrlLoading : host is [offauto]");
			if(params != null && params.length >= 2) {
				logger.d("Mercury", "[offauto] query is "+params[0]+" & "+params[1]);
				
				try {
					// The view closes only if the parameters are saved; any exception lets the
					// WebView load the URL instead.
					mMercury.saveOffAutoParams(params[0], params[1]);
					mRequirementListener.shouldViewClosed(mRoot);
					
				}catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			} else {
				return false;
			}

			break;
			
		case "videoplay":
			logger.d("Mercury", "shouldOverrideUrlLoading : host is [videoplay]");
			try {
				Intent intent = null;
				String pid = null;
				String developerId = null;
				String videoId = null;
				String showAfter = null;
				String hideAfter = null;
				String autoplay = null;
				String loop = null;
				String enableUserInteraction = null;

				Activity activity = mActivity;
				// The /youtube form reads named query parameters, takes video_id or else the first
				// playlist value, and opens the web video activity.
				if("/youtube".equals(path)) {
					intent = new Intent(activity, MercuryWebVideoActivity.class);
					pid = uri.getQueryParameter("pid");
					if(TextUtils.isEmpty(pid)) {
						pid = "0";
					}
					showAfter = uri.getQueryParameter("show_time");
					hideAfter = uri.getQueryParameter("remain_time");
					autoplay = uri.getQueryParameter("autoplay");
					enableUserInteraction = uri.getQueryParameter("enable_user_interaction");
					loop = uri.getQueryParameter("loop");

					videoId = uri.getQueryParameter("video_id");
					if(TextUtils.isEmpty(videoId)) {
						List <String> playList = uri.getQueryParameters("playlist");
						if(playList != null && playList.size() > 0) {
							videoId = playList.get(0);
						} else videoId = uri.getQueryParameter("playlist");
					}

				} else {
					// The other form needs four pipe-separated parameters: pid, show time,
					// remaining time and a video URL; with fewer the link is consumed and nothing
					// plays.
					if(params == null || params.length < 4) {
						return true;
					}

					pid = params[0];
					if(TextUtils.isEmpty(pid)) {
						pid = "0";
					}
					showAfter = params[1];
					hideAfter = params[2];

					Uri uriPlay = Uri.parse(params[3]);
					String scheme_play = uriPlay.getScheme();
					String host_play = uriPlay.getHost();
					String path_play = uriPlay.getPath();

					developerId = new String(Base64.decode("QUl6YVN5Q1BxVjBvdGlkYXoyNHEwNEcwMlpyZmh6ZHNDTzFWZW00\n".getBytes(), 0));

					intent = new Intent(activity, MercuryVideoActivity.class);

					if("https".equals(scheme_play)) {
						if("youtube.com".equals(host_play) || "www.youtube.com".equals(host_play)) {
							if("/watch".equals(path_play)) {
								Set<String> queryKeys = uriPlay.getQueryParameterNames();
								for(String key: queryKeys) {
									if("v".equals(key)) {
										videoId = uriPlay.getQueryParameter("v");
										break;
									}
								}
							}

						} else if("youtu.be".equals(host_play)) {
							if(path_play.startsWith("/")) {
								path_play = path_play.substring(1);
							}
							videoId = path_play;
						}
					}

					// Clears the raw query so the player in this branch receives a null
					// queryParameter extra.
					query = null;
				}

				intent.putExtra("pid", pid);

				if(pid == null) {
					break;
				}

				intent.putExtra("videoId", videoId);
				intent.putExtra("showAfter", showAfter);
				intent.putExtra("hideAfter", hideAfter);
				intent.putExtra("developerId", developerId);
				// Passes the host window's current system UI flags so the player activity can
				// match them.
				intent.putExtra("uiFlags", getSystemUiVisibility());
				intent.putExtra("queryParameter", query);
				intent.putExtra("autoplay", autoplay);
				intent.putExtra("loop", loop);
				intent.putExtra("enableUserInteraction", enableUserInteraction);

				// The same start time goes into the intent and, together with the pid, into the
				// stored properties.
				String startAt = String.valueOf(System.currentTimeMillis());
				intent.putExtra("startAt", startAt);

				if(activity instanceof Activity) {
					activity.startActivityForResult(intent, 1000000);

					mMercury.sendVideoCallback("start");
				}

				MercuryProperties.loadProperties(mActivity);
				MercuryProperties.setProperty("mercury.video_promotion_pid", pid);
				MercuryProperties.setProperty("mercury.video_promotion_start_at", startAt);
				MercuryProperties.storeProperties(mActivity);

			} catch (Exception e) {
				e.printStackTrace();
			}

			break;

		case "fullscreen":
			logger.d("Mercury", "shouldOverrideUrlLoading : host is [fullscreen]");
			// The raw query string, not a parsed parameter, is handed over as the URL for the new
			// full-screen view.
			mRequirementListener.needToShowNewFullScreen(mRoot, query);

			break;
			
		default:

			break;
		}

		return true;
	}

	public WebView getWebView() {
		if(mWebView == null) {
			return null;
		}
		
		return mWebView;
	}
	
	protected void showWebView(FillType fillType, String url) {
		showWebView(fillType, url, null);
	}
	
	/**
	 * Prepares the WebView and the request but does not load anything; show issues the load. When
	 * postdata is given, it is turned into a form body that show sends by POST.
	 */
	protected void showWebView(FillType fillType, String url, String postdata) {
		mWebView = onCreateWebView(mWebView);

		mWebView.setWebViewClient(mWebViewClient);
		mWebView.setWebChromeClient(mWebChromeClient);
		// Cached content is used when present, even if stale, and the network is used otherwise.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");

		if (Build.VERSION.SDK_INT > 14) {
			// Fixed text zoom keeps page text from following the system font size.
			mWebView.getSettings().setTextZoom(100);
		}
		
		// JavaScript bridge methods are called off the UI thread, so both retry variants post
		// reload to myHandler instead of calling it directly; the string argument is ignored.
		mWebView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void retry(String string) {
				myHandler.post(new Runnable() {
					@Override
					public void run() {
						reload();
					}
				});
			}

			@JavascriptInterface
			public void retry() {
				myHandler.post(new Runnable() {
					@Override
					public void run() {
						reload();
					}
				});
			}

		}, "Android");

		if(postdata == null) {
			mUrl = url;
		} else {
			mUrl = url;
			JSONObject jsonObject;
			try {
				// Postdata that is not valid JSON is sent as an empty object.
				jsonObject = new JSONObject(postdata);
			}catch (Exception e) {
				e.printStackTrace();
				jsonObject = new JSONObject();
			}

			MercuryProperties.loadProperties(mActivity.getApplicationContext());
			String queryData = MercuryProperties.getProperty("mercuryEngagementQueryData");

			String webViewData;
			// With a stored engagement query the body becomes
			// mq_engage_query=<json>&mq_webview=<json>; the stored value is removed and saved back
			// in both branches, so it is sent at most once.
			if(TextUtils.isEmpty(queryData)) {
				webViewData = "mq_webview="+jsonObject.toString();
			} else {
				try {
					JSONObject jsonQuery = new JSONObject(queryData);
					webViewData = "mq_engage_query="+jsonQuery.toString();
					webViewData += "&";
					webViewData += "mq_webview="+jsonObject.toString();

					MercuryProperties.removeProperties("mercuryEngagementQueryData");
					MercuryProperties.storeProperties(mActivity);
				}catch (Exception e){
					e.printStackTrace();

					webViewData = "mq_webview="+jsonObject.toString();

					MercuryProperties.removeProperties("mercuryEngagementQueryData");
					MercuryProperties.storeProperties(mActivity);
				}
			}

			JSONObject cookie = ModuleData.getInstance(Mercury.getMercuryActivity()).getCookiesTypeDataToProp();
			// Cookie data, when present, is appended as a further cookies field.
			if(cookie != null) {
				webViewData += "&";
				webViewData += "cookies="+cookie.toString();
			}
			mPostdata = webViewData;


			logger.d("showWebView mPostdata : " + mPostdata);
		}
	}
	
	/**
	 * From a subclass root with back history, steps back one entry and arms the timeout; otherwise
	 * clears isRequset so show loads the original URL or POST again.
	 */
	@MainThread
	private void reload(){
		logger.d("reload in MercuryView");
		long timeout = MercuryConfiguration.getHttpReadTimeout();
		if(this.mRoot instanceof MercuryCustomViewBanner || this.mRoot instanceof MercuryCustomViewFullscreen || this.mRoot instanceof MercuryViewFullscreen) {
			if(mWebView.canGoBack()) {
				mWebView.goBackOrForward(-1);
				isRequset = true;
				updateTimeout(timeout);
				
			}else {
				isRequset = false;
				this.show(timeout);
			}
		}else {
			isRequset = false;
			this.show(timeout);
		}
	}
	
	@MainThread
	public void show(long timeout) {
		logger.d("show in MercuryView");
		if(!isRequset){
			if(mPostdata == null){
				logger.d("show without mPostdata");

				mWebView.loadUrl(mUrl);

			}else{
				logger.d("show with mPostdata");

				mWebView.postUrl(mUrl, mPostdata.getBytes());
			}
			isRequset = true;
		}
	}
	
	WebViewClient mWebViewClient = new WebViewClient() {
		
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return processMercuryScheme(url);
		}
		
        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload forwards to the string overload, so both API paths share
            // processMercuryScheme.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
			logger.d("Mercury", "[Mercury onPageStarted] url = "+url);

			if(promotion_view_spinner != null) {
				promotion_view_spinner.bringToFront();
				promotion_view_spinner.setVisibility(View.VISIBLE);
			}
			if(promotion_view_full_loadingbar != null) {
				promotion_view_full_loadingbar.bringToFront();
				promotion_view_full_loadingbar.setVisibility(View.VISIBLE);
			}

			// Start of the timing window used by both onPageFinished and the timeout event; each
			// new page also clears the error flag.
			startTime = System.nanoTime();
			isOriginalReceivedError = false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			logger.d("Mercury", "[Mercury onPageFinished] url = "+url);
			
			finishTime = System.nanoTime();
			// Nanoseconds become milliseconds by two divisions by 1000, so 1,250,000,000 ns gives
			// 1250 ms.
			long recordTime = (finishTime-startTime)/1000/1000;
			logger.d("Mercury", "onPageFinished() in HIVEPromotion, url : "+url+", recordTime : "+recordTime);
			if(mWebviewHistoryListener!=null) {
				mWebviewHistoryListener.checkHistoryAndUpdateButtons();
			}
			// Any pending timeout is cancelled once a page finishes, including the error page.
			removeTimeout();	

			// Only a real successful load is recorded: null URLs, the bundled error page and loads
			// that reported an error are skipped.
			if(url == null || url.contains("hive_error_embed.html") || isOriginalReceivedError == true) {
				//do nothing
			} else {
				networkTimeChecker.setTimeToWait(recordTime);
				// The checker's resulting wait time is saved under mercury_wb.
				NetworkTimeoutProperties.setProperty("mercury_wb",String.valueOf(networkTimeChecker.getTimeToWait()));
				NetworkTimeoutProperties.storeProperties();
			}

			isOriginalReceivedError = false;

			if(promotion_view_spinner != null) {
				promotion_view_spinner.setVisibility(View.GONE);
			}
			if(promotion_view_full_loadingbar != null) {
				promotion_view_full_loadingbar.setVisibility(View.GONE);
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			logger.d("Mercury", "[Mercury onLoadResource] url = " + url);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			logger.d("Mercury", "[Mercury onReceivedError]] errorCode = "+errorCode+", description = "+description+", failingUrl = "+failingUrl);

			isOriginalReceivedError = true;
			removeTimeout();
			showErrorPage();
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			logger.d("Mercury", "[Mercury onReceivedSslError] error = "+error);
			
			// The default handler cancels the load, so certificate errors are not bypassed.
			super.onReceivedSslError(view, handler, error);
		}
	};
	
	WebChromeClient mWebChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			logger.d("Mercury", "LoadingProgress = "+newProgress);

			// Progress 100 ends loading and any value from 1 to 99 marks it active; 0 leaves
			// isLoading unchanged.
			if (newProgress == 100) {
				isLoading = false;
			} else if (newProgress > 0) {
				isLoading = true;
			}


			if(promotion_view_spinner != null) {
				promotion_view_spinner.setProgress(newProgress);
			}
			if(promotion_view_full_loadingbar != null) {
				promotion_view_full_loadingbar.setProgress(newProgress);
			}
			if(promotion_customview_loading_progress != null) {
				promotion_customview_loading_progress.setProgress(newProgress);
				if(newProgress >= 100) {
					promotion_customview_loading_progress.setVisibility(View.INVISIBLE);
				}else {
					promotion_customview_loading_progress.setVisibility(View.VISIBLE);
				}
			}

			lastUpdateTime = System.nanoTime();
		}
	};
	
	/**
	 * Fires when targetTimeout elapses without a finished page, records the elapsed milliseconds
	 * since startTime in the checker and shows the error page; the log line only appears if it
	 * fired early.
	 */
	Runnable timeoutEvent = new Runnable() {
		@Override
		public void run() {
			long inTime = (System.nanoTime()-startTime)/1000/1000;

			if(inTime < targetTimeout){
				logger.d("Mercury", "TimeoutEvent in = "+inTime+"/ "+targetTimeout);
			}
			networkTimeChecker.setTimeToWait(inTime);
			NetworkTimeoutProperties.setProperty("mercury_wb",String.valueOf(networkTimeChecker.getTimeToWait()));
			NetworkTimeoutProperties.storeProperties();
			showErrorPage();
		}
	};
	
	/**
	 * Replaces any pending timeout; a value of zero or less cancels it without arming a new one.
	 */
	private void updateTimeout(long timeout) {
		targetTimeout = timeout;

		myHandler.removeCallbacks(timeoutEvent);

		if(targetTimeout > 0) {
			myHandler.postDelayed(timeoutEvent, targetTimeout);
		}
	}

	private void removeTimeout() {
		myHandler.removeCallbacks(timeoutEvent);
	}
	
	@MainThread
	public void showErrorPage() {
		mWebView.stopLoading();
		// The language falls back from the game language to the general language and then to "en",
		// so an unset pair loads the error page with lang=en.
		String language = ModuleData.getInstance(mActivity.getApplicationContext()).getGameLanguage();
		if (TextUtils.isEmpty(language)) {
			language = ModuleData.getInstance(mActivity.getApplicationContext()).getLanguage();
			if(TextUtils.isEmpty(language)) {
				language = "en";
			}
		}
		mWebView.loadUrl("file:///android_res/raw/hive_error_embed.html?lang="+language);
	}

	@SuppressWarnings("deprecation")
	@Override
	public int getSystemUiVisibility() {
		// A null activity fails the instanceof test, so 0 is returned in that case.
		if (mActivity instanceof Activity) {
			return mActivity.getWindow().getDecorView().getSystemUiVisibility();
		}

		return 0;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		logger.d("Mercury", "onConfigurationChanged");

	}

	/**
	 * Returns the negative step to the nearest earlier entry that is not the error page, or 0 when
	 * there is none or no list.
	 */
	protected int getBackUrlIndex() {
		WebBackForwardList list = mWebView.copyBackForwardList();
		if(list == null) {
			return 0;
		}

		int num = -1;
		// With history [page, error, error, current] at index 3, both error entries are skipped,
		// num reaches -3 and the step lands on the page.
		int index = list.getCurrentIndex() - 1;
		while(index >= 0) {
			WebHistoryItem item = list.getItemAtIndex(index);
			if(item.getUrl().contains("hive_error_embed.html")) {
				num--;
				index--;
			} else {
				break;
			}
		}

		if(mWebView.canGoBackOrForward(num) == true) {
			return num;
		}
		return 0;
	}

	/**
	 * Mirror of getBackUrlIndex, returning the positive step to the nearest later entry that is
	 * not the error page, or 0.
	 */
	protected int getForwardUrlIndex() {
		WebBackForwardList list = mWebView.copyBackForwardList();
		if(list == null) {
			return 0;
		}

		int num = 1;
		int index = list.getCurrentIndex() + 1;
		while(index < list.getSize()) {
			WebHistoryItem item = list.getItemAtIndex(index);
			if(item.getUrl().contains("hive_error_embed.html")) {
				num++;
				index++;
			}else {
				break;
			}
		}

		if(mWebView.canGoBackOrForward(num) == true) {
			return num;
		}

		return 0;
	}

	@SuppressLint("NewApi")
	protected void setDisplayCutout() {
		logger.d("Mercury", "setDisplayCutout");
		WindowManager wm = (WindowManager) mActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int rotation = display.getRotation();

		// Runs only when the cutout option is on and the platform is API 28 or higher; the first
		// bounding rectangle with a nonzero size is used and the rest are ignored.
		if((mMercury.getUseCutout() && Build.VERSION.SDK_INT >= 28)) {
			logger.d("setDisplayCutout, android P");
			if(mActivity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout()!= null) {
				logger.d("setDisplayCutout, getDisplayCutout is not null");
				for(Rect singleRect : mActivity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout().getBoundingRects()){
					logger.d("setDisplayCutout, singleRect.height() : "+singleRect.height());
					logger.d("setDisplayCutout, singleRect.width() : "+singleRect.width());
					if(singleRect.height()!=0 || singleRect.width()!=0){
						setLetterBoxForCutout(true,mActivity.getRequestedOrientation(), rotation,singleRect);
						break;
					}
				}
			}
		}
	}

	/**
	 * Pads the web view root and close button away from the cutout edge: portrait at rotation 0
	 * adds a top margin of the cutout height, at 180 a bottom margin; landscape at 90 adds a left
	 * margin of the cutout width, at 270 a right margin.
	 */
	private void setLetterBoxForCutout(boolean hasNotch, int orientationType, int rotationType, Rect cutoutData) {
		logger.d("setLetterBoxForCutout, hasCutout : " + hasNotch + ", orientationType : " + orientationType+", rotation : "+rotationType);
		if (hasNotch && cutoutData != null){
			try {
				logger.d("setLetterBoxForCutout, hasCutout true");
				// Views are looked up by resource name in the module package, so renaming those
				// layout ids silently stops the adjustment.
				RelativeLayout relativeLayout = findViewById(mContext.getResources().getIdentifier("promotion_view_full_webview_root", "id", mContext.getPackageName()));
				ConstraintLayout constraintLayout = findViewById(mContext.getResources().getIdentifier("promotion_view_full_close_button", "id", mContext.getPackageName()));

				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)relativeLayout.getLayoutParams();
				FrameLayout.LayoutParams constParams = (FrameLayout.LayoutParams)constraintLayout.getLayoutParams();

				if((orientationType == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && rotationType ==  Surface.ROTATION_180)
						|| (orientationType == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT && rotationType ==  Surface.ROTATION_180)
						|| (orientationType == ActivityInfo.SCREEN_ORIENTATION_SENSOR && rotationType ==  Surface.ROTATION_180)){
					logger.d("setLetterBoxForCutout, orientation = portrait, rotation = 180, set start");
					params.setMargins(0,0,0,cutoutData.height());
					constParams.setMargins(0,0,0,cutoutData.height());
				}else if((orientationType == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && rotationType ==  Surface.ROTATION_0)
						|| (orientationType == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT && rotationType ==  Surface.ROTATION_0)
						|| (orientationType == ActivityInfo.SCREEN_ORIENTATION_SENSOR && rotationType ==  Surface.ROTATION_0)){
					logger.d("setLetterBoxWithCutout2, orientation = portrait, rotation = 0, set start");
					params.setMargins(0,cutoutData.height(),0,0);
					constParams.setMargins(0,cutoutData.height(),0,0);

				}else if((orientationType == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && rotationType ==  Surface.ROTATION_90)
						|| (orientationType == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE && rotationType ==  Surface.ROTATION_90)
						|| (orientationType == ActivityInfo.SCREEN_ORIENTATION_SENSOR && rotationType ==  Surface.ROTATION_90)){
					logger.d("setLetterBoxWithCutout2, orientation = portrait, rotation = 90, set start");
					params.setMargins(cutoutData.width(),0,0,0);
					constParams.setMargins(cutoutData.width(),0,0,0);

				}else if((orientationType == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && rotationType ==  Surface.ROTATION_270)
						|| (orientationType == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE && rotationType ==  Surface.ROTATION_270)
						|| (orientationType == ActivityInfo.SCREEN_ORIENTATION_SENSOR && rotationType ==  Surface.ROTATION_270)){
					logger.d("setLetterBoxWithCutout2, orientation = portrait, rotation = 270, set start");
					params.setMargins(0,0,cutoutData.width(),0);
					constParams.setMargins(0,0,cutoutData.width(),0);
				}

				relativeLayout.setLayoutParams(params);
				constraintLayout.setLayoutParams(constParams);
				FrameLayout frameLayout = findViewById(mContext.getResources().getIdentifier("promotion_view_full_root", "id", mContext.getPackageName()));
				frameLayout.setBackgroundColor(Color.BLACK);
			} catch (Exception e) {}
		}
	}
}
