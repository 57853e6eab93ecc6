package com.galvivo.push.adm

/**
 * The messages that Amazon Device Messaging delivered while the app was in the background, for
 * ADM to show once the app is back. The ADM stand-in (stubs/) supports no device, so no message
 * arrives in this build.
 */
object ADMMessageHandler {
    /**
     * This starts true, so messages that arrive before the first setInBackground call are kept as
     * missed.
     */
    private var inBackground = true
    private val missedMessages = ArrayList<String>()

    /** A message received: kept as missed while the app is in the background. */
    @Synchronized
    fun onMessage(message: String) {
        if (inBackground) missedMessages.add(message)
    }

    @Synchronized
    fun setInBackground(inBackground: Boolean) {
        this.inBackground = inBackground
    }

    @Synchronized
    fun getNumberOfMissedMessages(): Int = missedMessages.size

    /** The last missed message; the missed messages are cleared. */
    @Synchronized
    fun getMostRecentMissedMessage(): String {
        // Returns an empty string when nothing was missed. Older missed messages are dropped here,
        // not returned.
        val message = missedMessages.lastOrNull() ?: ""
        missedMessages.clear()
        return message
    }
}
