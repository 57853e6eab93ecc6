/*
 * Turns each JSON object in the array into a Banner; a null array adds nothing and entries that
 * are not objects are skipped.
 */
package com.galvivo.ui.promotion.news

import org.json.JSONArray

/** The banners a native news menu shows. */
class BannerList(array: JSONArray?) {
    val bannerList = ArrayList<Banner>()

    init {
        for (i in 0 until (array?.length() ?: 0)) {
            array?.optJSONObject(i)?.let { bannerList.add(Banner(it.optInt("pid"), it.optString("image"), it.optString("link"))) }
        }
    }

    class Banner(val pid: Int, val image: String, val link: String)
}
