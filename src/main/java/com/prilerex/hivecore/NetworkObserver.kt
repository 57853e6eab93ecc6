package com.prilerex.hivecore

/**
 * Hands every finished network call to one observer (the analytics response logger).
 */
object NetworkObserver {
    fun attach(observer: (Response) -> Unit) {
        // This replaces any observer already attached; only one is kept.
        Network.observer = observer
    }

    fun detach(observer: (Response) -> Unit) {
        // Pass the same function object that attach got. Another lambda with the same body is not
        // equal and leaves the observer attached.
        if (Network.observer == observer) Network.observer = null
    }
}
