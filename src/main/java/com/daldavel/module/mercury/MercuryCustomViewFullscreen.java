/*
 * A MercuryView that shows a web page in a full-screen layout, with previous, next, refresh and
 * close buttons on a bottom bar. onCreateView inflates the layout, keeps the custom view JSON,
 * passes the URL and JSON to showWebView and then calls initButtons. onCreateWebView supplies the
 * layout's WebView and progress bars. initButtons colours the bar and buttons from the JSON's
 * appearance, wires click and touch handlers, and installs a history listener that enables and
 * tints the buttons from the WebView's back-forward list through updateButtons.
 */
package com.daldavel.module.mercury;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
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

public class MercuryCustomViewFullscreen extends MercuryView {

  /**
   * Set by onCreateWebView; the prev, next and refresh handlers and the history check all act on
   * this WebView.
   */
  private WebView customviewWebview;
  /**
   * Only assigned when onCreateView receives non-null JSON, and it is dereferenced right after, so
   * that argument must be non-null on the first call.
   */
  private JSONObject customviewJson;

  ImageView btnPrev;
  ImageView btnNext;
  ImageView btnRefresh;
  ImageView btnClose;

  /**
   * Both constructors just forward to MercuryView; this one carries no custom view JSON.
   */
  public MercuryCustomViewFullscreen(Mercury _mercury, Activity _activity, String _screenCode,
                                 MercuryViewRequirementListener _requirementListener) {
    super(_mercury, _activity, _screenCode, _requirementListener);
  }

  public MercuryCustomViewFullscreen(Mercury _mercury,
                                 Activity _activity,
                                 JSONObject _customviewJson,
                                 String _screenCode,
                                 MercuryViewRequirementListener _requirementListener) {
    super(_mercury, _activity, _customviewJson, _screenCode, _requirementListener);
  }

  @Override
  protected void onCreateView(String _url, JSONObject _customviewJson) {
    // The layout name is resolved in the host app's package at run time, so a missing resource
    // surfaces only when the view is created.
    mRoot = (MercuryView) inflate(mContext, mContext.getResources().getIdentifier("promotion_customview_v2_full", "layout", mContext.getPackageName()), this);
    if (_customviewJson != null) {
      customviewJson = _customviewJson;
    }

    // showWebView comes before initButtons; the handlers installed there only touch
    // customviewWebview and appearance when an event arrives.
    showWebView(MercuryView.FillType.FULLSCREEN, _url, customviewJson.toString());
    initButtons(mRequirementListener);
  }

  @Override
  protected WebView onCreateWebView(WebView webview) {
    // The webview argument is not used; the layout's WebView is returned, and the inherited
    // progress bar fields are filled from the same layout.
    customviewWebview = (WebView) findViewById(mContext.getResources().getIdentifier("promotion_customview_v2_webview", "id", mContext.getPackageName()));
    promotion_view_spinner = (ProgressBar) findViewById(mContext.getResources().getIdentifier("promotion_view_spinner", "id", mContext.getPackageName()));
    promotion_customview_loading_progress = (ProgressBar) findViewById(mContext.getResources().getIdentifier("promotion_customview_v2_loadingbar", "id", mContext.getPackageName()));

    return customviewWebview;
  }

  private void initButtons(final MercuryViewRequirementListener _requirementListener) {
    // This layout has no background frame to tint, so only the bottom bar and the four buttons are
    // looked up.
    LinearLayout layoutNavBar = (LinearLayout) findViewById(mContext.getResources().getIdentifier("promotion_customview_v2_bottom", "id", mContext.getPackageName()));
    btnPrev = (ImageView) findViewById(mContext.getResources().getIdentifier("promotion_customview_v2_btn_prev", "id", mContext.getPackageName()));
    btnNext = (ImageView) findViewById(mContext.getResources().getIdentifier("promotion_customview_v2_btn_next", "id", mContext.getPackageName()));
    btnRefresh = (ImageView) findViewById(mContext.getResources().getIdentifier("promotion_customview_v2_btn_refresh", "id", mContext.getPackageName()));
    btnClose = (ImageView) findViewById(mContext.getResources().getIdentifier("promotion_customview_v2_btn_close", "id", mContext.getPackageName()));

    try {
      // If "appearance" is missing, the thrown exception is only printed and appearance keeps its
      // earlier value, which the following lines read.
      appearance = new MercuryConfiguration.ViewAppearance(customviewJson.getJSONObject("appearance"));
    }catch(Exception e) {e.printStackTrace();}

    // Only an appearance with a non-empty type recolours the bar and buttons; the handlers below
    // tint with appearance.frame_color regardless.
    if(customviewJson != null && !TextUtils.isEmpty(appearance.type)) {
        layoutNavBar.setBackgroundColor(Color.parseColor(appearance.navbar_color));
        btnPrev.setColorFilter(Color.parseColor(appearance.frame_color));
        btnNext.setColorFilter(Color.parseColor(appearance.frame_color));
        btnRefresh.setColorFilter(Color.parseColor(appearance.frame_color));
        btnClose.setColorFilter(Color.parseColor(appearance.frame_color));
    }

    // ImageView retains its colour filter when its drawable is replaced, so the new icons keep the
    // tint set above.
    btnPrev.setImageResource(mContext.getResources().getIdentifier("promotion_customview_btn_prev_vector", "drawable", mContext.getPackageName()));
    btnNext.setImageResource(mContext.getResources().getIdentifier("promotion_customview_btn_next_vector", "drawable", mContext.getPackageName()));
    btnRefresh.setImageResource(mContext.getResources().getIdentifier("promotion_customview_btn_refresh_vector", "drawable", mContext.getPackageName()));
    btnClose.setImageResource(mContext.getResources().getIdentifier("promotion_customview_btn_close_vector", "drawable", mContext.getPackageName()));

    btnPrev.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // getBackUrlIndex is passed to goBackOrForward as a relative step count; 0 means there is
        // no earlier entry and nothing happens.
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
        // Clearing the history listener before closing stops further button updates for this view,
        // then the close request goes to the listener given by onCreateView.
        if(mWebviewHistoryListener != null){
            mWebviewHistoryListener = null;
        }
        _requirementListener.shouldViewClosed(mRoot);
      }
    });

      // Translucent black (alpha 117) blended half and half with frame_color gives the pressed
      // tint; the default "#ff9030" becomes ARGB (186, 127, 72, 24).
      int CLICK_DIM_COLOR = Color.argb(117, 0, 0, 0);
      // Shared by all four buttons: rect is rebuilt on each ACTION_DOWN, and mixedColor is
      // computed once when the listener is created.
      View.OnTouchListener ontouch = new View.OnTouchListener() {
          private Rect rect;
          int mixedColor = ColorUtils.blendARGB(Color.parseColor(appearance.frame_color), CLICK_DIM_COLOR, 0.5f);

          @Override
          public boolean onTouch(View v, MotionEvent arg1) {

              ImageView btn = (ImageView)v;

              switch(arg1.getAction()) {

                  case MotionEvent.ACTION_DOWN:
                      // rect holds the button's bounds in the parent's coordinates, the same space
                      // as left + x and top + y in ACTION_MOVE, so sliding off the button restores
                      // the normal tint.
                      rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                      btn.setColorFilter(mixedColor);
                      break;
                  case MotionEvent.ACTION_UP:
                      btn.setColorFilter(Color.parseColor(appearance.frame_color));
                      break;
                  case MotionEvent.ACTION_MOVE:

                      // Needs ACTION_DOWN to have set rect earlier in the same gesture.
                      if(!rect.contains(v.getLeft() + (int)arg1.getX(), v.getTop() + (int)arg1.getY())) {
                          btn.setColorFilter(Color.parseColor(appearance.frame_color));
                      } else {
                          btn.setColorFilter(mixedColor);
                      }

                      break;

              }
              // Returning false leaves the event to the view's own handling, so the click
              // listeners still run.
              return false;
          }
      };

    btnPrev.setOnTouchListener(ontouch);
    btnNext.setOnTouchListener(ontouch);
    btnRefresh.setOnTouchListener(ontouch);
    btnClose.setOnTouchListener(ontouch);

    // Each call reads a copy of the WebView history and updates prev, next and refresh; the close
    // button is left untouched.
    mWebviewHistoryListener = new MercuryWebviewHistoryListener(){

      @Override
      public void checkHistoryAndUpdateButtons() {
        WebView webview = customviewWebview;
        WebBackForwardList webbackforward = webview.copyBackForwardList();

        // With an empty history only refresh stays enabled.
        if (webbackforward == null || webbackforward.getSize() == 0) {
          updateButtons(btnPrev, false);
          updateButtons(btnNext, false);
          updateButtons(btnRefresh, true);
        } else {
          WebHistoryItem webhistory = webbackforward.getItemAtIndex(webbackforward.getCurrentIndex());

          boolean shouldClose = false;
          // A current entry whose URL contains "hive_error_embed.html" disables prev, next and
          // refresh together.
          if (webhistory != null && webhistory.getUrl().contains("hive_error_embed.html"))
            shouldClose = true;

          if (shouldClose) {
            updateButtons(btnPrev, false);
            updateButtons(btnNext, false);
            updateButtons(btnRefresh, false);
          } else {
            // Otherwise prev and next are enabled exactly when their index is nonzero, matching
            // the checks in their click handlers.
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
     * Enabled buttons use frame_color, as in the banner's version; disabled
     * buttons use the inactive colour.
     */
    private void updateButtons(ImageView btn, boolean status){
        // Disabling also blocks clicks, and both colour strings are parsed on every call, so
        // appearance must be set first.
        btn.setEnabled(status);

        if (status)
            btn.setColorFilter(Color.parseColor(appearance.frame_color));
        else
            btn.setColorFilter(Color.parseColor(appearance.navbar_button_inactive_color));
    }
}
