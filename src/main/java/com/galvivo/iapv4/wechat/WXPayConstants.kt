package com.galvivo.iapv4.wechat

/** WeChat Pay signature settings. */
object WXPayConstants {
    enum class SignType { MD5, HMACSHA256 }

    /**
     * generateSignature always leaves this field out, so a map that already holds a sign can be
     * signed again.
     */
    const val FIELD_SIGN = "sign"
}
