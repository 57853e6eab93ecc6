/*
 * Builds a dimmed popup that the back key cannot close, from one of two server data objects, and
 * runs the action tied to each tapped button. A popup whose remaining_time is zero or more gets a
 * countdown; one with a negative remaining_time gets none. Each constructor records the display
 * size and calls createUI, which first sets scale through setLayoutScale and then gathers numbers,
 * texts, pixel text sizes and resource names into string-keyed maps. From those maps it inflates a
 * layout chosen by device size and orientation, and adds one to three buttons. TimerRunnable
 * reposts itself on a Handler once a second against a fixed elapsed-realtime deadline, and button
 * touches go to popupButtonEvent, which opens a URL or settings screen, reports a close, or
 * dismisses the dialog and finishes the activity.
 */
package com.daldavel.module.activeuser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldavel.module.activeuser.ActiveUser.NoticeShowPopupCBWithData;
import com.daldavel.module.activeuser.ActiveUser.POPUP_STATE;
import com.daldavel.module.activeuser.ActiveUserNetwork.ReceivedConfigurationData;
import com.daldavel.module.activeuser.ActiveUserNetwork.ReceivedGetNoticeData;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.util.HashMap;

/**
 * Each instance keeps its own countdown state in remain_second, dialogCloseTime, handler and
 * runnable, while _activity and context are static and shared by every instance.
 */
public class ActiveUserUpdateDialog extends Dialog {
    /**
     * log
     */
    private static Logger logger = LoggerGroup.createLogger("ActiveUser");

    /**
     * owner activity
     */
    private static Activity _activity = null;

    /**
     * @property context
     * @brief context
     */
    private static Context context = null;

    /**
     * @var OnFinishListener
     * @brief Listener to close this dialog
     */
    private OnFinishListener mlistener = null;

    /**
     * @var float
     * @brief ratio of scale (default 1:1)
     */
    private float scale = 1;

    /**
     * device resolution width
     */
    public int deviceWidth = 0;

    /**
     * device resolution height
     */
    public int deviceHeight = 0;

    /**
     * Design widths and heights in pixels; setLayoutScale picks one of these widths as the divisor
     * that turns the usable screen span into scale.
     */
    public static final int originUpdateDlgWidthForTablet = 716;
    public static final int originUpdateDlgHeightForTablet = 476;

    /**
     * The maintenance width is the same 716 as the update width, so on tablets the dialog type
     * does not change the scale.
     */
    public static final int originMaintenanceDlgWidthForTablet = 716;
    public static final int originMaintenanceDlgHeightForTablet = 596;

    /**
     * @var int originUpdateDlgWidthForPhone
     */
    public static int originUpdateDlgWidthForPhone = 560;

    /**
     * @var int originUpdateDlgHeightForPhone
     */
    public static int originUpdateDlgHeightForPhone = 370;

    /**
     * Phone widths are 560 for both dialog types, the same total as the 186 + 188 + 186 button
     * weights createUI uses for three buttons.
     */
    public static int originMaintenanceDlgWidthForPhone = 560;
    public static int originMaintenanceDlgHeightForPhone = 480;

    /**
     * @var float marginRatioWidthPortrait
     * @brief marginRatioWidthPortrait
     */
    private float marginRatioWidthPortrait = 0.078125f;
    private float marginRatioWidthLandscape = 0.21875f;

    /**
     * In portrait a tablet keeps 1 - 2 × 0.265625 = 0.46875 of the screen span for the dialog,
     * against 1 - 2 × 0.078125 = 0.84375 on a phone.
     */
    private float marginRatioWidthPortrait_Tablet = 0.265625f;
    private float marginRatioWidthLandscape_Tablet = 0.32421875f;

    /**
     * @var int remain_second
     * @brief a time to count down
     */
    private int remain_second = 0;

    /**
     * @var long dialogCloseTime
     * @brief time to maintenance dialogclose
     */
    private long dialogCloseTime = 0;

    /**
     * @name DialogBox Constructor
     */
    public ActiveUserUpdateDialog(Activity activity, ReceivedConfigurationData _receivedConfigurationData, NoticeShowPopupCBWithData _noticeShowPopupCBWithData) {
        super(activity);
        _activity = activity;
        /**
         * @brief Get Device and set layout position
         */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With cancelable off, neither the back key nor a touch outside closes the dialog, so only
        // the paths in popupButtonEvent dismiss it.
        this.setCancelable(false);
        // The transparent window background lets the inflated layout draw its own box, and the dim
        // flag with the 0.8 dimAmount below darkens the activity behind it.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // default popup screen transparent
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The attributes are read, changed and written back, because dimAmount only takes effect
        // once setAttributes is called.
        WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);
        // deviceWidth and deviceHeight must be filled before createUI runs, because setLayoutScale
        // reads them to compute scale.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        deviceWidth = dm.widthPixels;
        deviceHeight = dm.heightPixels;

        // requestWindowFeature above has to run before setContentView adds content. The null
        // notice argument steers every helper into its ReceivedConfigurationData branch.
        setContentView(createUI(activity, _receivedConfigurationData, null, _noticeShowPopupCBWithData));
    }

    /**
     * Does the same steps as the first constructor, but for notice data; the two differ only in
     * which argument createUI receives as null.
     */
    public ActiveUserUpdateDialog(Activity activity, ReceivedGetNoticeData _receivedGetNoticeData, NoticeShowPopupCBWithData _noticeShowPopupCBWithData) {
        super(activity);
        _activity = activity;
        /**
         * @brief Get Device and set layout position
         */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setCancelable(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // default popup screen transparent
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        deviceWidth = dm.widthPixels;
        deviceHeight = dm.heightPixels;

        // The null configuration argument makes every helper take its ReceivedGetNoticeData
        // branch.
        setContentView(createUI(activity, null, _receivedGetNoticeData, _noticeShowPopupCBWithData));
    }

    /**
     * Listener called when the dialog is closed
     */
    public interface OnFinishListener {
        public void onFinish();
    }

    /**
     * Replaces any earlier listener; only a button whose action is "3" calls it, so it must be set
     * before such a button is touched.
     */
    public void setOnFinishListener(OnFinishListener listener) {
        mlistener = listener;
    }

    /**
     * Returns resource names, not ids: createUI resolves each one with getIdentifier. Button
     * drawable names depend only on isTablet, while baseLayout and rootLayout depend on dialogType
     * and on the orientation.
     */
    private HashMap<String, String> getLayoutId(Activity activity, HashMap<String, Integer> layoutNumDatas){
        HashMap<String, String> hashmap = new HashMap<String, String>();

        // Every layout uses the same id name for the row that holds the buttons.
        hashmap.put("buttonLayout", "popup_button_layout");

        if(!isTablet(activity)) {
            hashmap.put("type3Button1", "hive_popup_box_type3_phone_1_btn");
            hashmap.put("type3Button2", "hive_popup_box_type3_phone_2_btn");
            hashmap.put("type3Button3", "hive_popup_box_type3_phone_3_btn");
            hashmap.put("type2Button1", "hive_popup_box_type2_phone_1_btn");
            hashmap.put("type2Button2", "hive_popup_box_type2_phone_2_btn");
            hashmap.put("type1Button1", "activeuser_popup_box_maintenance_phone_1_btn");
        } else {
            hashmap.put("type3Button1", "hive_popup_box_type3_pad_1_btn");
            hashmap.put("type3Button2", "hive_popup_box_type3_pad_2_btn");
            hashmap.put("type3Button3", "hive_popup_box_type3_pad_3_btn");
            hashmap.put("type2Button1", "hive_popup_box_type2_pad_1_btn");
            hashmap.put("type2Button2", "hive_popup_box_type2_pad_2_btn");
            hashmap.put("type1Button1", "activeuser_popup_box_maintenance_pad_1_btn");
        }

        if(activity.equals(null) || layoutNumDatas.equals(null)) {
            return hashmap;
        }

        // dialogType 0 is the countdown case, which uses the maintenance layouts. A fixed
        // requested orientation picks the layout directly, without looking at the screen.
        if(layoutNumDatas.get("dialogType").equals(0)) {
            switch(activity.getRequestedOrientation()) {
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                    if(!isTablet(activity)) {
                        hashmap.put("baseLayout", "@layout/activeuser_popup_maintenance_phone_landscape");
                        hashmap.put("rootLayout", "popup_maintenance_phone_landscape_root");
                    } else {
                        hashmap.put("baseLayout", "@layout/activeuser_popup_maintenance_pad_landscape");
                        hashmap.put("rootLayout", "popup_maintenance_pad_landscape_root");
                    }
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                    if(!isTablet(activity)) {
                        hashmap.put("baseLayout", "@layout/activeuser_popup_maintenance_phone_portrait");
                        hashmap.put("rootLayout", "popup_maintenance_phone_portrait_root");
                    } else {
                        hashmap.put("baseLayout", "@layout/activeuser_popup_maintenance_pad_portrait");
                        hashmap.put("rootLayout", "popup_maintenance_pad_portrait_root");
                    }
                    break;
                // Covers unspecified and any other requested orientation by reading the current
                // display rotation: 0 and 180 give portrait and 90 and 270 give landscape. Any
                // other value leaves baseLayout unset.
                default:
                    // Reads the static _activity rather than the parameter; both constructors set
                    // it to the same activity before createUI calls this method.
                    int i_nowAngle = ((WindowManager) _activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                    if(Surface.ROTATION_0 == i_nowAngle || Surface.ROTATION_180 == i_nowAngle) {
                        if(!isTablet(activity)) {
                            hashmap.put("baseLayout", "@layout/activeuser_popup_maintenance_phone_portrait");
                            hashmap.put("rootLayout", "popup_maintenance_phone_portrait_root");
                        } else {
                            hashmap.put("baseLayout", "@layout/activeuser_popup_maintenance_pad_portrait");
                            hashmap.put("rootLayout", "popup_maintenance_pad_portrait_root");
                        }
                    } else if(Surface.ROTATION_90 == i_nowAngle || Surface.ROTATION_270 == i_nowAngle) {
                        if(!isTablet(activity)) {
                            hashmap.put("baseLayout", "@layout/activeuser_popup_maintenance_phone_landscape");
                            hashmap.put("rootLayout", "popup_maintenance_phone_landscape_root");
                        } else {
                            hashmap.put("baseLayout", "@layout/activeuser_popup_maintenance_pad_landscape");
                            hashmap.put("rootLayout", "popup_maintenance_pad_landscape_root");
                        }
                    }
                    break;
            }
        }else{
            switch(activity.getRequestedOrientation()) {
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                    if(!isTablet(activity)) {
                        hashmap.put("baseLayout", "@layout/activeuser_popup_update_phone_landscape");
                        hashmap.put("rootLayout", "popup_update_phone_landscape_root");
                    } else {
                        hashmap.put("baseLayout", "@layout/activeuser_popup_update_pad_landscape");
                        hashmap.put("rootLayout", "popup_update_pad_landscape_root");
                    }
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                    if(!isTablet(activity)) {
                        hashmap.put("baseLayout", "@layout/activeuser_popup_update_phone_portrait");
                        hashmap.put("rootLayout", "popup_update_phone_portrait_root");
                    } else {
                        hashmap.put("baseLayout", "@layout/activeuser_popup_update_pad_portrait");
                        hashmap.put("rootLayout", "popup_update_pad_portrait_root");
                    }
                    break;
                // Update layouts decide the free-orientation case by comparing the screen sides
                // instead. For example, 1080 × 2340 gives portrait, while equal sides fall to
                // landscape.
                default:
                    Point p_size = getScreenSize(activity);
                    if(p_size.x < p_size.y) {
                        if(!isTablet(activity)) {
                            hashmap.put("baseLayout", "@layout/activeuser_popup_update_phone_portrait");
                            hashmap.put("rootLayout", "popup_update_phone_portrait_root");
                        } else {
                            hashmap.put("baseLayout", "@layout/activeuser_popup_update_pad_portrait");
                            hashmap.put("rootLayout", "popup_update_pad_portrait_root");
                        }
                    } else {
                        if(!isTablet(activity)) {
                            hashmap.put("baseLayout", "@layout/activeuser_popup_update_phone_landscape");
                            hashmap.put("rootLayout", "popup_update_phone_landscape_root");
                        } else {
                            hashmap.put("baseLayout", "@layout/activeuser_popup_update_pad_landscape");
                            hashmap.put("rootLayout", "popup_update_pad_landscape_root");
                        }
                    }
                    break;
            }

        }

        return hashmap;

    }

    /**
     * @name createUI
     * @brief Make UI in code
     */
    private View createUI(Activity activity, final ReceivedConfigurationData _receivedConfigurationData, final ReceivedGetNoticeData _receivedGetNoticeData, final NoticeShowPopupCBWithData _noticeShowPopupCBWithData) {

        // The order of the calls below matters: setLayoutScale has to run before
        // getLayoutTextSize, which multiplies its design sizes by scale.
        logger.d("createUI");
        // Any exception while building is logged, and the dialog then shows an empty layout. This
        // includes a resource name getIdentifier cannot resolve, which makes it return 0, so
        // inflate fails.
        try {
            /**
             * Layout Scale setting
             */
            setLayoutScale(activity, _receivedConfigurationData, _receivedGetNoticeData);

            final HashMap<String, Integer> layoutNumDatas = getLayoutNumData(_receivedConfigurationData, _receivedGetNoticeData);
            final HashMap<String, String> layoutTexts = getLayoutText(_receivedConfigurationData, _receivedGetNoticeData);
            HashMap<String, Integer> layoutTextSizes = getLayoutTextSize(activity, _receivedConfigurationData, _receivedGetNoticeData);
            HashMap<String, String> layoutIds = getLayoutId(activity, layoutNumDatas);

            final LinearLayout basicLayout = (LinearLayout)getLayoutInflater().inflate(activity.getApplicationContext().getResources().getIdentifier(layoutIds.get("baseLayout"), "layout", activity.getApplicationContext().getPackageName()), null);

            //** Setting Background **
            LinearLayout rootBackground = (LinearLayout)basicLayout.findViewById(activity.getApplicationContext().getResources().getIdentifier(layoutIds.get("rootLayout"), "id", activity.getApplicationContext().getPackageName()));
            LinearLayout.LayoutParams rootLayoutParams = (LinearLayout.LayoutParams) rootBackground.getLayoutParams();

            Point displaySize = getScreenSize(activity);

            // The root view is stretched to the full pixel size from getScreenSize, so the popup
            // background covers the whole screen.
            rootLayoutParams.width = displaySize.x;
            rootLayoutParams.height = displaySize.y;

            TextView ttv = (TextView) basicLayout.findViewById(activity.getApplicationContext().getResources().getIdentifier("popup_title_text", "id", activity.getApplicationContext().getPackageName()));
            ttv.setText(layoutTexts.get("title"));
            // Text sizes are already scaled pixels from getLayoutTextSize, hence COMPLEX_UNIT_PX
            // rather than scaled units.
            ttv.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutTextSizes.get("title"));

            TextView mtv = (TextView) basicLayout.findViewById(activity.getApplicationContext().getResources().getIdentifier("popup_content_text", "id", activity.getApplicationContext().getPackageName()));
            mtv.setText(layoutTexts.get("message"));
            mtv.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutTextSizes.get("message"));

            // Only the countdown type has a timer text; its size key "timer" exists only when
            // remaining_time is zero or more, which matches this test.
            if(layoutNumDatas.get("dialogType").equals(0)) {
                TextView ptv = (TextView)basicLayout.findViewById(activity.getApplicationContext().getResources().getIdentifier("popup_timer_text", "id", activity.getApplicationContext().getPackageName()));
                ptv.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutTextSizes.get("timer"));

                // remain_second is a field shared with TimerRunnable, which lowers it each tick,
                // and with the button listeners, which read it when touched.
                remain_second = (int) layoutNumDatas.get("remainingTime");

                // The deadline is measured on the elapsed-realtime clock, so wall-clock changes do
                // not shift it. For example, 90 seconds at elapsed 1,000,000 ms gives 1,090,000
                // ms. The product is int arithmetic, so remain_second must stay below 2,147,484 to
                // fit.
                dialogCloseTime = SystemClock.elapsedRealtime() + (remain_second*1000);

                // Handler binds to the looper of the thread building the dialog. The immediate
                // post fills the timer text on the first tick instead of after a second.
                handler = new Handler();
                runnable = new TimerRunnable(ptv);
                handler.post(runnable);

            }

            final LinearLayout buttonLayout = (LinearLayout) basicLayout.findViewById(activity.getApplicationContext().getResources().getIdentifier(layoutIds.get("buttonLayout"), "id", activity.getApplicationContext().getPackageName()));

            Button popup_button1 = new Button(activity.getApplicationContext());
            Button popup_button2 = new Button(activity.getApplicationContext());
            Button popup_button3 = new Button(activity.getApplicationContext());

            // falls through so that every button up to numButtons is set up
            switch((int)layoutNumDatas.get("numButtons")) {
                // Three buttons get weights 186, 188 and 186, which add up to the 560 phone design
                // width; two buttons split 50 and 50.
                case 3:
                    popup_button3.setText(layoutTexts.get("btn_3"));
                    popup_button3.setTextColor(Color.rgb(42, 132, 216));
                    popup_button3.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutTextSizes.get("btn"));

                    popup_button3.setBackgroundResource(activity.getApplicationContext().getResources().getIdentifier(layoutIds.get("type3Button3"), "drawable", activity.getApplicationContext().getPackageName()));
                    LinearLayout.LayoutParams llps_3 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );

                    llps_3.weight = 186.0f;
                    popup_button3.setLayoutParams(llps_3);
                    // A touch listener is used instead of a click listener, and it returns true,
                    // consuming every event, so the action fires on ACTION_DOWN and no click
                    // follows.
                    popup_button3.setOnTouchListener(new Button.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            // remain_second here is the field read at touch time, so a countdown
                            // button sees the current value, for example 0 once the timer has run
                            // out.
                            popupButtonEvent(event, 3, layoutNumDatas, layoutTexts, remain_second, activity, _noticeShowPopupCBWithData);
                            return true;
                        }

                    });

                case 2:
                    popup_button2.setText(layoutTexts.get("btn_2"));
                    popup_button2.setTextColor(Color.rgb(42, 132, 216));
                    popup_button2.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutTextSizes.get("btn"));

                    LinearLayout.LayoutParams llps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                    // Button 2 is the middle one of three or the last one of two, and each
                    // position has its own drawable name.
                    if(layoutNumDatas.get("numButtons").equals(3)) {
                        llps.weight = 188.0f;
                        popup_button2.setBackgroundResource(activity.getApplicationContext().getResources().getIdentifier(layoutIds.get("type3Button2"), "drawable", activity.getApplicationContext().getPackageName()));
                    } else {
                        llps.weight = 50.0f;
                        popup_button2.setBackgroundResource(activity.getApplicationContext().getResources().getIdentifier(layoutIds.get("type2Button2"), "drawable", activity.getApplicationContext().getPackageName()));
                    }
                    popup_button2.setLayoutParams(llps);
                    popup_button2.setOnTouchListener(new Button.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            popupButtonEvent(event, 2, layoutNumDatas, layoutTexts, remain_second, activity, _noticeShowPopupCBWithData);
                            return true;
                        }

                    });
                // Every count reaches this case through fall-through. Counts other than 2 and 3,
                // such as 0, 1 or 4 and more, take the single-button branch below; with 0, btn_1
                // is absent, so the button shows no text.
                default:
                    popup_button1.setText(layoutTexts.get("btn_1"));
                    popup_button1.setTextColor(Color.rgb(42, 132, 216));
                    popup_button1.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutTextSizes.get("btn"));

                    LinearLayout.LayoutParams llps_1 = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );

                    if(layoutNumDatas.get("numButtons").equals(3)) {
                        llps_1.weight = 186.0f;
                        popup_button1.setBackgroundResource(activity.getApplicationContext().getResources().getIdentifier(layoutIds.get("type3Button1"), "drawable", activity.getApplicationContext().getPackageName()));
                    } else if(layoutNumDatas.get("numButtons").equals(2)) {
                        llps_1.weight = 50.0f;
                        popup_button1.setBackgroundResource(activity.getApplicationContext().getResources().getIdentifier(layoutIds.get("type2Button1"), "drawable", activity.getApplicationContext().getPackageName()));
                    } else { //1
                        llps_1.weight = 1.0f;
                        popup_button1.setBackgroundResource(activity.getApplicationContext().getResources().getIdentifier(layoutIds.get("type1Button1"), "drawable", activity.getApplicationContext().getPackageName()));
                    }
                    popup_button1.setLayoutParams(llps_1);
                    popup_button1.setOnTouchListener(new Button.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            popupButtonEvent(event, 1, layoutNumDatas, layoutTexts, remain_second, activity, _noticeShowPopupCBWithData);
                            return true;
                        }

                    });
            }


            // This switch decides which of the three created buttons are attached, adding them
            // left to right by index; buttons not added are never shown.
            switch((int)layoutNumDatas.get("numButtons")) {
                case 2:
                    buttonLayout.addView(popup_button1);
                    buttonLayout.addView(popup_button2);
                    break;

                case 3:
                    buttonLayout.addView(popup_button1);
                    buttonLayout.addView(popup_button2);
                    buttonLayout.addView(popup_button3);
                    break;

                default:
                    buttonLayout.addView(popup_button1);
                    break;

            }

            return basicLayout;


        } catch(Exception e) {
            e.printStackTrace();
            logger.d("createUI : fall in exception");
        }

        // Reached only when building failed; the dialog then shows an empty view with no buttons.
        return new LinearLayout(activity);
    }

    /**
     * Acts only on ACTION_DOWN and picks the action from layoutTexts under "action_" plus the
     * button index. Both dialogType branches handle the actions the same way, except that in the
     * countdown type action "1" with remain_second at or below zero skips opening the URL.
     */
    public void popupButtonEvent(MotionEvent event, int index, final HashMap<String, Integer> layoutNumDatas, final HashMap<String, String> layoutTexts, final int remain_second, final Activity activity, final NoticeShowPopupCBWithData _noticeShowPopupCBWithData) {

        if(layoutNumDatas.get("dialogType").equals(0)) {
            switch(event.getAction()) {
                // Each inner break leaves only the inner switch, and control then falls into the
                // outer default, which just breaks.
                case MotionEvent.ACTION_DOWN:
                    // A button whose action key is absent gives "null" here, which falls to the
                    // default case.
                    switch(String.valueOf(layoutTexts.get("action_"+String.valueOf(index)))) {

                        // Action "1" opens url_N in a viewer and then dismisses the dialog and
                        // finishes the owner activity.
                        case "1":
                            if(remain_second<=0){
                                this.dismiss();
                                activity.finish();
                                break;
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(layoutTexts.get("url_"+String.valueOf(index))));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // A failed launch, such as no app handling the URI, is only logged;
                            // the dialog still dismisses and the activity still finishes.
                            try {
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            this.dismiss();
                            activity.finish();
                            break;
                        // Action "3" closes only the dialog and leaves the activity running. Touch
                        // events arrive on the UI thread, so runOnUiThread runs the CLOSE callback
                        // at once, before onFinish and dismiss.
                        case "3":
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if(_noticeShowPopupCBWithData != null)
                                        _noticeShowPopupCBWithData.noticeShowPopupCBWithData(POPUP_STATE.CLOSE);
                                }
                            });
                            if(this.mlistener != null){
                                this.mlistener.onFinish();
                            }
                            this.dismiss();
                            break;

                        // Action "11" opens a settings screen and then has no break, so it falls
                        // into the "2" case, dismissing the dialog and finishing the activity.
                        case "11":
                            Intent intent_setting;

                            // TextUtils.isEmpty treats null and "" alike, so a missing url_N opens
                            // the main settings screen, while any other value opens the
                            // application details screen for that URI.
                            if(TextUtils.isEmpty(layoutTexts.get("url_"+String.valueOf(index)))){
                                intent_setting = new Intent(Settings.ACTION_SETTINGS);
                            }else{
                                intent_setting = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(layoutTexts.get("url_"+String.valueOf(index))));
                            }
                            intent_setting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            try {
                                activity.startActivity(intent_setting);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        // Action "2" and any other code, including a missing action key, dismiss
                        // the dialog and finish the activity.
                        case "2":
                        default:
                            this.dismiss();
                            activity.finish();
                            break;

                    }
                default:
                    break;

            }
        } else {
            // Same handling as the countdown type, except that action "1" always tries to open the
            // URL, whatever remain_second holds.
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    switch(String.valueOf(layoutTexts.get("action_"+String.valueOf(index)))) {

                        case "1":
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(layoutTexts.get("url_"+String.valueOf(index))));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            this.dismiss();
                            activity.finish();
                            break;
                        case "3":
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if(_noticeShowPopupCBWithData != null)
                                        _noticeShowPopupCBWithData.noticeShowPopupCBWithData(POPUP_STATE.CLOSE);
                                }
                            });
                            if(this.mlistener != null){
                                this.mlistener.onFinish();
                            }
                            this.dismiss();
                            break;

                        case "11":
                            Intent intent_setting;

                            if(TextUtils.isEmpty(layoutTexts.get("url_"+String.valueOf(index)))){
                                intent_setting = new Intent(Settings.ACTION_SETTINGS);
                            }else{
                                intent_setting = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(layoutTexts.get("url_"+String.valueOf(index))));
                            }
                            intent_setting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            try {
                                activity.startActivity(intent_setting);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        case "2":
                        default:
                            this.dismiss();
                            activity.finish();
                            break;

                    }
                default:
                    break;

            }
        }

    }

    /******** TimeChecker ********/
    public class TimerRunnable implements Runnable {

        /**
         * The timer label written on each tick. As an inner class, TimerRunnable reads and writes
         * the dialog's remain_second, dialogCloseTime, handler and runnable.
         */
        TextView textViewTimer;

        public TimerRunnable(TextView textViewTimer){
            this.textViewTimer = textViewTimer;
        }

        @Override
        public void run() {
            // Once the count reaches zero or less, the label shows 00:00:00 and nothing is
            // reposted, which ends the loop.
            if(remain_second <= 0){
                remain_second = 0;
                String str2 = calTime(remain_second);
                textViewTimer.setText(str2);
            }else{
                // Each tick recomputes the count from the deadline, so a late tick causes no
                // drift. Integer division truncates, so for example 59,400 ms left shows 59
                // seconds.
                int remainTime = (int)((dialogCloseTime - SystemClock.elapsedRealtime())/1000);
                remain_second = remainTime;
                String str = calTime(remain_second);
                textViewTimer.setText(str);
                // Reposts this same instance through the runnable field a second later; a negative
                // result from a late tick is clamped to 0 on the next run.
                handler.postDelayed(runnable, 1000);
            }
        }
    }
    /**
     * Both are set only in createUI for the countdown type and stay null for the other type.
     */
    private Handler handler;
    private TimerRunnable runnable;

    /**
     * Splits a second count into hh:mm:ss with two-digit padding. For example, 3725 gives 1 hour
     * with 125 seconds left, then 2 minutes and 5 seconds, so "01:02:05". Counts of 100 hours or
     * more print more digits, such as "100:00:00".
     */
    private String calTime(int second){
        String str = "";

        int hour = second/60/60;
        second = second - (hour*60*60);
        int min = second/60;
        second = second - (min*60);
        int sec = second;

        if(hour < 10){
            str += "0";
            str += String.valueOf(hour);
            str += ":";
        }else{
            str += String.valueOf(hour);
            str += ":";
        }
        if(min < 10){
            str += "0";
            str += String.valueOf(min);
            str += ":";
        }else{
            str += String.valueOf(min);
            str += ":";
        }
        if(sec < 10){
            str += "0";
            str += String.valueOf(sec);
        }else{
            str += String.valueOf(sec);
        }
        return str;
    }

    /**
     * check if tablet device
     */
    public boolean isTablet(Activity activity) {
        Point size = getScreenSize(activity);
        // Integer division gives the shorter screen side in whole inches, and 3 or more counts as
        // a tablet. For example, 1200 px at 320 dpi gives 3, a tablet, while 1080 px at 420 dpi
        // gives 2, a phone.
        int dpi = Math.min(size.x, size.y) / activity.getResources().getDisplayMetrics().densityDpi;

        return dpi > 2;
    }


    /**
     * Get Screen Size
     */
    public Point getScreenSize(Activity activity) {
        Point size = new Point();

        View v = activity.getWindow().getDecorView();
        int w;
        int h;
        // On API 11 and 12 the decor view's current size overwrites the display metrics assigned
        // just before; on every other level the display metrics win. A decor view that has not yet
        // been laid out reports 0 × 0.
        if (Build.VERSION.SDK_INT == 11 || Build.VERSION.SDK_INT == 12) {
            w = activity.getResources().getDisplayMetrics().widthPixels;
            h = activity.getResources().getDisplayMetrics().heightPixels;

            w = v.getWidth();
            h = v.getHeight();
        }else {
            w = v.getWidth();
            h = v.getHeight();

            w = activity.getResources().getDisplayMetrics().widthPixels;
            h = activity.getResources().getDisplayMetrics().heightPixels;
        }

        size.x = w;
        size.y = h;

        return size;
    }

    /**
     * Get num about ReceivedConfigurationData
     */
    private HashMap<String,Integer> getLayoutNumData(ReceivedConfigurationData _receivedConfigurationData, ReceivedGetNoticeData _receivedGetNoticeData) {
        // dialogType is 0 when remaining_time is zero or more, including exactly 0, and 1 when it
        // is negative. The configuration branch runs whenever the notice data is null.
        HashMap<String, Integer> ret_map = new HashMap<String,Integer>();

        if(_receivedGetNoticeData == null) {
            ret_map.put("remainingTime", _receivedConfigurationData.remaining_time);
            ret_map.put("action", _receivedConfigurationData.notice_action);
            if(_receivedConfigurationData.remaining_time >= 0) {
                ret_map.put("dialogType", 0);
            } else {
                ret_map.put("dialogType", 1);
            }

            // When buttonListInfo is null, numButtons is set to 0 below.
            if(_receivedConfigurationData.buttonListInfo != null) {
                ret_map.put("numButtons", _receivedConfigurationData.buttonListInfo.size());
            }

        } else if(_receivedConfigurationData == null) {
            ret_map.put("remainingTime", _receivedGetNoticeData.remaining_time);
            ret_map.put("action", _receivedGetNoticeData.notice_action);

            if(_receivedGetNoticeData.remaining_time >= 0) {
                ret_map.put("dialogType", 0);
            } else {
                ret_map.put("dialogType", 1);
            }

            if(_receivedGetNoticeData.buttonListInfo != null) {
                ret_map.put("numButtons", _receivedGetNoticeData.buttonListInfo.size());
            }
        }

        // numButtons falls back to 0 so that the (int) unboxing in createUI always has a value;
        // with 0, createUI shows one button.
        if(!ret_map.containsKey("numButtons")) {
            ret_map.put("numButtons", 0);
        }

        return ret_map;
    }

    /**
     * Get text size
     */
    private HashMap<String,Integer> getLayoutTextSize(Activity activity, ReceivedConfigurationData _receivedConfigurationData, ReceivedGetNoticeData _receivedGetNoticeData) {
        // Each size is a design pixel size times scale, truncated. For example, a phone title of
        // 30 at scale 1.0848 gives 32.544, stored as 32. The "timer" key exists only for the
        // countdown type.
        HashMap<String, Integer> ret_map = new HashMap<String,Integer>();

        if(_receivedGetNoticeData == null) {
            if(_receivedConfigurationData.remaining_time >= 0) {
                if(isTablet(activity)) {
                    ret_map.put("title", (int)(36 * scale));
                    ret_map.put("message", (int)(28 * scale));
                    ret_map.put("timer", (int)(40 * scale));
                    ret_map.put("btn", (int)(34 * scale));
                    ret_map.put("spacing", (int)(10 * scale));

                } else {

                    ret_map.put("title", (int)(30 * scale));
                    ret_map.put("message", (int)(22 * scale));
                    ret_map.put("timer", (int)(34 * scale));
                    ret_map.put("btn", (int)(28 * scale));
                    ret_map.put("spacing", (int)(8 * scale));

                }
            } else {
                if(isTablet(activity)) {
                    ret_map.put("title", (int)(36 * scale));
                    ret_map.put("message", (int)(28 * scale));
                    ret_map.put("btn", (int)(34 * scale));
                    ret_map.put("spacing", (int)(10 * scale));

                } else {

                    ret_map.put("title", (int)(30 * scale));
                    ret_map.put("message", (int)(22 * scale));
                    ret_map.put("btn", (int)(28 * scale));
                    ret_map.put("spacing", (int)(8 * scale));

                }
            }

        } else if(_receivedConfigurationData == null) {

            if(_receivedGetNoticeData.remaining_time >= 0) {
                if(isTablet(activity)) {
                    ret_map.put("title", (int)(36 * scale));
                    ret_map.put("message", (int)(28 * scale));
                    ret_map.put("timer", (int)(40 * scale));
                    ret_map.put("btn", (int)(34 * scale));
                    ret_map.put("spacing", (int)(10 * scale));

                } else {

                    ret_map.put("title", (int)(30 * scale));
                    ret_map.put("message", (int)(22 * scale));
                    ret_map.put("timer", (int)(34 * scale));
                    ret_map.put("btn", (int)(28 * scale));
                    ret_map.put("spacing", (int)(8 * scale));

                }
            } else {
                if(isTablet(activity)) {
                    ret_map.put("title", (int)(36 * scale));
                    ret_map.put("message", (int)(28 * scale));
                    ret_map.put("btn", (int)(34 * scale));
                    ret_map.put("spacing", (int)(10 * scale));

                } else {

                    ret_map.put("title", (int)(30 * scale));
                    ret_map.put("message", (int)(22 * scale));
                    ret_map.put("btn", (int)(28 * scale));
                    ret_map.put("spacing", (int)(8 * scale));

                }
            }
        }

        return ret_map;
    }

    /**
     * Get Text about ReceivedConfigurationData
     */
    private HashMap<String,String> getLayoutText(ReceivedConfigurationData _receivedConfigurationData, ReceivedGetNoticeData _receivedGetNoticeData) {
        // Button keys are 1-based, so the list item at position i fills url_, btn_ and action_
        // under i + 1, matching the index each touch listener passes to popupButtonEvent.
        HashMap<String, String> ret_map = new HashMap<String,String>();

        if(_receivedGetNoticeData == null) {
            ret_map.put("title", _receivedConfigurationData.notice_title);
            ret_map.put("message", _receivedConfigurationData.notice_message);
            ret_map.put("btn", _receivedConfigurationData.notice_button);
            ret_map.put("url", _receivedConfigurationData.notice_url);
            if(_receivedConfigurationData.buttonListInfo != null) {
                for(int i=0; i<_receivedConfigurationData.buttonListInfo.size(); i++) {
                    ret_map.put("url_"+String.valueOf(i+1), _receivedConfigurationData.buttonListInfo.get(i).optString("url"));
                    ret_map.put("btn_"+String.valueOf(i+1), _receivedConfigurationData.buttonListInfo.get(i).optString("button"));
                    ret_map.put("action_"+String.valueOf(i+1), _receivedConfigurationData.buttonListInfo.get(i).optString("action"));
                }
            }
        } else if(_receivedConfigurationData == null) {
            ret_map.put("title", _receivedGetNoticeData.notice_title);
            ret_map.put("message", _receivedGetNoticeData.notice_message);
            ret_map.put("btn", _receivedGetNoticeData.notice_button);
            ret_map.put("url", _receivedGetNoticeData.notice_url);
            if(_receivedGetNoticeData.buttonListInfo != null) {
                for(int i=0; i<_receivedGetNoticeData.buttonListInfo.size(); i++) {
                    ret_map.put("url_"+String.valueOf(i+1), _receivedGetNoticeData.buttonListInfo.get(i).optString("url"));
                    ret_map.put("btn_"+String.valueOf(i+1), _receivedGetNoticeData.buttonListInfo.get(i).optString("button"));
                    ret_map.put("action_"+String.valueOf(i+1), _receivedGetNoticeData.buttonListInfo.get(i).optString("action"));
                }
            }
        }

        return ret_map;
    }


    /**
     * Layout Scale setting
     */
    private void setLayoutScale(Activity activity, ReceivedConfigurationData _receivedConfigurationData, ReceivedGetNoticeData _receivedGetNoticeData) {
        // The design width depends on phone or tablet and on the dialog type, where remaining_time
        // of zero or more means maintenance; it stays 0 if neither data branch runs.
        int originWidth = 0;

        if(_receivedGetNoticeData == null) {
            if(isTablet(activity)) {
                if(_receivedConfigurationData.remaining_time >= 0) {
                    originWidth = originMaintenanceDlgWidthForTablet;
                } else {
                    originWidth = originUpdateDlgWidthForTablet;
                }
            } else {
                if(_receivedConfigurationData.remaining_time >= 0) {
                    originWidth = originMaintenanceDlgWidthForPhone;
                } else {
                    originWidth = originUpdateDlgWidthForPhone;
                }
            }
        } else if(_receivedConfigurationData == null) {
            if(isTablet(activity)) {
                if(_receivedGetNoticeData.remaining_time >= 0) {
                    originWidth = originMaintenanceDlgWidthForTablet;
                } else {
                    originWidth = originUpdateDlgWidthForTablet;
                }
            } else {
                if(_receivedGetNoticeData.remaining_time >= 0) {
                    originWidth = originMaintenanceDlgWidthForPhone;
                } else {
                    originWidth = originUpdateDlgWidthForPhone;
                }
            }
        }

        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT. Portrait divides the width left
        // after both side margins by the design width. For example, a 720-px-wide phone gives 720
        // × 0.84375 = 607.5, and 607.5 / 560 ≈ 1.0848.
        if(activity.getResources().getConfiguration().orientation == 1) {

            if(isTablet(activity)) {
                scale = (deviceWidth - ((float)deviceWidth*marginRatioWidthPortrait_Tablet*2)) / originWidth; // minus side margins
            } else {
                scale = (deviceWidth - ((float)deviceWidth*marginRatioWidthPortrait*2)) / originWidth; // minus side margins
            }

        } else {

            // Landscape uses deviceHeight, the shorter side, with the same portrait ratios, so a
            // 1280 × 720 phone also gets ≈ 1.0848 and the dialog keeps its size in either
            // orientation. The size is captured once in the constructor.
            if(isTablet(activity)) {
                scale = (deviceHeight - ((float)deviceHeight*marginRatioWidthPortrait_Tablet*2)) / originWidth; // minus side margins
            } else {
                scale = (deviceHeight - ((float)deviceHeight*marginRatioWidthPortrait*2)) / originWidth; // minus side margins
            }

        }

    }

}
