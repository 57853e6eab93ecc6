package com.galvivo.ui.devicemanagement.model

import java.io.Serializable

/**
 * One registered device of the player: its name, the date it was added and the server's seq for
 * it. Two entries with the same seq are the same device, so a renamed copy replaces its entry.
 */
class DeviceInfo(val deviceName: String, val addDate: String, val seq: String?) : Serializable {
    /**
     * Equality is by seq alone, so name and date don't matter. Two entries with a null seq are
     * equal.
     */
    override fun equals(other: Any?): Boolean = other is DeviceInfo && other.seq == seq

    override fun hashCode(): Int = seq?.hashCode() ?: 0
}
