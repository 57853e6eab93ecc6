package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.socialv4.SocialV4Impl

object SocialV4 {
    val TAG: String = SocialV4::class.java.simpleName

    /**
     * value is the numeric provider code, and the numbers are not contiguous (HUAWEI starts at
     * 13). Keep existing codes unchanged when adding a provider.
     */
    enum class ProviderType(val value: Int, val description: String) {
        HIVE(1, "HIVE"),
        FACEBOOK(2, "FACEBOOK"),
        GOOGLE(3, "GOOGLE"),
        QQ(4, "QQ"),
        HUAWEI(13, "HUAWEI"),
        OPPO(14, "OPPO"),
        VIVO(15, "VIVO"),
        XIAOMI(16, "XIAOMI");

        /**
         * Returns the numeric code as text, e.g. GOOGLE gives "3", not the description "GOOGLE".
         */
        fun getStringValue(): String {
            return value.toString()
        }
    }

    enum class ViewType {
        FullScreen, Frame;
    }

    interface SocialV4ShowCommunityListener {

        /**
         * 결과 데이터
         * @param result 결과 데이터
         */
        fun onShowCommunity(result: ResultAPI)
    }

    interface SocialV4SharePhotoListener {

        /**
         * 결과 데이터
         * @param result 결과 데이터
         */
        fun onShare(result: ResultAPI)
    }

    /**
     * HIVE SDK 커뮤니티 화면을 실행합니다.
     *
     * @param providerType Provider Type
     * @param listener Callback 함수 구현 객체
     */
    fun showCommunity(providerType: ProviderType, listener: SocialV4ShowCommunityListener) {
        // This overload always opens the community in FullScreen with no launch URL (null).
        val LOG = "ProviderType = %s, listener = %s"
        LoggerImpl.apiCalledLog(TAG, String.format(LOG, providerType.getStringValue(), listener))
        SocialV4Impl.showCommunity(providerType, ViewType.FullScreen, null, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * HIVE SDK 커뮤니티 화면을 실행합니다.
     *
     * @param providerType Provider Type
     * @param viewType View Type
     * @param listener Callback 함수 구현 객체
     */
    fun showCommunity(
        providerType: ProviderType,
        viewType: ViewType,
        listener: SocialV4ShowCommunityListener
    ) {
        val LOG = "ProviderType = %s, viewType = %s, listener = %s"
        LoggerImpl.apiCalledLog(TAG, String.format(LOG, providerType.getStringValue(), viewType, listener))
        SocialV4Impl.showCommunity(providerType, viewType, null, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * HIVE SDK 커뮤니티 화면을 실행합니다.
     *
     * @param providerType Provider Type
     * @param url 런칭 페이지
     * @param listener Callback 함수 구현 객체
     */
    fun showCommunity(
        providerType: ProviderType,
        url: String?,
        listener: SocialV4ShowCommunityListener
    ) {
        // The url is not included in the call log, and the view is always FullScreen. A null url
        // is forwarded as is, which behaves like the first overload.
        val LOG = "ProviderType = %s, listener = %s"
        LoggerImpl.apiCalledLog(TAG, String.format(LOG, providerType.getStringValue(), listener))
        SocialV4Impl.showCommunity(providerType, ViewType.FullScreen, url, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 이미지를 공유합니다
     *
     * @param providerType Provider Type
     * @param listener Callback 함수 구현 객체
     */
    fun sharePhoto(providerType: ProviderType, listener: SocialV4SharePhotoListener) {
        val LOG = "ProviderType = %s, listener = %s"
        LoggerImpl.apiCalledLog(TAG, String.format(LOG, providerType.getStringValue(), listener))
        // sharePhoto takes no image or view argument here. Only the provider and the listener are
        // passed on, and the result arrives through onShare.
        SocialV4Impl.sharePhoto(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
}
