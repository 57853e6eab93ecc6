package com.galvivo.iapv4.onestoreapi4

import com.galvivo.iapv4.UnsupportedMarketAdapter

/** OneStore(API v4): no store SDK in this build, so every call answers not supported. */
object OneStoreApi4 : UnsupportedMarketAdapter()
