package com.galvivo.analytics.logger

import android.util.Log
import com.galvivo.Const
import com.galvivo.ui.LoggerContract
import com.galvivo.ui.LoggerContract.HiveLogOutputTargetType
import com.galvivo.ui.LoggerContract.HiveLogType

/**
 * The SDK's logger. Plain calls go to logcat and to the remote log, the L variants to logcat only,
 * the R variants to the remote log only. Debug and info lines reach logcat only while logging is
 * on (useLog); warnings and errors always do. It also serves the UI module's logger.
 */
object LoggerImpl : LoggerContract.Service {

    /**
     * An object's init runs on its first use, so the UI module's Logger reaches this service only
     * after LoggerImpl has been touched once.
     */
    init {
        com.galvivo.ui.Logger.setService(this)
    }

    override fun logService(type: HiveLogType, tag: String?, msg: String?, target: HiveLogOutputTargetType) {
        val priority = when (type) {
            HiveLogType.Verbose -> Log.VERBOSE
            HiveLogType.Debug -> Log.DEBUG
            HiveLogType.Info -> Log.INFO
            HiveLogType.Warning -> Log.WARN
            HiveLogType.Error -> Log.ERROR
        }
        // Logcat always gets Const.TAG, so any other tag goes into the text as a prefix. A tag
        // equal to Const.TAG is dropped so it isn't repeated. A null msg becomes empty: tag "Net"
        // with msg null gives "[Net] ".
        val text = if (tag.isNullOrEmpty() || tag == Const.TAG) msg ?: "" else "[$tag] ${msg ?: ""}"
        // Warnings and errors pass whatever logEnable says. Verbose, debug and info lines need
        // logEnable on.
        if (target != HiveLogOutputTargetType.RemoteOnly &&
            (priority >= Log.WARN || com.prilerex.hivecore.Logger.logEnable)) {
            Log.println(priority, Const.TAG, text)
        }
        if (target != HiveLogOutputTargetType.LocalOnly) {
            // This is called for every line that isn't local-only; RemoteLoggerV2 drops it while
            // remote logging is off.
            RemoteLoggerV2.log(type, text)
        }
    }

    /**
     * Every public shortcut ends here, and the target defaults to both outputs.
     */
    private fun log(type: HiveLogType, tag: String?, msg: String?, target: HiveLogOutputTargetType = HiveLogOutputTargetType.Both) =
        logService(type, tag, msg, target)

    @JvmStatic fun d(message: String?) = log(HiveLogType.Debug, null, message)
    @JvmStatic fun i(message: String?) = log(HiveLogType.Info, null, message)
    @JvmStatic fun w(message: String?) = log(HiveLogType.Warning, null, message)
    @JvmStatic fun e(message: String?) = log(HiveLogType.Error, null, message)
    @JvmStatic fun d(tag: String?, message: String?) = log(HiveLogType.Debug, tag, message)
    @JvmStatic fun i(tag: String?, message: String?) = log(HiveLogType.Info, tag, message)
    @JvmStatic fun w(tag: String?, message: String?) = log(HiveLogType.Warning, tag, message)
    @JvmStatic fun e(tag: String?, message: String?) = log(HiveLogType.Error, tag, message)

    @JvmStatic fun dL(message: String?) = log(HiveLogType.Debug, null, message, HiveLogOutputTargetType.LocalOnly)
    @JvmStatic fun iL(message: String?) = log(HiveLogType.Info, null, message, HiveLogOutputTargetType.LocalOnly)
    @JvmStatic fun wL(message: String?) = log(HiveLogType.Warning, null, message, HiveLogOutputTargetType.LocalOnly)
    @JvmStatic fun dL(tag: String?, message: String?) = log(HiveLogType.Debug, tag, message, HiveLogOutputTargetType.LocalOnly)
    @JvmStatic fun iL(tag: String?, message: String?) = log(HiveLogType.Info, tag, message, HiveLogOutputTargetType.LocalOnly)

    @JvmStatic fun dR(message: String?) = log(HiveLogType.Debug, null, message, HiveLogOutputTargetType.RemoteOnly)
    @JvmStatic fun iR(message: String?) = log(HiveLogType.Info, null, message, HiveLogOutputTargetType.RemoteOnly)
    @JvmStatic fun dR(tag: String?, message: String?) = log(HiveLogType.Debug, tag, message, HiveLogOutputTargetType.RemoteOnly)
    @JvmStatic fun iR(tag: String?, message: String?) = log(HiveLogType.Info, tag, message, HiveLogOutputTargetType.RemoteOnly)

    /** Logs an SDK API call with its parameters, named after the method that called this. */
    @JvmStatic fun apiCalledLog(tag: String?, params: String?) =
        i(tag, "[API_CALL] === ${getCallMethodName(2)} ===\n${params ?: ""}")

    /**
     * With depth 2 the name is that of apiReturnLog's caller, counted as getCallMethodName's doc
     * describes.
     */
    @JvmStatic fun apiReturnLog(tag: String?, ret: String?) =
        i(tag, "[API_RETURN] === ${getCallMethodName(2)} ===\n${ret ?: ""}")

    @JvmStatic fun apiCallbackLog(tag: String?, apiName: String?, result: String?) =
        i(tag, "[API_CALLBACK] === $apiName ===\n${result ?: ""}")

    /**
     * "Class.method" of a frame of the current stack: 1 is the method that calls this, 2 its
     * caller, and so on.
     */
    @JvmStatic fun getCallMethodName(depth: Int): String {
        // Frame 0 is this method, because the Throwable is built here.
        val stack = Throwable().stackTrace
        // A depth past the end of the stack falls back to the outermost frame.
        val frame = stack.getOrNull(depth) ?: stack.last()
        // The package and anything after the first '$' are cut, so class com.a.Foo$bar$1 with
        // method run gives "Foo.run()".
        return "${frame.className.substringAfterLast('.').substringBefore('$')}.${frame.methodName}()"
    }
}
