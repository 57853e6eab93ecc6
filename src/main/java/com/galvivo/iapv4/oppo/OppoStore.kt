package com.galvivo.iapv4.oppo

import com.galvivo.iapv4.UnsupportedMarketAdapter

/** OPPO App Market: no store SDK in this build, so every call answers not supported. */
object OppoStore : UnsupportedMarketAdapter()
