/*
 * Builds the full-screen promotion view. It inflates a layout by resource name, passes the request
 * JSON to the inherited web view loader as a string (or null), applies the inherited
 * display-cutout handling, and installs a close button. A click on that button asks the
 * requirement listener to close the view, and the button is dimmed while a finger stays on it.
 * After a configuration change in multi-window mode, the cutout handling is applied again.
 */
package com.daldavel.module.mercury;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;

import org.json.JSONObject;

public class MercuryViewFullscreen extends MercuryView {
    public MercuryViewFullscreen(final Mercury mercury, final Activity activity, final String webUrl, final MercuryViewRequirementListener requirementListener) {
        super(mercury, activity, webUrl, requirementListener);
    }

    public MercuryViewFullscreen(final Mercury mercury, final Activity activity, final JSONObject json, final String webUrl, final MercuryViewRequirementListener requirementListener) {
        super(mercury, activity, json, webUrl, requirementListener);
    }

    /**
     * A null requestJson gives a null post parameter and a null webview type. A JSON without a
     * string-readable webview_type throws inside the try, and the close button is then drawn with
     * null.
     */
    @Override
    protected void onCreateView(String webUrl, final JSONObject requestJson) {
        mRoot = (MercuryView) inflate(mContext, mContext.getResources().getIdentifier("promotion_view_full", "layout", mContext.getPackageName()), this);

        String postParam = null;
        if (requestJson != null) {
            postParam = requestJson.toString();
        }

        logger.d("MercuryViewFullscreen, onCreateView url : " + webUrl);
        logger.d("MercuryViewFullscreen, onCreateView requestJson : " + postParam);

        showWebView(MercuryView.FillType.FULLSCREEN, webUrl, postParam);
        setDisplayCutout();

        try {
            if (requestJson != null) {
                drawCloseButton(requestJson.getString("webview_type"), mRequirementListener);
            } else {
                drawCloseButton(null, mRequirementListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
            drawCloseButton(null, mRequirementListener);
        }
    }

    /**
     * On API 21 and later the loading bar's progress is tinted opaque blue on an opaque light-grey
     * track. Only on API 21 and 22 is it stretched four times vertically.
     */
    @Override
    protected WebView onCreateWebView(WebView webView) {
        webView = (WebView)findViewById(mContext.getResources().getIdentifier("promotion_view_full_webview", "id", mContext.getPackageName()));
        promotion_view_spinner = (ProgressBar)findViewById(mContext.getResources().getIdentifier("promotion_view_spinner", "id", mContext.getPackageName()));
        promotion_view_full_loadingbar = (ProgressBar)findViewById(mContext.getResources().getIdentifier("promotion_view_full_loadingbar", "id", mContext.getPackageName()));
        if (promotion_view_full_loadingbar != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                promotion_view_full_loadingbar.setProgressTintList(ColorStateList.valueOf(0xFF0085DF));
                promotion_view_full_loadingbar.setProgressBackgroundTintList(ColorStateList.valueOf(0xFFDCDCDC));
            }
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
                promotion_view_full_loadingbar.setScaleY(4);
            }
        }
        return webView;
    }
    /**
     * Padding is given in dp and converted with density; at density 3.0 the top becomes 9 px and
     * the right 6 px. Any exception during setup is printed, and the handlers after the failing
     * step are never installed.
     */
    private void drawCloseButton(final String webviewType, MercuryViewRequirementListener listener) {
        AppCompatImageView closeButton = (AppCompatImageView)findViewById(mContext.getResources().getIdentifier("iv_promotion_view_full_close_button", "id", mContext.getPackageName()));
        try {
            Bitmap closeButtonBitmap = BitmapFactory.decodeResource(mContext.getResources(), mContext.getResources().getIdentifier("hive_promotion_btn_native_x", "drawable", mContext.getPackageName()));
            int width = closeButtonBitmap.getWidth();
            int height = closeButtonBitmap.getHeight();

            float density = mContext.getResources().getDisplayMetrics().density;

            closeButton.setPadding(0, (int) (3 * density), (int) (2 * density), 0);

            closeButton.setImageBitmap(closeButtonBitmap);
            // The click handler uses the listener passed in at setup time, not the value of
            // mRequirementListener at click time.
            final MercuryViewRequirementListener handler = listener;
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logger.d("Mercury", "MercuryViewFullscreen drawCloseButton");
                    handler.shouldViewClosed(mRoot);
                }
            });

            // Opaque black at alpha 0x75, about 46%, laid over the icon as a colour filter while
            // pressed.
            int CLICK_DIM_COLOR = Color.argb(0x75, 0, 0, 0);
            // Always returns false, so the view's own touch handling still runs and the click
            // listener above still fires. On DOWN it records the button's bounds in parent
            // coordinates. MOVE adds left and top to the view-local event point and dims only
            // while that point stays within those bounds.
            closeButton.setOnTouchListener(new OnTouchListener() {
                private Rect rect;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ImageView view = (ImageView) v;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                            view.setColorFilter(CLICK_DIM_COLOR);
                            break;
                        case MotionEvent.ACTION_UP:
                            view.setColorFilter(0);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (!rect.contains(v.getLeft() + (int) event.getX(),
                                    v.getTop() + (int) event.getY())) {
                                view.setColorFilter(0);
                            } else {
                                view.setColorFilter(CLICK_DIM_COLOR);
                            }
                            break;
                    }
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only on API 24 and later, and only when the activity is in multi-window mode, is the cutout
     * handling applied again after the inherited handling.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (Build.VERSION.SDK_INT >= 24) {
            if (mActivity != null && mActivity.isInMultiWindowMode()) {
                setDisplayCutout();
            }
        }
    }
}
