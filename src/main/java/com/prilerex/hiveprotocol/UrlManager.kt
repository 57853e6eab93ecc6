package com.prilerex.hiveprotocol

import com.prilerex.hivecore.Configuration

/**
 * Addresses of the SDK's servers and web pages. The base address is the core Configuration's
 * mirrorUrl followed by the zone (real, sandbox, test, dev), or the mirrorUrl alone when
 * isMirrorUrlDirect is set. Without a mirrorUrl no address is formed and requests fail as network
 * errors.
 */
object UrlManager {

    /**
     * The address is recomputed on every read, so Configuration changes apply to the next address.
     */
    private val base: String
        get() {
            // Spaces and trailing slashes are dropped. Example: mirrorUrl "h/ " with zone value
            // "sandbox" gives "h/sandbox".
            val mirror = Configuration.mirrorUrl?.trim()?.trimEnd('/') ?: ""
            return if (mirror.isEmpty() || Configuration.isMirrorUrlDirect) mirror else "$mirror/${Configuration.zone.value}"
        }

    /**
     * With an empty base this gives "/family/api", a path without a host.
     */
    internal fun api(family: String, api: String): String = "$base/$family/$api"

    /**
     * Web pages sit under "web/" on the same base, so they follow the same zone.
     */
    private fun web(page: String): String = "$base/web/$page"

    object AuthV4 {
        val viewIdp: String get() = web("authv4/idp")
        val viewSelectIdp: String get() = web("authv4/select_idp")
        val viewTerms: String get() = web("authv4/terms")
    }

    object Chatbot {
        val chat: String get() = web("chatbot/chat")
    }

    object CommunityWeb {
        val view: String get() = web("community/view")
    }

    object CustomerCenter {
        val inquiry: String get() = web("customer/inquiry")
    }

    object SocialFriendWeb {
        val message: String get() = web("social/message")
    }

    object SocialWeb {
        val home: String get() = web("social/home")
        val game: String get() = web("social/game")
        val profile: String get() = web("social/profile")
        val guestAcquire: String get() = web("social/guest/acquire")
        val guestBind: String get() = web("social/guest/bind")
        val undefinedRequest: String get() = web("social/request")
    }
}
