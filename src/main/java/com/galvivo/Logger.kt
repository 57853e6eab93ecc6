package com.galvivo

/** The SDK logger under its short name. */
typealias Logger = com.galvivo.analytics.logger.LoggerImpl
