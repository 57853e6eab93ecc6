/*
 * Shows a promotional image banner whose content comes from the "banner_detail" object in
 * mWebviewInfo, starting hidden so that show() can reveal it. onCreateView inflates the layout,
 * hides the webview and spinner, fills the remaining-time texts, wires the image, force and close
 * touch handlers, and sizes the force text once layout is measured. show() loads the image through
 * the Universal Image Loader singleton; on success it reveals the banner and logs an open event,
 * and on failure it reveals the banner and asks the listener to close it. An image tap is
 * debounced, logged on a background thread, and on a 200 result code turns into a scheme call on
 * the UI thread. Releasing on the force or close control asks mRequirementListener to close the
 * view once, then nulls it.
 */
package com.daldavel.module.mercury;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.galvivo.v1.base.Resource;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.sql.Timestamp;

import org.json.JSONObject;

public class MercuryViewImageBanner extends MercuryView{

    /**
     * Minimum gap in milliseconds between two accepted image taps; because lastClickTime starts at
     * 0, the first tap passes, since the current epoch time is far above 1000.
     */
    private final static long MIN_CLICK_INTERVAL = 1000;
    private long lastClickTime =  0;

    /**
     * Assigned at the end of onCreateView and used by the load callbacks in show(), so show() must
     * run after onCreateView.
     */
    private MercuryViewImageBanner imageBannerInstance;
    private TextView remainTimeTitleTextView;
    private TextView remainTimeTextView;
    private AppCompatImageView imageView;
    /**
     * Built in onCreateView; it caches images in memory and on disk and applies EXIF orientation
     * when decoding.
     */
    private DisplayImageOptions options;
    /**
     * Optional host layout set through addViewSelf; show()'s callbacks make it visible when the
     * load finishes or fails, and skip it while it is null.
     */
    private FrameLayout targetMainLayout;
    private AppCompatImageView forceBtn;
    private TextView forceTextView;
    private AppCompatImageView closeBtn;

    /**
     * True while the force control is shown as pressed; it keeps repeated DOWN or MOVE events from
     * replaying the "on" animation.
     */
    private boolean isOnForce = false;
    /**
     * Same pressed-state guard as isOnForce, for the close button.
     */
    private boolean isOnClose = false;

    public MercuryViewImageBanner(Mercury mercury, Activity activity, String initParams, MercuryViewRequirementListener listener){
        super(mercury, activity, initParams, listener);
    }
    public MercuryViewImageBanner(Mercury mercury, Activity activity, JSONObject bannerInfo, String eventCategory, MercuryViewRequirementListener listener) {
        super(mercury, activity, bannerInfo, eventCategory, listener);
    }

    @Override
    protected void onCreateView(String initParams, JSONObject initJSON) {
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        // The layout and most ids are resolved by name at runtime against the host package, so
        // these resource names must exist in the app; inflating with this as parent attaches the
        // layout to this view.
        mRoot = (MercuryView) MercuryViewImageBanner.inflate(mContext, mContext.getResources().getIdentifier("promotion_view_banner", "layout", mContext.getPackageName()), this);

        imageView = (AppCompatImageView) mRoot.findViewById(mContext.getResources().getIdentifier("promotion_view_custom_imageview", "id", mContext.getPackageName()));

        remainTimeTitleTextView = (TextView) mRoot.findViewById(Resource.getViewId(mContext, "remain_time_title_textView"));
        remainTimeTextView = (TextView) mRoot.findViewById(Resource.getViewId(mContext, "remain_time_textView"));

        // Runs before drawOutline, which looks up forceTextView again and overwrites this
        // assignment.
        setupImageView();

        drawRemainTimeLayout();

        // Must come before setAutoTextSize, because the pre-draw listener reads forceBtn and
        // forceTextView, which drawOutline assigns.
        drawOutline(mWebviewInfo);

        setAutoTextSize();

        imageBannerInstance = MercuryViewImageBanner.this;
        // The banner stays GONE until one of show()'s load callbacks makes it visible.
        imageBannerInstance.setVisibility(View.GONE);
    }

    @Override
    protected void showWebView(FillType fillType, String param, String event){
        super.showWebView(fillType, param, event);
    }

    /**
     * Returns the layout's own webview, already hidden, instead of initWebView, so the parent
     * works with a view that stays out of sight in this image banner.
     */
    @Override
    protected WebView onCreateWebView(WebView initWebView) {
        WebView tempWV = (WebView) mRoot.findViewById(mContext.getResources().getIdentifier("promotion_view_custom_webview", "id", mContext.getPackageName()));
        tempWV.setVisibility(View.GONE);

        return tempWV;
    }

    private void setupImageView(){
        WebView mWebView = (WebView) mRoot.findViewById(mContext.getResources().getIdentifier("promotion_view_custom_webview", "id", mContext.getPackageName()));
        mWebView.setVisibility(View.GONE);

        promotion_view_spinner = (ProgressBar) mRoot.findViewById(mContext.getResources().getIdentifier("promotion_view_spinner", "id", mContext.getPackageName()));
        promotion_view_spinner.setVisibility(View.GONE);

        forceTextView = (TextView) MercuryViewImageBanner.this.findViewById(mContext.getResources().getIdentifier("promotion_view_banner_force_textview", "id", mContext.getPackageName()));
        // The text is set only when the layout holds this view.
        if (forceTextView != null) {
            forceTextView.setText(MercuryData.getDialogBorderText(0));
        }

        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only ACTION_UP runs the click logic; every other action falls to default and
                // returns true, so the image keeps receiving the rest of the gesture.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        long currentClickTime = new Timestamp(System.currentTimeMillis()).getTime();
                        // Example: accepted taps at 5000 ms and then 5600 ms give 600 < 1000, so
                        // the second returns false; a tap at 6100 is measured against 5000, since
                        // lastClickTime changes only on accepted taps, and passes.
                        if ( ( currentClickTime - lastClickTime ) < MIN_CLICK_INTERVAL ) {
                            return false;
                        }
                        lastClickTime = currentClickTime;

                        // The click log is a network call, so it runs on a new thread; its result
                        // is handed back to the UI thread through runOnUiThread.
                        new Thread()
                        {
                            public void run()
                            {
                                Object logResult = mercuryNetwork.processNetworkTaskImageBannerLog(Mercury.IMAGE_BANNER_LOG_TYPE.LOG_CLICK, mWebviewInfo);
                                if (logResult != null) {
                                    try {
                                        // The log result is parsed as a JSON string; a parse error
                                        // or a missing "result_code" lands in the outer catch,
                                        // which only prints the trace, so nothing is opened.
                                        final JSONObject responseJson = new JSONObject((String) logResult);

                                        if (responseJson.getInt("result_code") == 200) {
                                            logger.d("[newsLogClick] success");
                                            Mercury.getMercuryActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        String link = mWebviewInfo.getJSONObject("banner_detail")
                                                                .getString("link");
                                                        String cid = String.valueOf(responseJson.get("click_id"));
                                                        String tid = String.valueOf(responseJson.get("click_tail"));
                                                        final String resultParams = link + "&cid=" + cid + "&tid=" + tid;

                                                        MercuryViewImageBanner.this.processMercuryScheme(resultParams);
                                                        // Runs after processMercuryScheme, so any click
                                                        // listener set on the image fires only after a
                                                        // successful log; a missing "link", "click_id" or
                                                        // "click_tail" skips both calls.
                                                        v.performClick();
                                                    } catch (Exception ex) {
                                                        logger.d("[newsLogClick] exception");
                                                    }
                                                }
                                            });
                                        }
                                        else {
                                            logger.d("[newsLogClick] request failed : " + responseJson.getInt("result_code") + ", " + responseJson.getString("result_message"));
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }.start();
                        break;

                    default:
                        break;
                }

                // Taps rejected by the debounce returned false above; every other event is
                // reported as consumed.
                return true;
            }
        });

        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * If "banner_detail" or "image" is missing, the exception is printed and the empty URL is
     * still handed to the loader, whose callbacks then decide what is shown.
     */
    @MainThread
    @Override
    public void show(long delay) {
        String imgUrl = "";
        try {
            imgUrl = mWebviewInfo.getJSONObject("banner_detail").getString("image");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This setting is made on the shared ImageLoader singleton, which then refuses network
        // downloads, so the image must come from cache or from a local source.
        ImageLoader.getInstance().denyNetworkDownloads(true);

        ImageLoader.getInstance().displayImage(imgUrl, imageView, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // On failure the host layout and the banner are still made visible before the
                // listener is asked to close the view.
                if (targetMainLayout != null) {
                    targetMainLayout.setVisibility(View.VISIBLE);
                }

                imageBannerInstance.setVisibility(View.VISIBLE);

                if (mRequirementListener != null)
                    mRequirementListener.shouldViewClosed(mRoot);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (targetMainLayout != null) {
                    targetMainLayout.setVisibility(View.VISIBLE);
                }

                imageBannerInstance.setVisibility(View.VISIBLE);

                // The open event is logged on a new thread, and its result is not read.
                new Thread()
                {
                    public void run()
                    {
                        mercuryNetwork.processNetworkTaskImageBannerLog(Mercury.IMAGE_BANNER_LOG_TYPE.LOG_OPEN,mWebviewInfo);
                    }
                }.start();
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    /**
     * Each JSON read is wrapped separately, so a missing "event_period" or a read error prints the
     * trace and falls through to showing the layout rather than hiding it.
     */
    private void drawRemainTimeLayout() {
        // 타입 값이 없을 경우 default 'y'
        try {
            // Only an explicit "visiable" value other than "y" returns early, leaving the
            // remaining-time layout in its XML state.
            if (mWebviewInfo.getJSONObject("banner_detail").getJSONObject("event_period").has("visiable")) {
                if (!TextUtils.equals("y", mWebviewInfo.getJSONObject("banner_detail").getJSONObject("event_period").getString("visiable"))) {
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ConstraintLayout remainTimeLayout = (ConstraintLayout) mRoot.findViewById(Resource.getViewId(mContext, "promotion_banner_remain_time_layout"));
        remainTimeLayout.setVisibility(VISIBLE);

        try {
            // "message" and "time" are each optional; a missing key leaves that TextView with its
            // layout text.
            if (mWebviewInfo.getJSONObject("banner_detail").getJSONObject("event_period").has("message")) {
                remainTimeTitleTextView.setText(mWebviewInfo.getJSONObject("banner_detail").getJSONObject("event_period").getString("message"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            if (mWebviewInfo.getJSONObject("banner_detail").getJSONObject("event_period").has("time")) {
                remainTimeTextView.setText(mWebviewInfo.getJSONObject("banner_detail").getJSONObject("event_period").getString("time"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Text sizing needs forceBtn's measured height, which exists only after layout, so it runs
     * from a pre-draw listener instead of directly in onCreateView.
     */
    private void setAutoTextSize() {
        if (getViewTreeObserver().isAlive()) {
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    // Returning true lets the frame draw and keeps the listener for the next pass
                    // until forceBtn has a nonzero height.
                    if(forceBtn.getMeasuredHeight() == 0){
                        return true;
                    }

                    if (getViewTreeObserver().isAlive()) {
                        // The listener removes itself, so the sizing runs once.
                        getViewTreeObserver().removeOnPreDrawListener(this);
                    }

                    // Auto Text Size
                    boolean isTablet;
                    float textSizeParam;
                    Resources res = MercuryViewImageBanner.this.getResources();
                    // The boolean resource is looked up by name in the host package and chooses
                    // the ratio below.
                    isTablet = res.getBoolean(mContext.getResources().getIdentifier("com_galvivo_sdk_is_tablet", "bool", mContext.getPackageName()));
                    if (isTablet) {
                        textSizeParam = 0.45f;
                    }else{
                        textSizeParam = 0.46f;
                    }

                    // Example: on a phone with a 100 px button and scaledDensity 2.0, 100 * 0.46 =
                    // 46 px, and 46 / 2.0 = 23 sp; setTextSize(float) takes sp, hence the
                    // division.
                    float height = forceBtn.getMeasuredHeight() * textSizeParam;
                    float spValue = height / MercuryViewImageBanner.this.getResources().getDisplayMetrics().scaledDensity;
                    forceTextView.setTextSize(spValue);

                    return false;
                }
            });
        }
    }

    private void drawOutline(final JSONObject webviewInfo) {
        ConstraintLayout forceLayout = (ConstraintLayout) MercuryViewImageBanner.this.findViewById(Resource.getViewId(mContext, "promotion_view_banner_force_layout"));
        forceBtn = (AppCompatImageView) MercuryViewImageBanner.this.findViewById(Resource.getViewId(mContext, "promotion_view_banner_force_btn"));
        forceTextView = (TextView) MercuryViewImageBanner.this.findViewById(Resource.getViewId(mContext, "promotion_view_banner_force_textview"));

        // DOWN shows the pressed state, MOVE tracks whether the finger is still inside, and UP
        // acts only if the pressed state is still set.
        forceLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!isOnForce) {
                            isOnForce = true;
                            startForceOnAnimation();
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                        if (isOnForce) {
                            isOnForce = false;
                            startForceOffAnimation();
                            // The close runs 300 ms later, giving the "off" animation time to
                            // play; a release outside the bounds only reverts the look.
                            if (isViewInside(v, event)) {
                                MercuryViewImageBanner.this.postDelayed(new Runnable() {
                                    public void run() {
                                        try {
                                            logger.d("touched saveOffAutoParam fullbanner");
                                            // "pid" is read as an int and passed as its decimal
                                            // string; a missing "webview_type" or "pid" skips the
                                            // save, but the close below still runs.
                                            mMercury.saveOffAutoParams(webviewInfo.getString("webview_type"), Integer.toString(webviewInfo.getInt("pid")));
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }

                                        if (mRequirementListener != null) {
                                            mRequirementListener.shouldViewClosed(mRoot);
                                            // Nulling the listener makes the first close the only
                                            // one; later taps on force, close or a failed image
                                            // load do not call it again.
                                            mRequirementListener = null;
                                        }
                                    }
                                }, 300);
                            }
                        }

                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Dragging out of bounds drops the pressed state and dragging back in
                        // restores it, so a release after leaving the view closes nothing.
                        if (isViewInside(v, event)) {
                            if (!isOnForce) {
                                isOnForce = true;
                                startForceOnAnimation();
                            }
                        } else {
                            if (isOnForce) {
                                isOnForce = false;
                                startForceOffAnimation();
                            }
                        }
                        break;
                    default:
                        // Any other action returns false and leaves isOnForce as it is.
                        return false;
                }

                return true;
            }
        });

        closeBtn = (AppCompatImageView) MercuryViewImageBanner.this.findViewById(Resource.getViewId(mContext, "promotion_view_banner_close_btn"));
        // Same press tracking as the force control, using isOnClose; a release inside only closes
        // the view after 300 ms and saves nothing.
        closeBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!isOnClose) {
                            isOnClose = true;
                            startCloseOnAnimation();
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                        if (isOnClose) {
                            isOnClose = false;
                            startCloseOffAnimation();
                            if (isViewInside(v, event)) {
                                MercuryViewImageBanner.this.postDelayed(new Runnable() {
                                    public void run() {
                                        if (mRequirementListener != null) {
                                            mRequirementListener.shouldViewClosed(mRoot);
                                            mRequirementListener = null;
                                        }
                                    }
                                }, 300);
                            }
                        }

                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (isViewInside(v, event)) {
                            if (!isOnClose) {
                                isOnClose = true;
                                startCloseOnAnimation();
                            }
                        } else {
                            if (isOnClose) {
                                isOnClose = false;
                                startCloseOffAnimation();
                            }
                        }
                        break;
                    default:
                        return false;
                }

                return true;
            }
        });
    }

    /**
     * Stores the host layout used by show()'s callbacks; it must be set before the image load ends
     * for that layout to be made visible.
     */
    public void addViewSelf(FrameLayout inMainLayout){
        targetMainLayout = inMainLayout;
    }

    /**
     * Coordinates are relative to v, and edges count as inside: with a width of 200, x = 200 is
     * inside, while x = 200.5 or x = -1 is outside.
     */
    private boolean isViewInside(View v, MotionEvent event) {
        return ((event.getX() < 0) ||
                (event.getY() < 0) ||
                (event.getX() > v.getMeasuredWidth()) ||
                (event.getY() > v.getMeasuredHeight())) ? false : true;
    }
    /**
     * A new animated drawable is created on each call, so the transition plays from its start; if
     * creation returns null the icon stays as it is, but the text color still changes.
     */
    private void startForceOnAnimation() {
        int drawableId = Resource.getDrawableId(mContext, "promotion_banner_force_from_off_to_on");

        AnimatedVectorDrawableCompat drawable = AnimatedVectorDrawableCompat.create(mContext, drawableId);
        if (drawable != null) {
            forceBtn.setImageDrawable(drawable);
            drawable.start();
        }
        forceTextView.setTextColor(Resource.getColor(mContext, "com_galvivo_sdk_promotion_banner_force_text_on_color"));
    }
    private void startForceOffAnimation() {
        int drawableId = Resource.getDrawableId(mContext, "promotion_banner_force_from_on_to_off");

        AnimatedVectorDrawableCompat drawable = AnimatedVectorDrawableCompat.create(mContext, drawableId);
        if (drawable != null) {
            forceBtn.setImageDrawable(drawable);
            drawable.start();
        }
        forceTextView.setTextColor(Resource.getColor(mContext, "com_galvivo_sdk_promotion_banner_force_text_off_color"));
    }
    /**
     * The close transitions change only the icon; unlike the force control, no text color is set.
     */
    private void startCloseOnAnimation() {
        int drawableId = Resource.getDrawableId(mContext, "promotion_banner_close_from_down_to_up");

        AnimatedVectorDrawableCompat drawable = AnimatedVectorDrawableCompat.create(mContext, drawableId);
        if (drawable != null) {
            closeBtn.setImageDrawable(drawable);
            drawable.start();
        }
    }
    private void startCloseOffAnimation() {
        int drawableId = Resource.getDrawableId(mContext, "promotion_banner_close_from_up_to_down");

        AnimatedVectorDrawableCompat drawable = AnimatedVectorDrawableCompat.create(mContext, drawableId);
        if (drawable != null) {
            closeBtn.setImageDrawable(drawable);
            drawable.start();
        }
    }
}
