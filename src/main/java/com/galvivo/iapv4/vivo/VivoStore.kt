package com.galvivo.iapv4.vivo

import com.galvivo.iapv4.UnsupportedMarketAdapter

/** VIVO App Store: no store SDK in this build, so every call answers not supported. */
object VivoStore : UnsupportedMarketAdapter()
