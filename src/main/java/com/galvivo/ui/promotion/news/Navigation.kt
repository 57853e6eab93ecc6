package com.galvivo.ui.promotion.news

import org.json.JSONObject

/** The news screen's navigation: the gift box icon and the menus with their titles, icons and contents. */
class Navigation(json: JSONObject) {
    val giftBoxIconUrl: String = json.optString("gift_box_icon_url")
    val menuList = ArrayList<Menu>()

    init {
        val array = json.optJSONArray("menu_list")
        // A missing menu_list gives no menus, and entries that aren't objects are skipped.
        for (i in 0 until (array?.length() ?: 0)) {
            array?.optJSONObject(i)?.let { menuList.add(Menu(it)) }
        }
    }

    class Menu(json: JSONObject) {
        val key: String = json.optString("menu_key")
        val title: String = json.optString("title")
        /**
         * A missing icon or contents object leaves the field null. Missing strings inside them
         * read as "".
         */
        val icon: Icon? = json.optJSONObject("icon")?.let { Icon(it.optString("off_dark"), it.optString("off_light"), it.optString("on_light_dark")) }
        val contents: Contents? = json.optJSONObject("contents")?.let { Contents(it.optString("area"), it.optString("accept"), it.optString("url")) }
    }

    /** Where a menu's content comes from: a web page (area "web") or native banners (area "native", accept "banner"). */
    class Contents(val area: String, val accept: String, val url: String)

    class Icon(val offDark: String, val offLight: String, val onLightDark: String)
}
