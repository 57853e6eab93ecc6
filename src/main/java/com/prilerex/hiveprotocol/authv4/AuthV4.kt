package com.prilerex.hiveprotocol.authv4

import com.prilerex.hiveprotocol.ProtocolApi
import com.prilerex.hiveprotocol.ProtocolResponse
import org.json.JSONObject

/**
 * The sign-in server's requests (family "authv4"). A player answer carries player_id,
 * player_token, player_name, player_img_url and did, with the player's linked accounts in data
 * [{player_id, idp_id, idp_user_id}]; a conflict (result_code 1002) adds conflict_player in the same
 * form; a blocked device or player (2xxx) adds block {title, msg, html_msg, button, action, url,
 * remaining_time, customer_button, customer_link}.
 */
abstract class AuthV4(api: String) : ProtocolApi("authv4", api) {
    /**
     * Every authv4 request shares this response type.
     */
    override val response = AuthV4Response()

    class AuthV4Response : ProtocolResponse() {
        // These fields hold the values from the last setBlacklistData call; until then they are ""
        // and 0.
        var blockTitle: String = ""
        var blockMsg: String = ""
        var blockHtmlMsg: String = ""
        var blockButton: String = ""
        var blockAction: Int = 0
        var blockUrl: String = ""
        var remainingTime: Int = 0
        var blockCustomerButton: String = ""
        var blockCustomerLink: String = ""

        /** Fills the block fields from the answer; false when it carries none. */
        fun setBlacklistData(): Boolean {
            val block: JSONObject = contentJSONObject.optJSONObject("block") ?: return false
            blockTitle = block.optString("title")
            blockMsg = block.optString("msg")
            blockHtmlMsg = block.optString("html_msg")
            blockButton = block.optString("button")
            // action and remaining_time read 0 when absent or not a number.
            blockAction = block.optInt("action")
            blockUrl = block.optString("url")
            remainingTime = block.optInt("remaining_time")
            blockCustomerButton = block.optString("customer_button")
            blockCustomerLink = block.optString("customer_link")
            return true
        }
    }
}

/**
 * Each class only names its api. The family and response come from AuthV4, and the address is
 * base/authv4/<api>.
 */
class Blacklist : AuthV4("blacklist")
class Connect : AuthV4("connect")
class CustomAuthConnect : AuthV4("custom_auth_connect")
class CustomAuthSignInIdp : AuthV4("custom_auth_signin_idp")
class Disconnect : AuthV4("disconnect")
class GetAuthIdp : AuthV4("get_auth_idp")
class GetAuthIdpToken : AuthV4("get_auth_idp_token")
class GetHiveTalkPlusLoginToken : AuthV4("get_hivetalkplus_login_token")
class GetIdpUid : AuthV4("get_idp_uid")
class GetPolicy : AuthV4("get_policy")
class Idp : AuthV4("idp")
class IsGamerId : AuthV4("is_gamer_id")
class PlayerDelete : AuthV4("player_delete")
class SelectIdp : AuthV4("select_idp")
class SignIn : AuthV4("signin")
class SignInIdp : AuthV4("signin_idp")
class SignInPlayer : AuthV4("signin_player")
