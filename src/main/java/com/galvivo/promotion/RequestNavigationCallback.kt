/*
 * Handles the news navigation response. A failed response is only logged, with each error object
 * flattened into key and value pairs. A successful one is parsed into Navigation data, which is
 * handed to NewsV2Activity and to image preloading. Its menu list is then parsed, passed to
 * RequestNavigationBlock in a coroutine on the default dispatcher, and passed to
 * PromotionImpl.requestBannerList.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.newsv2.Navigation
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.promotion.news.NewsV2Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal object RequestNavigationCallback : Function1<Navigation, Unit> {
    override fun invoke(navigation: Navigation) {
        LoggerImpl.d("[Promotion::requestNavigation response]\n ${navigation.response}")

        if (navigation.response.isFailure()) {
            // For example, an error object with code 1 adds the line {code, 1}; a null or empty
            // errors array logs only the header.
            val log = StringBuilder("[requestNavigation response] isFailure errors =\n")
            with(navigation.response.errors) {
                if (this != null && length() > 0) {
                    for (i in 0 until length()) {
                        val error = optJSONObject(i)
                        if (error != null) {
                            val keys: Iterator<String> = error.keys()
                            while (keys.hasNext()) {
                                val key = keys.next()
                                val value = error.opt(key)
                                log.append("{$key, $value}\n")
                            }
                        }
                    }
                }
            }
            LoggerImpl.d(Promotion.TAG, log.toString())
        } else {
            with(navigation.response.resultObject) {
                if (this != null) {
                    // These steps share one try, so a parse error stops every later step, while
                    // steps that already ran, such as setNavigation, stay done.
                    try {
                        val jso = this
                        val navigationData = com.galvivo.ui.promotion.news.Navigation(jso)

                        NewsV2Activity.setNavigation(navigationData)
                        PromotionImpl.preLoadImageNavigation(navigationData)

                        val menuList = arrayListOf<PromotionNetwork.Menu>()
                        jso.optJSONArray("menu_list")?.let { menuArray ->
                            if (menuArray.length() > 0) {
                                for (i in 0 until menuArray.length()) {
                                    // getJSONObject throws when an entry is not an object, which
                                    // skips both the coroutine and the banner request.
                                    menuArray.getJSONObject(i).let { ele ->
                                        menuList.add(PromotionNetwork.Menu(ele))
                                    }
                                }
                            }
                        }

                        // A new scope is made on each call, and the launched work may run after
                        // this method returns, so its exceptions never reach the catch below.
                        CoroutineScope(Dispatchers.Default).run {
                            launch {
                                RequestNavigationBlock(menuList)
                            }
                        }

                        // Runs on the calling thread, possibly before RequestNavigationBlock
                        // starts.
                        PromotionImpl.requestBannerList(menuList)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}
