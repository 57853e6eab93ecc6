package com.prilerex.hivecore

/**
 * The transport outcome of a network call. isFailure and isSuccess read both as properties and as
 * functions.
 */
data class Result(var code: Code, var message: String? = null) {

    /**
     * Renamed so the getter doesn't clash with isSuccess() below, which has the same JVM
     * signature.
     */
    @get:JvmName("isSuccessValue")
    val isSuccess: Boolean
        get() = code == Code.Success

    @get:JvmName("isFailureValue")
    val isFailure: Boolean
        get() = !isSuccess

    fun isSuccess(): Boolean = isSuccess

    fun isFailure(): Boolean = isFailure

    enum class Code {
        Success,
        Failed,
        InvalidParameters,
        Timeout,
        Unknown
    }
}
