package com.galvivo.iapv4.onestore

import com.galvivo.iapv4.UnsupportedMarketAdapter

/** OneStore: no store SDK in this build, so every call answers not supported. */
object OneStore : UnsupportedMarketAdapter()
