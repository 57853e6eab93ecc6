/*
 * Routes UI-module log calls to a service logger that is supplied later through setService. Each
 * level (verbose, debug, info, warning, error) comes in three families. Plain names log to both
 * targets, an "L" suffix logs locally only, and an "R" suffix logs remotely only. Every
 * single-argument form reuses the two-argument form with this module's tag.
 */
package com.galvivo.ui

import com.galvivo.ui.LoggerContract.HiveLogOutputTargetType
import com.galvivo.ui.LoggerContract.HiveLogType

object Logger : com.galvivo.ui.LoggerContract.UI {

    /**
     * The default tag for single-argument calls.
     */
    private const val TAG: String = "[HIVE UI]"

    /**
     * Stays null until setService runs, and until then every log call is silently dropped.
     */
    private var serviceLogger: LoggerContract.Service? = null

    /**
     * Replaces any earlier logger, and later calls go only to the new one.
     */
    override fun setService(service: LoggerContract.Service) {
        serviceLogger = service
    }

    /**
     * Single-argument forms only add the default tag, so routing is decided in the two-argument
     * forms.
     */
    fun v(msg: String?) {
        v(TAG, msg)
    }

    fun d(msg: String?) {
        d(TAG, msg)
    }

    fun i(msg: String?) {
        i(TAG, msg)
    }

    fun w(msg: String?) {
        w(TAG, msg)
    }

    fun e(msg: String?) {
        e(TAG, msg)
    }

    /**
     * Both sends the message to local output and to the remote target.
     */
    fun v(tag: String?, msg: String?) {
        serviceLogger?.logService(HiveLogType.Verbose, tag, msg, HiveLogOutputTargetType.Both)
    }

    fun d(tag: String?, msg: String?) {
        serviceLogger?.logService(HiveLogType.Debug, tag, msg, HiveLogOutputTargetType.Both)
    }

    fun i(tag: String?, msg: String?) {
        serviceLogger?.logService(HiveLogType.Info, tag, msg, HiveLogOutputTargetType.Both)
    }

    fun w(tag: String?, msg: String?) {
        serviceLogger?.logService(HiveLogType.Warning, tag, msg, HiveLogOutputTargetType.Both)
    }

    fun e(tag: String?, msg: String?) {
        serviceLogger?.logService(HiveLogType.Error, tag, msg, HiveLogOutputTargetType.Both)
    }

    /**
     * The "L" forms, such as FileStorage's warnings, send the message to local output only.
     */
    fun vL(msg: String?) {
        vL(TAG, msg)
    }

    fun dL(msg: String?) {
        dL(TAG, msg)
    }

    fun iL(msg: String?) {
        iL(TAG, msg)
    }

    fun wL(msg: String?) {
        wL(TAG, msg)
    }

    fun eL(msg: String?) {
        eL(TAG, msg)
    }

    fun vL(tag: String?, msg: String?) {
        serviceLogger?.logService(HiveLogType.Verbose, tag, msg, HiveLogOutputTargetType.LocalOnly)
    }

    fun dL(tag: String?, msg: String?) {
        serviceLogger?.logService(HiveLogType.Debug, tag, msg, HiveLogOutputTargetType.LocalOnly)
    }

    fun iL(tag: String?, msg: String?) {
        serviceLogger?.logService(HiveLogType.Info, tag, msg, HiveLogOutputTargetType.LocalOnly)
    }

    fun wL(tag: String?, msg: String?) {
        serviceLogger?.logService(HiveLogType.Warning, tag, msg, HiveLogOutputTargetType.LocalOnly)
    }

    fun eL(tag: String?, msg: String?) {
        serviceLogger?.logService(HiveLogType.Error, tag, msg, HiveLogOutputTargetType.LocalOnly)
    }

    /**
     * The "R" forms skip local output and send only to the remote target.
     */
    fun vR(msg: String?) {
        vR(TAG, msg)
    }

    fun dR(msg: String?) {
        dR(TAG, msg)
    }

    fun iR(msg: String?) {
        iR(TAG, msg)
    }

    fun wR(msg: String?) {
        wR(TAG, msg)
    }

    fun eR(msg: String?) {
        eR(TAG, msg)
    }

    fun vR(tag: String?, msg: String?) {
        serviceLogger?.logService(HiveLogType.Verbose, tag, msg, HiveLogOutputTargetType.RemoteOnly)
    }

    fun dR(tag: String?, msg: String?) {
        serviceLogger?.logService(HiveLogType.Debug, tag, msg, HiveLogOutputTargetType.RemoteOnly)
    }

    fun iR(tag: String?, msg: String?) {
        serviceLogger?.logService(HiveLogType.Info, tag, msg, HiveLogOutputTargetType.RemoteOnly)
    }

    fun wR(tag: String?, msg: String?) {
        serviceLogger?.logService(HiveLogType.Warning, tag, msg, HiveLogOutputTargetType.RemoteOnly)
    }

    fun eR(tag: String?, msg: String?) {
        serviceLogger?.logService(HiveLogType.Error, tag, msg, HiveLogOutputTargetType.RemoteOnly)
    }
}
