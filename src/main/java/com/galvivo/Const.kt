package com.galvivo

/**
 * Hive 전체에서 사용하는 Const
 */
@Suppress("UNUSED")
object Const {
    /**
     * Shared log tag for the whole SDK.
     */
    const val TAG = "Hive"

    /**
     * NOTE: GCPSDK 새로운 버전 배포해야 하는 경우, 이 버전을 변경해주세요.
     */
    const val HIVE_SDK_VERSION = "4.16.3.2"
}
