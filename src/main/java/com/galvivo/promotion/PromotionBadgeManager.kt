package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.base.Property
import org.json.JSONObject

/**
 * Remembers when each content was last opened, per badge target, so that the badge request can
 * tell the server which contents the user has already seen.
 */
internal object PromotionBadgeManager {

    private fun load(target: Promotion.PromotionBadgeTarget): JSONObject =
        runCatching { JSONObject(Property.INSTANCE.getValue(target.promotionKey, "{}")) }.getOrDefault(JSONObject())

    fun memorizeContentsRequest(target: Promotion.PromotionBadgeTarget, contentsKey: String) {
        // Seconds since the epoch; opening the same contentsKey again overwrites its earlier time.
        val requested = load(target).put(contentsKey, System.currentTimeMillis() / 1000)
        Property.INSTANCE.setValue(target.promotionKey, requested.toString())
        // Written out right after each change.
        Property.INSTANCE.writeProperties()
    }

    /** {"news": {contentsKey: unix time}, "notice": {...}, ...} */
    fun requestedContents(): JSONObject {
        val json = JSONObject()
        for (target in Promotion.PromotionBadgeTarget.values()) {
            json.put(target.value, load(target))
        }
        return json
    }
}
