/*
 * Drives the custom overlay over the player: a close button that starts hidden and is shown by a
 * delay timer, by a tap on the overlay or by a direct call, and can be hidden again by a second
 * timer. The owner must set both delays and the interaction flag before calling showCloseButton or
 * setCloseButtonShowTimer, because each timer takes its delay when it is first built. Clicking the
 * button notifies the listener passed to the constructor, and touching it dims the image while the
 * finger stays on it. Views and images are looked up by resource name through the application
 * context of the activity from Mercury.getMercuryActivity.
 */
package com.daldavel.module.mercury;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.prilerex.androidyoutubeplayer.player.PlayerConstants;
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer;
import com.prilerex.androidyoutubeplayer.player.listeners.YouTubePlayerListener;
import com.prilerex.androidyoutubeplayer.ui.PlayerUiController;
import com.prilerex.androidyoutubeplayer.ui.menu.YouTubePlayerMenu;

import java.util.ArrayList;

public class MercuryWebVideoPlayerUiController implements
        PlayerUiController,
        YouTubePlayerListener {

    private View rootView;
    private ImageView closeButton;
    /** close 버튼이 나오는 시점(ms) **/
    private Long delayToShowCloseButton = (long) -1;
    /** close 버튼이 없어지는 시점(ms) **/
    private Long delayToHideCloseButton = (long) -1;
    /** 유저의 조작 활성화 default : 비활성화 **/
    private Boolean enableUserInteraction = false;

    /**
     * Built on first use and then reused. The hide timer is set back to null when the button
     * hides, so a later show builds it again with the current delay.
     */
    CountDownTimer timerCloseButtonShow = null;
    CountDownTimer timerCloseButtonHide = null;

    private MercuryWebVideoPlayerUiController.PlayerUiControllerListener playerUiControllerListener;

    private  MercuryWebVideoPlayerUiController.MercuryWebVideoPlayerMenu youTubePlayerMenu;
    private Activity activity = null;

    /**
     * Notified when the close button is clicked; the activity turns this into a cancel result.
     */
    public interface PlayerUiControllerListener {
        void onCloseButton();
    }

    /**
     * Toggles the whole custom overlay; GONE also removes it from layout.
     */
    @Override
    public PlayerUiController showUi(final Boolean show) {
        rootView.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    //*********************** Add YouTubePlayer Listener **********************************//
    @Override
    public void onReady(YouTubePlayer youTubePlayer) {

    }

    /**
     * Every player callback here is left empty, so being registered as a player listener triggers
     * no action in this class.
     */
    @Override
    public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState playerState) {

    }

    @Override
    public void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError playerError) {

    }

    @Override
    public void onCurrentSecond(YouTubePlayer youTubePlayer, Float second) {

    }

    @Override
    public void onVideoLoadedFraction(YouTubePlayer youTubePlayer, Float loadedFraction) {

    }

    @Override
    public void onVideoId(YouTubePlayer youTubePlayer, String videoId) {

    }

    //*********************** Custom Menu Class **********************************//

    class MercuryWebVideoPlayerMenu implements YouTubePlayerMenu{
        /**
         * Only records menu items: show and dismiss do nothing, and the constructor ignores its
         * context.
         */
        private ArrayList<android.view.MenuItem> menuItems = new ArrayList<>();

        public MercuryWebVideoPlayerMenu(Context applicationContext) {
        }

        @Override
        public void show(View anchor) {

        }

        @Override
        public YouTubePlayerMenu addItem(MenuItem menuItem) {
            menuItems.add(menuItem);

            return this;
        }

        @Override
        public YouTubePlayerMenu removeItem(MenuItem menuItem) {
            menuItems.remove(menuItem);

            return this;
        }

        @Override
        public YouTubePlayerMenu removeItem(int index) {
            // An index outside the list throws IndexOutOfBoundsException.
            menuItems.remove(index);

            return this;
        }

        @Override
        public void dismiss() {

        }

    }

    /**
     * Resolves the close button and the overlay by name inside the given view, starts the button
     * hidden, and installs the click and touch handlers.
     */
    public MercuryWebVideoPlayerUiController(View view, YouTubePlayer youTubePlayer, PlayerUiControllerListener listener){
        this.playerUiControllerListener = listener;

        Context context = getActivity().getApplicationContext();

        this.youTubePlayerMenu = new MercuryWebVideoPlayerMenu(context);
        this.closeButton = view.findViewById(getActivity().getApplicationContext().getResources().getIdentifier(
                "iv_close_button", "id",
                getActivity().getApplicationContext().getPackageName()));
        Bitmap originBitmap = BitmapFactory.decodeResource(context.getResources(), getActivity().getApplicationContext().getResources().getIdentifier(
                "hive_promotion_btn_native_x", "drawable",
                getActivity().getApplicationContext().getPackageName()));

        // Scales to the decoded bitmap's own width and height, so the size stays the same.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(originBitmap, originBitmap.getWidth(),originBitmap.getHeight(), true);
        closeButton.setImageBitmap(scaledBitmap);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playerUiControllerListener.onCloseButton();
            }
        });
        // Stays hidden until a tap, the show timer or a showCloseButton call reveals it.
        closeButton.setVisibility(View.GONE);
        // Black at alpha 0x75, laid over the image while it is pressed.
        int clickDimColor = Color.argb(0x75, 0x00, 0x00, 0x00);
        closeButton.setOnTouchListener(new View.OnTouchListener() {
            private Rect rect;

            public boolean onTouch(View v, MotionEvent event) {
                ImageView view = (ImageView) v;
                int action=event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Records the button's bounds in parent coordinates at touch-down.
                        rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        view.setColorFilter(clickDimColor);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Event coordinates are relative to the view, so adding left and top puts
                        // them in the same parent coordinates as rect. Moving off the button
                        // removes the dim, and moving back restores it.
                        if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            // Color 0 is fully transparent, which clears the dim.
                            view.setColorFilter(0);
                        } else {
                            view.setColorFilter(clickDimColor);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        view.setColorFilter(0);
                        break;
                }
                // Returning false leaves the event to the button's own handling, so the click
                // listener still fires.
                return false;
            }
        });

        this.rootView = view.findViewById(context.getResources().getIdentifier(
                "youtube_control_dialog","id",context.getPackageName()));
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Any touch-down on the overlay reveals the close button, whether or not user
                // interaction is enabled.
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    showCloseButton();
                }
                // With interaction disabled, the touch is consumed here. With it enabled,
                // returning false lets the event go on to other handlers.
                return !enableUserInteraction;
            }
        });
    }

    /**
     * Each call starts the hide timer again from the time of that call.
     */
    public void showCloseButton(){
        closeButton.setVisibility(View.VISIBLE);

        if(delayToHideCloseButton < 0) {
            // No hide delay was given, so the close button stays visible.
            return;
        }

        if(timerCloseButtonHide==null) {
            // A zero delay makes the timer finish almost at once.
            timerCloseButtonHide = new CountDownTimer(delayToHideCloseButton, 1000) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    // Posts to the main looper so that the visibility change runs on the UI
                    // thread.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable hideCloseButtonTimer = new Runnable() {
                        @Override
                        public void run() {
                            hideCloseButton();
                        }
                    };
                    mainHandler.post(hideCloseButtonTimer);
                }
            };
        }
        timerCloseButtonHide.start();
    }

    /**
     * Counts down delayToShowCloseButton in one-second ticks and then shows the button. The timer
     * is reused, so a delay changed after the first call has no effect.
     */
    public void setCloseButtonShowTimer(){

        if(timerCloseButtonShow==null) {
            timerCloseButtonShow = new CountDownTimer(delayToShowCloseButton, 1000) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable showCloseButtonTimer = new Runnable() {
                        @Override
                        public void run() {
                            showCloseButton();
                        }
                    };
                    mainHandler.post(showCloseButtonTimer);

                }
            };
        }
        timerCloseButtonShow.start();
    }

    /**
     * Cancelling and dropping the hide timer makes the next showCloseButton build a fresh one.
     */
    private void hideCloseButton(){
        closeButton.setVisibility(View.GONE);

        if(timerCloseButtonHide!=null) {
            timerCloseButtonHide.cancel();
            timerCloseButtonHide = null;
        }
    }

    /**
     * In milliseconds. A negative value means the button never hides once shown.
     */
    public void setDelayToHideCloseButton(long mDelayToHideCloseButton) {
        this.delayToHideCloseButton = mDelayToHideCloseButton;
    }

    public void setDelayToShowCloseButton(long delayToShowCloseButton) {
        this.delayToShowCloseButton = delayToShowCloseButton;
    }

    /**
     * Read on each overlay touch, so a change takes effect with the next touch.
     */
    public void setEnableUserInteraction(Boolean enableUserInteraction) {
        this.enableUserInteraction = enableUserInteraction;
    }

    /**
     * Same lazy lookup as in the activity. Mercury.getMercuryActivity must return a non-null
     * activity before the constructor runs.
     */
    private Activity getActivity() {
        if (this.activity == null) {
            this.activity = Mercury.getMercuryActivity();
        }
        return activity;
    }
}
