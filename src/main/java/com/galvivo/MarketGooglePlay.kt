/*
 * Google Play market provider. It fetches the advertising id and the limit-ad-tracking flag on a
 * background thread, caches both in fields and passes them to a callback. On devices below
 * Lollipop, it asks Play services to install a security provider.
 */
package com.galvivo

import android.content.Context
import android.os.Build
import com.prilerex.hivecore.Logger
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.security.ProviderInstaller
import com.galvivo.base.MarketProviderAdapter

class MarketGooglePlay : MarketProviderAdapter(MarketProviderAdapter.ProviderType.GOOGLE_PLAY) {
    var AdvertisingId: String? = null
    var IsLimitAdTracking : Boolean? = false

     /**
      * The callback runs on the new worker thread, not on the caller's thread. If the lookup
      * throws, the callback is never called and the cached fields keep their earlier values.
      */
     override fun getAdvertisingClientInfo(context: Context, callback: (String?, Boolean?) -> Unit) {
        try {
            Thread{
                try {
                    val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    AdvertisingId = adInfo.id
                    IsLimitAdTracking = adInfo.isLimitAdTrackingEnabled

                    callback(adInfo.id, adInfo.isLimitAdTrackingEnabled)

                } catch (e: Exception) {
                    Logger.w("MarketGooglePlay, getAdvertisingIdInfo exception : $e")
                }
            }.start()
        } catch (e: Throwable) {
        }
    }

    /**
     * Returns the cached value, which stays null until a fetch has succeeded.
     */
    fun getAdvertisingId(context: Context) : String? {
        return AdvertisingId
    }

    fun getIsLimitAdTracking(context: Context) : Boolean? {
        return IsLimitAdTracking
    }

    /**
     * Runs only below API 21, and any failure to install is ignored.
     */
    override fun installProvider(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                ProviderInstaller.installIfNeeded(context)
            } catch (e: Exception) {
            }
        }
    }
}
