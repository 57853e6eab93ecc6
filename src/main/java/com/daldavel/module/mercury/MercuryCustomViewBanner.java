package com.daldavel.module.mercury;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.graphics.ColorUtils;

import org.json.JSONObject;

public class MercuryCustomViewBanner extends MercuryView {

  /**
   * Assigned in onCreateWebView; every navigation click handler and the history check act on it.
   */
  private WebView customviewWebview;
  /**
   * Only assigned from a non-null onCreateView argument, and onCreateView then calls toString on
   * it, so that argument must be non-null on the first call.
   */
  private JSONObject customviewJson;

  ImageView btnPrev;
  ImageView btnNext;
  ImageView btnRefresh;
  ImageView btnClose;

  /**
   * Both constructors only forward to MercuryView; this one passes no custom view JSON.
   */
  public MercuryCustomViewBanner(Mercury _mercury, Activity _activity, String _screenCode,
                                 MercuryViewRequirementListener _requirementListener) {
    super(_mercury, _activity, _screenCode, _requirementListener);
  }

  public MercuryCustomViewBanner(Mercury _mercury,
                                 Activity _activity,
                                 JSONObject _customviewJson,
                                 String _screenCode,
                                 MercuryViewRequirementListener _requirementListener) {
    super(_mercury, _activity, _customviewJson, _screenCode, _requirementListener);
  }

  @Override
  protected void onCreateView(String _url, JSONObject _customviewJson) {
    // Layout and view ids are looked up by name in the host app's package at run time. Renaming a
    // resource breaks the lookup without a compile error, because getIdentifier then returns 0.
    mRoot = (MercuryView) inflate(mContext, mContext.getResources().getIdentifier("promotion_customview_v2_banner", "layout", mContext.getPackageName()), this);
    if (_customviewJson != null) {
      customviewJson = _customviewJson;
    }

    // showWebView runs before initButtons, and the handlers installed there read customviewWebview
    // and appearance only when they fire.
    showWebView(MercuryView.FillType.FULLSCREEN, _url, customviewJson.toString());
    initButtons(mRequirementListener);
  }

  @Override
  protected WebView onCreateWebView(WebView webview) {
    // The passed-in webview is ignored and the WebView declared in the layout is returned; the
    // inherited spinner and loading bar fields are filled from the same layout.
    customviewWebview = (WebView) findViewById(mContext.getResources().getIdentifier("promotion_customview_v2_webview", "id", mContext.getPackageName()));
    promotion_view_spinner = (ProgressBar) findViewById(mContext.getResources().getIdentifier("promotion_view_spinner", "id", mContext.getPackageName()));
    promotion_customview_loading_progress = (ProgressBar) findViewById(mContext.getResources().getIdentifier("promotion_customview_v2_loadingbar", "id", mContext.getPackageName()));

    return customviewWebview;
  }

  private void initButtons(final MercuryViewRequirementListener _requirementListener) {
    LinearLayout layoutNavBar = (LinearLayout) findViewById(mContext.getResources().getIdentifier("promotion_customview_v2_bottom", "id", mContext.getPackageName()));
    LinearLayout layoutNavBarBackground = (LinearLayout) findViewById(mContext.getResources().getIdentifier("promotion_customview_v2_bg", "id", mContext.getPackageName()));
    btnPrev = (ImageView) findViewById(mContext.getResources().getIdentifier("promotion_customview_v2_btn_prev", "id", mContext.getPackageName()));
    btnNext = (ImageView) findViewById(mContext.getResources().getIdentifier("promotion_customview_v2_btn_next", "id", mContext.getPackageName()));
    btnRefresh = (ImageView) findViewById(mContext.getResources().getIdentifier("promotion_customview_v2_btn_refresh", "id", mContext.getPackageName()));
    btnClose = (ImageView) findViewById(mContext.getResources().getIdentifier("promotion_customview_v2_btn_close", "id", mContext.getPackageName()));

    // A missing "appearance" key makes getJSONObject throw, and the catch only prints the error.
    // appearance then keeps its earlier value, which the lines below dereference.
    try {
      appearance = new MercuryConfiguration.ViewAppearance(customviewJson.getJSONObject("appearance"));
    }catch(Exception e) {e.printStackTrace();}

    // Colours are applied only when the appearance has a non-empty type; otherwise the layout's
    // own colours stay. The touch and history handlers below still tint with
    // appearance.frame_color either way.
    if(customviewJson != null && !TextUtils.isEmpty(appearance.type)) {
        // The background is cast to GradientDrawable, and getCurrent picks the active drawable
        // when the background is a state list; only its fill colour changes. A malformed colour
        // string makes Color.parseColor throw IllegalArgumentException.
        GradientDrawable shape = (GradientDrawable) layoutNavBarBackground.getBackground().getCurrent();
        shape.setColor(Color.parseColor(appearance.frame_color));
        layoutNavBar.setBackgroundColor(Color.parseColor(appearance.navbar_color));
        btnPrev.setColorFilter(Color.parseColor(appearance.frame_color));
        btnNext.setColorFilter(Color.parseColor(appearance.frame_color));
        btnRefresh.setColorFilter(Color.parseColor(appearance.frame_color));
        btnClose.setColorFilter(Color.parseColor(appearance.frame_color));
    }

    // ImageView keeps its colour filter across setImageResource, so these icons take the tint set
    // above.
    btnPrev.setImageResource(mContext.getResources().getIdentifier("promotion_customview_btn_prev_vector", "drawable", mContext.getPackageName()));
    btnNext.setImageResource(mContext.getResources().getIdentifier("promotion_customview_btn_next_vector", "drawable", mContext.getPackageName()));
    btnRefresh.setImageResource(mContext.getResources().getIdentifier("promotion_customview_btn_refresh_vector", "drawable", mContext.getPackageName()));
    btnClose.setImageResource(mContext.getResources().getIdentifier("promotion_customview_btn_close_vector", "drawable", mContext.getPackageName()));

    btnPrev.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // goBackOrForward takes a relative step count, so the index from getBackUrlIndex moves
        // that many entries; 0 means there is nowhere to go and the click does nothing.
        if (getBackUrlIndex() != 0) {
          customviewWebview.goBackOrForward(getBackUrlIndex());
        }
      }
    });

    btnNext.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (getForwardUrlIndex() != 0) {
          customviewWebview.goBackOrForward(getForwardUrlIndex());
        }
      }
    });

    btnRefresh.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        customviewWebview.reload();
      }
    });

    btnClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Dropping the history listener first stops button updates for a view that is being
        // closed; the close request then goes to the listener passed in from onCreateView.
        if(mWebviewHistoryListener != null){
            mWebviewHistoryListener = null;
        }
        _requirementListener.shouldViewClosed(mRoot);
      }
    });

    // The pressed tint is half frame colour and half translucent black. With frame_color "#ff9030"
    // (ARGB 255, 255, 144, 48) and this colour (117, 0, 0, 0), blendARGB at 0.5 gives (186, 127,
    // 72, 24).
    int CLICK_DIM_COLOR = Color.argb(117, 0, 0, 0);
    // One listener instance serves all four buttons. rect is reset on every ACTION_DOWN, and
    // mixedColor is fixed from frame_color when the listener is built.
    View.OnTouchListener ontouch = new View.OnTouchListener() {
      private Rect rect;
      int mixedColor = ColorUtils.blendARGB(Color.parseColor(appearance.frame_color), CLICK_DIM_COLOR, 0.5f);

      @Override
      public boolean onTouch(View v, MotionEvent arg1) {

        ImageView btn = (ImageView)v;

        switch(arg1.getAction()) {

          case MotionEvent.ACTION_DOWN:
            // rect holds the button's bounds in its parent's coordinates. ACTION_MOVE shifts the
            // touch point by left and top into the same space, so dragging off the button restores
            // the normal tint and dragging back dims it again.
            rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            btn.setColorFilter(mixedColor);
          break;
          case MotionEvent.ACTION_UP:
            btn.setColorFilter(Color.parseColor(appearance.frame_color));
          break;
            case MotionEvent.ACTION_MOVE:

                // Relies on ACTION_DOWN having set rect earlier in the same gesture.
                if(!rect.contains(v.getLeft() + (int)arg1.getX(), v.getTop() + (int)arg1.getY())) {
                    btn.setColorFilter(Color.parseColor(appearance.frame_color));
                } else {
                    btn.setColorFilter(mixedColor);
                }

                break;

        }
        // Returning false lets the view's own touch handling run, so the click listeners above
        // still fire.
        return false;
      }
    };

    btnPrev.setOnTouchListener(ontouch);
    btnNext.setOnTouchListener(ontouch);
    btnRefresh.setOnTouchListener(ontouch);
    btnClose.setOnTouchListener(ontouch);

    // Each call reads a copy of the WebView's history and sets the enabled state and tint of prev,
    // next and refresh; close is never changed here.
    mWebviewHistoryListener = new MercuryWebviewHistoryListener(){

      @Override
      public void checkHistoryAndUpdateButtons() {
        WebView webview = customviewWebview;
        WebBackForwardList webbackforward = webview.copyBackForwardList();

        // With no history yet, nothing can be navigated, but the page can still be reloaded.
        if (webbackforward == null || webbackforward.getSize() == 0) {
          updateButtons(btnPrev, false);
          updateButtons(btnNext, false);
          updateButtons(btnRefresh, true);
        } else {
          WebHistoryItem webhistory = webbackforward.getItemAtIndex(webbackforward.getCurrentIndex());

          boolean shouldClose = false;
          // When the current entry's URL contains "hive_error_embed.html", prev, next and refresh
          // are all disabled.
          if (webhistory != null && webhistory.getUrl().contains("hive_error_embed.html"))
            shouldClose = true;

          if (shouldClose) {
            updateButtons(btnPrev, false);
            updateButtons(btnNext, false);
            updateButtons(btnRefresh, false);
          } else {
            // Otherwise prev and next follow whether getBackUrlIndex and getForwardUrlIndex are
            // nonzero, the same test their click handlers use.
            if (getBackUrlIndex() == 0) {
              updateButtons(btnPrev, false);
            } else {
              updateButtons(btnPrev, true);
            }

            if (getForwardUrlIndex() == 0) {
              updateButtons(btnNext, false);
            } else {
              updateButtons(btnNext, true);
            }

            updateButtons(btnRefresh, true);
          }
        }
      }
    };
  }

  /**
   * Needs appearance to be set, since both tints are parsed from its colour strings on every call.
   */
  private void updateButtons(ImageView btn, boolean status){
    btn.setEnabled(status);

    if (status)
      btn.setColorFilter(Color.parseColor(appearance.frame_color));
    else
      btn.setColorFilter(Color.parseColor(appearance.navbar_button_inactive_color));
  }

}
