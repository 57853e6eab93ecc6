package com.galvivo.iapv4.xiaomi

import com.galvivo.iapv4.UnsupportedMarketAdapter

/** Xiaomi App Store: no store SDK in this build, so every call answers not supported. */
object XiaomiStore : UnsupportedMarketAdapter()
