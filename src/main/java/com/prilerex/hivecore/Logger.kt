package com.prilerex.hivecore

import android.util.Log

/**
 * The core module's logger. Core lines (coreLog) print only while core logging is on, debug lines
 * only while logging is on; warnings and errors always print.
 */
object Logger {
    private const val TAG = "HiveCore"

    /**
     * The priorities are android.util.Log levels, so coreLog can compare them with Log.WARN.
     */
    enum class LogType(val priority: Int) {
        Debug(Log.DEBUG),
        Info(Log.INFO),
        Warning(Log.WARN),
        Error(Log.ERROR)
    }

    /**
     * Both flags start off, so debug and core lines stay silent until they are enabled.
     */
    private var _logEnable = false
    private var _coreLogEnable = false

    val logEnable: Boolean
        get() = _logEnable

    val coreLogEnable: Boolean
        get() = _coreLogEnable

    fun setLogEnable(enable: Boolean) {
        _logEnable = enable
    }

    fun setCoreLogEnable(enable: Boolean) {
        _coreLogEnable = enable
    }

    fun coreLog(msg: String, type: LogType = LogType.Debug) {
        // Warning and Error lines pass even when core logging is off.
        if (_coreLogEnable || type.priority >= Log.WARN) Log.println(type.priority, TAG, msg)
    }

    fun d(msg: String) {
        if (_logEnable) Log.d(TAG, msg)
    }

    fun w(msg: String) {
        Log.w(TAG, msg)
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }
}
