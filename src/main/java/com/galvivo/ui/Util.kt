package com.galvivo.ui

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import com.prilerex.hivecore.Logger
import com.galvivo.ui.promotion.news.NewsV2Activity

/**
 * HIVE Util
 */
object Util {
    /**
     * System UI flags applied to views; 0 means the default flags (5894):
     *
     * 1. SYSTEM_UI_FLAG_IMMERSIVE_STICKY :
     *     hidden bars are shown temporarily by a swipe and hide again automatically
     *
     * 2. SYSTEM_UI_FLAG_HIDE_NAVIGATION :
     *     hide navigation bar
     *
     * 3. SYSTEM_UI_FLAG_FULLSCREEN :
     *     hide status bar
     *
     * 4. SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN :
     *     keep the content layout stable when the bars are shown or hidden
     */
    var systemUI:Int = 0

    /**
     * 5894 is the flag set listed above; a nonzero systemUI replaces it entirely rather than
     * adding to it.
     */
    private val hiveUiFlags get() = if (systemUI == 0) 5894 else systemUI

    fun setSystemUiVisibility(view:View?) {
        if (view == null)
            return

        view.systemUiVisibility = hiveUiFlags
    }

    fun setOnSystemUiVisibilityChangeListener(view:View?) {
        if (view == null)
            return

        // base set
        setSystemUiVisibility(view)

        // re-apply the flags whenever the system UI visibility changes
        view.setOnSystemUiVisibilityChangeListener{
            // Flags are re-applied only when the reported visibility differs, so applying them
            // does not loop through this listener.
            if (it != hiveUiFlags)
                setSystemUiVisibility(view)
        }
    }

    /**
     * get screen size
     * - excludes navigation + cutout bar size on api 30 and up
     */
    fun getScreenSize(activity: Activity):Point {
        val point = Point()

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.windowManager.currentWindowMetrics.run {
                // Insets are read ignoring visibility, so the result stays the same whether the
                // bars are currently shown or hidden.
                with(windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars() or WindowInsets.Type.displayCutout())) {
                    // Example: bounds of 1080 by 2400 with 126 px of bottom navigation gives 1080
                    // by 2274.
                    val sw = bounds.width() - (left + right)
                    val sh = bounds.height() - (top + bottom)

                    point.x = sw
                    point.y = sh

                    // above api 30, swap width and height when they don't match the current orientation
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                        activity.resources.configuration.run {
                            // A square result counts as mismatched in both orientations, so equal
                            // sides are swapped too, which leaves them unchanged.
                            if ((orientation == Configuration.ORIENTATION_LANDSCAPE && sw <= sh) ||
                                (orientation == Configuration.ORIENTATION_PORTRAIT && sh <= sw)) {
                                point.x = sh
                                point.y = sw
                            }
                        }
                    }
                }
            }
        } else {
            @Suppress("DEPRECATION")
            (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getSize(point) // old style get size api
        }

        return point
    }

    /**
     * is screen size portrait ? - return height > width ?
     */
    fun isPortrait(activity: Activity):Boolean {
        return getScreenSize(activity).run {
            // Equal width and height count as not portrait, so a square screen is reported as
            // landscape.
            this.y > this.x
        }
    }

    /**
     * is screen size landscape ? - return width >= height ?
     */
    fun isLandscape(activity: Activity):Boolean {
        return !isPortrait(activity)
    }

    /**
     * is tablet ? - read from bool resource com_galvivo_sdk_ui_is_tablet
     */
    fun isTable(context: Context):Boolean = context.run{
        // The bool resource must exist in the app package; an id of 0 makes getBoolean throw.
        context.resources.getIdentifier("com_galvivo_sdk_ui_is_tablet", "bool", this.packageName).let{resources.getBoolean(it)}
    }

    /**
     * is mobile ? - not a tablet
     */
    fun isMobile(context: Context):Boolean {
        return !isTable(context)
    }

    /**
     * get dimen by float
     */
    fun getFloat(context:Context, name:String):Float {
        // Only dimen resources are looked up; an unknown name gives id 0 and getValue throws.
        val resID:Int = context.resources.getIdentifier(name, "dimen", context.packageName)
        val value = TypedValue()
        // Passing true resolves references, so a dimen that points at another resource yields the
        // final value.
        context.resources.getValue(resID, value, true)
        return value.float
    }

    /**
     * Sets a black background on rootView and pads it by the display cutout safe insets
     */
    fun setDisplayCutoutNever(rootView : View){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            rootView.setBackgroundColor(Color.BLACK)
            try {
                // rootWindowInsets is null until the view is attached; that case is caught and
                // logged here.
                rootView.rootWindowInsets.displayCutout?.apply {
                    rootView.setPadding(safeInsetLeft, safeInsetTop, safeInsetRight, safeInsetBottom)
                }

            }catch (e : Exception){
                Logger.w("[Util] setDisplayCutoutNever() \ne: ${e.message}");
            }
        }
    }

    /**
     * Applies setDisplayCutoutNever whenever window insets are dispatched to rootView
     */
    fun setOnDisplayCutoutNever(rootView : View){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            rootView.setOnApplyWindowInsetsListener  {v, insets ->
                setDisplayCutoutNever(v);
                // The insets are returned as received, so child views still get the full insets on
                // top of this padding.
                insets;
            }
        }
    }

    /**
     * Convert Dp To float Px
     */
    fun convertDpToPx(context : Context, dp : Float) : Float {
        // One dp is one pixel at 160 dpi; 16 dp at 480 dpi gives 48 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics);
    }

    /**
     * Set StandAlone SchemeEvent
     */
    fun setStandAloneSchemeEvent(){

        NewsV2Activity.setSchemeEventFunc { scheme ->
            processStandAlonePromotionNewsScheme(scheme)
        };
    }

    fun processStandAlonePromotionNewsScheme(scheme:Scheme):Boolean{
        return when(scheme.scheme){
            // promotion news 인경우만 처리한다.
            "c2smercury", "hivepromotion" ->{
                // Scheme events are consumed only while the news screen is showing; otherwise
                // false is returned.
                if(NewsV2Activity.isShow()){
                    handleStandAloneNewsNativeScheme(scheme);
                }
                else{
                    false;
                }
            }
            else ->{
                false;
            }
        }
    }

    /** -----------------------------------------------------------------
     * private function
     */
    private fun handleStandAloneNewsNativeScheme(scheme:Scheme):Boolean{
        var isHandled = false;
        when(scheme.host){
            "windowopen" ->{
                isHandled = true;

                // The scheme counts as handled even when no instance exists to add the view to.
                NewsV2Activity.instance?.addView(scheme);
            }
        }
        return isHandled;
    }
}
