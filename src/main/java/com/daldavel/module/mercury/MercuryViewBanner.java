/*
 * Builds a banner promotion view: it inflates a layout looked up by resource name, hands the
 * banner JSON to the inherited web view loader, and wires two touch-driven controls, a "force"
 * area with a text label and a close icon. Each control keeps a pressed flag that starts an "on"
 * animation on press and an "off" animation on release or when the finger leaves it. A release
 * inside a pressed control posts a delayed call to the requirement listener's shouldViewClosed,
 * and the listener is then cleared so a second release cannot close again. The force control also
 * calls saveOffAutoParams with the banner's webview_type and pid before closing. Once the force
 * button has been measured, the label text is sized from its height.
 */
package com.daldavel.module.mercury;

import android.app.Activity;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.galvivo.v1.base.Resource;

import org.json.JSONObject;

public class MercuryViewBanner extends MercuryView {

    /**
     * Holds the JSON given at construction; onCreateView replaces it only when handed a non-null
     * argument.
     */
    private JSONObject bannerJsonData = null;
    private AppCompatImageView forceBtn;
    private AppCompatImageView closeBtn;
    private TextView forceTextView;

    /**
     * True while the force control shows its pressed state, so repeated DOWN or MOVE events inside
     * it do not restart the on animation; isOnClose does the same for the close icon.
     */
    private boolean isOnForce = false;
    private boolean isOnClose = false;

    public MercuryViewBanner(final Mercury mercury, final Activity activity, final String webUrl, final MercuryViewRequirementListener requirementListener) {
        super(mercury, activity, webUrl, requirementListener);
    }

    public MercuryViewBanner(final Mercury mercury, final Activity activity, final JSONObject json, final String webUrl, final MercuryViewRequirementListener requirementListener) {
        super(mercury, activity, json, webUrl, requirementListener);
    }

    /**
     * The order matters: inflation must come first so every findViewById below finds its child,
     * and drawOutline must run before setAutoTextSize because the pre-draw listener reads forceBtn
     * and forceTextView, which drawOutline assigns.
     */
    @Override
    protected void onCreateView(String webUrl, final JSONObject bannerJsonData) {
		if(Build.VERSION.SDK_INT >= 24){
			isMultiWindow_beforeShow = mActivity.isInMultiWindowMode();
		}

        // Passing this as the root attaches the inflated children to this view and returns it,
        // which is why the cast to MercuryView holds.
        mRoot = (MercuryView) inflate(mContext, mContext.getResources().getIdentifier("promotion_view_banner", "layout", mContext.getPackageName()), this);

        if (bannerJsonData != null) {
            this.bannerJsonData = bannerJsonData;
        }

        logger.d("onCreateView bannerJsonData : " + this.bannerJsonData.toString());

        showWebView(MercuryView.FillType.BANNER, webUrl, this.bannerJsonData.toString());

        drawOutline(this.bannerJsonData);

        setAutoTextSize();
    }

    /**
     * The incoming webView argument is ignored; the returned instance is the one declared in the
     * inflated banner layout.
     */
    @Override
    protected WebView onCreateWebView(WebView webView) {
        webView = (WebView)findViewById(mContext.getResources().getIdentifier("promotion_view_custom_webview", "id", mContext.getPackageName()));
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // Swallow move events so the banner content cannot be scrolled
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getAction is compared without masking, so a second finger's pointer-down or
                // pointer-up events fall to the default branch and are passed on unconsumed.
                switch(event.getAction()){
                    case MotionEvent.ACTION_MOVE :
                        return true;

                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP :
                    default :
                        return false;
                }
            }
        });

        // The spinner comes from the same layout, so this must run after onCreateView has inflated
        // it.
        promotion_view_spinner = (ProgressBar)findViewById(mContext.getResources().getIdentifier("promotion_view_spinner", "id", mContext.getPackageName()));

        return webView;
    }

    /**
     * Registers a one-shot pre-draw listener. While forceBtn still measures 0 it returns true,
     * letting the frame draw and keeping the listener for the next one. After that it removes
     * itself, sets the text size, and returns false, which cancels that draw pass so the next
     * frame uses the new size. Example: a 100 px button on a phone (mul 0.46) with scaledDensity
     * 2.0 gives 100 * 0.46 / 2.0 = 23, and setTextSize reads 23 as sp, so the text is 46 px high.
     */
    private void setAutoTextSize() {
        if (getViewTreeObserver().isAlive()) {
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
            {
                @Override
                public boolean onPreDraw()
                {
                    if (forceBtn.getMeasuredHeight() == 0) {
                        return true;
                    }

                    if (getViewTreeObserver().isAlive()) {
                        getViewTreeObserver().removeOnPreDrawListener(this);
                    }

                    float mul;
                    // Reads the tablet flag from a bool resource by name; tablets scale by 0.45
                    // and other devices by 0.46.
                    int id = mContext.getResources().getIdentifier("com_galvivo_sdk_is_tablet", "bool", mContext.getPackageName());
                    boolean isTablet = getResources().getBoolean(id);
                    if (isTablet) {
                        mul = 0.45f;
                    } else {
                        mul = 0.46f;
                    }

                    float force = forceBtn.getMeasuredHeight() * mul / getResources().getDisplayMetrics().scaledDensity;
                    forceTextView.setTextSize(force);

                    return false;
                }
            });
        }
    }

    /**
     * Looks up the force layout, button and label, and sets the label from MercuryData entry 0.
     * Touches are handled on the whole force layout, so its bounds, not the icon's, decide what
     * counts as inside.
     */
    private void drawOutline(final JSONObject webviewJson) {
        ConstraintLayout forceLayout = (ConstraintLayout) findViewById(Resource.getViewId(mContext, "promotion_view_banner_force_layout"));
        forceBtn = (AppCompatImageView) findViewById(Resource.getViewId(mContext, "promotion_view_banner_force_btn"));
        forceTextView = (TextView) findViewById(Resource.getViewId(mContext, "promotion_view_banner_force_textview"));

        if (forceTextView != null) {
            forceTextView.setText(MercuryData.getDialogBorderText(0));
        }

        // Returning true for DOWN, MOVE and UP claims the gesture, so later events of the same
        // touch keep arriving here. Any other action returns false without changing isOnForce.
        forceLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN :
                        if (!isOnForce) {
                            isOnForce = true;
                            startForceOnAnimation();
                        }
                        break;
                    case MotionEvent.ACTION_UP :
                        if (isOnForce) {
                            isOnForce = false;
                            startForceOffAnimation();

                            if (isViewInside(v, event)) {
                                    // The close request runs 300 ms later on this view's handler,
                                    // so the off animation started just above is already running
                                    // when it fires.
                                    postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                MercuryView.logger.d("touched saveOffAutoParam fullbanner");
                                                // pid is read as an int and passed as its decimal
                                                // string, e.g. 42 becomes "42". A missing key or
                                                // wrong type throws, is printed, and the close below
                                                // still runs.
                                                mMercury.saveOffAutoParams(webviewJson.getString("webview_type"), Integer.toString(webviewJson.getInt("pid")));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            // Clearing the listener after the first call means a
                                            // close request already posted by the other control
                                            // finds null and does nothing.
                                            if (mRequirementListener != null) {
                                                mRequirementListener.shouldViewClosed(mRoot);
                                                mRequirementListener = null;
                                            }
                                        }
                                    }, 300);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE :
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
                        return false;
                }

                return true;
            }
        });

        closeBtn = (AppCompatImageView) findViewById(Resource.getViewId(mContext, "promotion_view_banner_close_btn"));
        // Same press, move and release logic as the force control, but it only animates the icon
        // and requests closing, with no parameters saved.
        closeBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN :
                        if (!isOnClose) {
                            isOnClose = true;
                            startCloseOnAnimation();
                        }
                        break;
                    case MotionEvent.ACTION_UP :
                        if (isOnClose) {
                            isOnClose = false;
                            startCloseOffAnimation();

                            if (isViewInside(v, event)) {
                                    postDelayed(new Runnable() {
                                        @Override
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
                    case MotionEvent.ACTION_MOVE :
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
     * Event coordinates are relative to the view, so a point is inside when 0 ≤ x ≤ measured width
     * and 0 ≤ y ≤ measured height, edges included. For a 200 px wide view, x = 200 is inside and x
     * = 200.5 is not.
     */
    private boolean isViewInside(final View view, final MotionEvent event) {
        if (event.getX() < 0 || event.getY() < 0) {
            return false;
        }
        if (event.getX() > view.getMeasuredWidth() || event.getY() > view.getMeasuredHeight()) {
            return false;
        }

        return true;
    }

    /**
     * Each call creates a fresh animated drawable by resource name and starts it. If create
     * returns null the current icon stays, but the label colour still changes.
     */
    private void startForceOnAnimation() {
        int id = Resource.getDrawableId(mContext, "promotion_banner_force_from_off_to_on");
        AnimatedVectorDrawableCompat avdc = AnimatedVectorDrawableCompat.create(mContext, id);
        if (avdc != null) {
            forceBtn.setImageDrawable(avdc);
            avdc.start();
        }

        forceTextView.setTextColor(Resource.getColor(mContext, "com_galvivo_sdk_promotion_banner_force_text_on_color"));
    }

    private void startForceOffAnimation() {
        int id = Resource.getDrawableId(mContext, "promotion_banner_force_from_on_to_off");
        AnimatedVectorDrawableCompat avdc = AnimatedVectorDrawableCompat.create(mContext,id);
        if (avdc != null) {
            forceBtn.setImageDrawable(avdc);
            avdc.start();
        }

        forceTextView.setTextColor(Resource.getColor(mContext, "com_galvivo_sdk_promotion_banner_force_text_off_color"));
    }

    /**
     * The close animations swap only the icon; unlike the force pair, there is no label colour to
     * change.
     */
    private void startCloseOnAnimation() {
        int id = Resource.getDrawableId(mContext, "promotion_banner_close_from_down_to_up");
        AnimatedVectorDrawableCompat avdc = AnimatedVectorDrawableCompat.create(mContext, id);
        if (avdc != null) {
            closeBtn.setImageDrawable(avdc);
            avdc.start();
        }
    }

    private void startCloseOffAnimation() {
        int id = Resource.getDrawableId(mContext, "promotion_banner_close_from_up_to_down");
        AnimatedVectorDrawableCompat avdc = AnimatedVectorDrawableCompat.create(mContext, id);
        if (avdc != null) {
            closeBtn.setImageDrawable(avdc);
            avdc.start();
        }
    }
}
