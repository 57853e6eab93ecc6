package com.galvivo.social.provider

import com.galvivo.SocialV4

/** The QQ provider. This app has no QQ SDK, so QQ is never connected and offers no social calls. */
object SocialV4ProviderQQ : SocialV4ProviderAdapter(SocialV4.ProviderType.QQ) {
    override fun getServiceName(): String = "qq"

    override fun isConnected(): Boolean = false

    /**
     * Nothing to close, since QQ is never connected.
     */
    override fun disconnect() {}
}
