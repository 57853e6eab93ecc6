/*
 * Everything the screen shows comes from companion state that callers set before starting it: the
 * navigation, downloaded banners, post data, gift pids, the scheme function and the listeners.
 * onCreate builds one menu bar entry per navigation menu and selects one. selectMenu then shows
 * either native banners or a posted web page, and reports the menu. Banner links and windowopen
 * schemes that the scheme function does not handle become PromotionViewFrame layers in the content
 * layout, and back or their own close removes those first. The live activity is kept in instance,
 * so outside code can reach addView and showOfferwall while it is open.
 */
package com.galvivo.ui.promotion.news

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.HiveWebViewClient
import com.galvivo.ui.Resource
import com.galvivo.ui.Scheme
import com.galvivo.ui.Util
import com.galvivo.ui.promotion.PromotionView
import com.galvivo.ui.promotion.PromotionViewFrame
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

/**
 * The news (and notice) screen: a bar of menus from the navigation, the selected menu's page or
 * banners, the "not today" check and a close button. Pages are posted the base post data with the
 * gift pid list. Pages opened from a page (windowopen) stack over it as frames.
 */
class NewsV2Activity : Activity() {

    /** What the screen is opened with: forced, "news" or "notice", the menu to select, orientation. */
    class Data(val isForced: Boolean, val type: String, val menu: String?, val isPortrait: Boolean) : Serializable

    /**
     * Called by close only when the "not today" box is checked as the screen closes.
     */
    fun interface OnForceListener {
        fun onForce()
    }

    /**
     * Called from onDestroy, so it fires however the screen ends: close button, back, or the
     * system finishing it.
     */
    fun interface OnButtonClickedListener {
        fun onClose()
    }

    /**
     * Told every selected menu key, including the first selection in onCreate and one made by
     * showOfferwall.
     */
    fun interface OnMenuListener {
        fun onMenu(menuKey: String)
    }

    private lateinit var data: Data
    private lateinit var contentLayout: FrameLayout
    private lateinit var webView: WebView
    private lateinit var bannerLayout: LinearLayout
    private lateinit var forceCheck: CheckBox

    private fun <T : View> view(name: String): T = findViewById(Resource.getViewId(this, name))

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        // Without a Data extra the screen opens as unforced news with no requested menu, in the
        // current orientation.
        data = intent.getSerializableExtra("data") as? Data ?: Data(false, "news", null, Util.isPortrait(this))
        requestedOrientation = if (data.isPortrait) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        setContentView(Resource.getLayoutId(this, "promotion_news_v2"))
        contentLayout = view("promotion_news_content")
        bannerLayout = view("promotion_news_banner_list")
        forceCheck = view("promotion_news_force")
        // A forced show ignores the "not today" mark, so it offers no such check.
        forceCheck.visibility = if (data.isForced) View.GONE else View.VISIBLE
        view<View>("promotion_news_close").setOnClickListener { close() }
        webView = view<WebView>("promotion_news_webview").apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : HiveWebViewClient() {
                override fun schemeEvent(view: WebView, scheme: Scheme): Boolean = schemeEventFunc?.invoke(scheme) ?: false
            }
        }

        // A missing navigation or a blank icon address leaves the gift image as the layout has it.
        navigation?.giftBoxIconUrl?.takeIf { it.isNotBlank() }?.let {
            Glide.with(this).load(it).into(view<ImageView>("promotion_news_gift"))
        }
        val menuBar = view<LinearLayout>("promotion_news_menu")
        val menus = navigation?.menuList ?: arrayListOf()
        for (menu in menus) {
            menuBar.addView(TextView(this).apply {
                text = menu.title
                // selectMenu finds the bar entry to highlight by comparing this tag with the menu
                // key.
                tag = menu.key
                setPadding(24, 16, 24, 16)
                setOnClickListener { selectMenu(menu.key) }
            })
        }
        // The requested menu, else the one named after the type, else the first.
        val first = data.menu?.takeIf { key -> menus.any { it.key == key } }
            ?: menus.firstOrNull { it.key == data.type }?.key
            ?: menus.firstOrNull()?.key
        // Example: a requested menu "event" that is not in the navigation, with type "notice"
        // matching a key, selects "notice". When neither matches, the first menu is selected.
        first?.let { selectMenu(it) }
    }

    private fun selectMenu(menuKey: String) {
        LoggerImpl.d("[NewsV2Activity] select menu $menuKey")
        val menuBar = view<LinearLayout>("promotion_news_menu")
        for (i in 0 until menuBar.childCount) {
            menuBar.getChildAt(i).isSelected = menuBar.getChildAt(i).tag == menuKey
        }
        val contents = navigation?.menuList?.firstOrNull { it.key == menuKey }?.contents
        // A menu without contents falls to the web branch, which shows the web view without
        // loading anything.
        if (contents?.area == "native" && contents.accept == "banner") {
            webView.visibility = View.GONE
            bannerLayout.visibility = View.VISIBLE
            // Cleared each time, so reselecting a menu rebuilds its banners instead of adding a
            // second copy.
            bannerLayout.removeAllViews()
            downloadBannerList[menuKey]?.bannerList?.forEach { banner ->
                bannerLayout.addView(ImageView(this).apply {
                    adjustViewBounds = true
                    setOnClickListener { openLink(banner.link) }
                    Glide.with(this@NewsV2Activity).load(banner.image).into(this)
                })
            }
        } else {
            bannerLayout.visibility = View.GONE
            webView.visibility = View.VISIBLE
            contents?.url?.let { webView.postUrl(it, postData().toByteArray()) }
        }
        onMenuListener?.onMenu(menuKey)
    }

    private fun postData(): String {
        // Copied through its text, so adding the pid list leaves the shared base object unchanged.
        val json = JSONObject(basePostData.toString())
        // Example: pids 3 and 7 add "gift_pid_list":[3,7], replacing any key of that name in the
        // base data.
        json.put("gift_pid_list", JSONArray(giftPidList))
        return json.toString()
    }

    /** A banner's link is a scheme for the scheme function, or a page opened over the news. */
    private fun openLink(link: String) {
        if (link.isBlank()) return
        val scheme = Scheme(Uri.parse(link))
        // An unset function gives null, which is not true, so the link opens as a frame just as it
        // does when the function declines it.
        if (schemeEventFunc?.invoke(scheme) != true) addFrame(link)
    }

    private fun addFrame(url: String) {
        val frame = PromotionViewFrame(this, url)
        schemeEventFunc?.let { frame.setSchemeEventFunc(it) }
        // A frame's force button is ignored; its close removes only that frame, leaving the news
        // and any lower frames in place.
        frame.setOnButtonClickedListener(object : PromotionView.ButtonClickedListener {
            override fun onForce(type: String, pid: Int) {}
            override fun onClose() {
                contentLayout.removeView(frame)
            }
        })
        frame.show()
        contentLayout.addView(frame, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /** Opens the page a windowopen scheme names over the news. */
    fun addView(scheme: Scheme) {
        // The url parameter is percent-decoded first; a missing or blank one opens nothing.
        scheme.parameter["url"]?.takeIf { it.isNotBlank() }?.let { addFrame(Uri.decode(it)) }
    }

    /** Selects the offerwall menu when the news has one. */
    fun showOfferwall(): Boolean {
        // Matches the key exactly; without such a menu nothing is selected and false is returned.
        val offerwall = navigation?.menuList?.firstOrNull { it.key == "offerwall" } ?: return false
        selectMenu(offerwall.key)
        return true
    }

    private fun close() {
        if (forceCheck.isChecked) onForceListener?.onForce()
        finish()
    }

    override fun onBackPressed() {
        // On an empty layout getChildAt returns null, which is not a frame, so the later checks
        // run.
        val top = contentLayout.getChildAt(contentLayout.childCount - 1)
        // Back removes the topmost frame first, then steps back in the visible page's history, and
        // only then closes.
        if (top is PromotionViewFrame) contentLayout.removeView(top)
        else if (webView.visibility == View.VISIBLE && webView.canGoBack()) webView.goBack()
        else close()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Checked because a newer screen may already have replaced instance, and clearing it would
        // lose that one.
        if (instance === this) instance = null
        onButtonClickedListener?.onClose()
    }

    companion object {
        /**
         * Renames the property's getter so it does not clash on the JVM with the getInstance
         * function declared below.
         */
        @get:JvmName("instance")
        var instance: NewsV2Activity? = null
            private set

        var navigation: Navigation? = null
            private set

        /** The banners of each native banner menu, by menu key. */
        val downloadBannerList = HashMap<String, BannerList>()

        private var basePostData = JSONObject()
        private var giftPidList: List<Int> = emptyList()
        private var schemeEventFunc: ((Scheme) -> Boolean)? = null
        private var onForceListener: OnForceListener? = null
        private var onButtonClickedListener: OnButtonClickedListener? = null
        private var onMenuListener: OnMenuListener? = null

        fun getInstance(): NewsV2Activity? = instance

        fun isShow(): Boolean = instance != null

        fun setNavigation(navigation: Navigation?) {
            this.navigation = navigation
        }

        fun setBasePostData(postData: JSONObject) {
            basePostData = postData
        }

        fun setGiftPidList(pidList: ArrayList<Int>) {
            giftPidList = pidList
        }

        fun setSchemeEventFunc(f: (Scheme) -> Boolean) {
            schemeEventFunc = f
        }

        fun setOnForceListener(listener: OnForceListener) {
            onForceListener = listener
        }

        fun setOnButtonClickedListener(listener: OnButtonClickedListener) {
            onButtonClickedListener = listener
        }

        fun setOnMenuListener(listener: OnMenuListener) {
            onMenuListener = listener
        }
    }
}
