/*
 * Builds, sends and interprets the AuthV4, profile, membership and provision server calls. Each
 * request function fills a Protocol<T> with common app and device values taken from Property,
 * ConfigurationImpl and Android, then adds its own fields. It then either passes a lambda to
 * protocol.request or, in the suspend variants, awaits protocol.request() and casts the result.
 * Every response is reduced to a ResultAPI by the shared toResultAPI mapping, which works from the
 * server's numeric result code. Provision responses also turn their maintenance arrays into
 * AuthV4MaintenanceInfo lists through getMaintenanceInfoList. A failure while setting parameters
 * is only logged, and the request is still sent with whatever was set before the failure.
 */
package com.galvivo.authv4

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Base64

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys.*
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.authv4.AuthV4.AuthV4Response
import com.prilerex.hiveprotocol.authv4.Blacklist
import com.prilerex.hiveprotocol.authv4.Connect
import com.prilerex.hiveprotocol.authv4.CustomAuthConnect
import com.prilerex.hiveprotocol.authv4.CustomAuthSignInIdp
import com.prilerex.hiveprotocol.authv4.Disconnect
import com.prilerex.hiveprotocol.authv4.GetAuthIdp
import com.prilerex.hiveprotocol.authv4.GetAuthIdpToken
import com.prilerex.hiveprotocol.authv4.GetHiveTalkPlusLoginToken
import com.prilerex.hiveprotocol.authv4.GetIdpUid
import com.prilerex.hiveprotocol.authv4.GetPolicy
import com.prilerex.hiveprotocol.authv4.Idp
import com.prilerex.hiveprotocol.authv4.IsGamerId
import com.prilerex.hiveprotocol.authv4.PlayerDelete
import com.prilerex.hiveprotocol.authv4.SelectIdp
import com.prilerex.hiveprotocol.authv4.SignIn
import com.prilerex.hiveprotocol.authv4.SignInIdp
import com.prilerex.hiveprotocol.authv4.SignInPlayer
import com.prilerex.hiveprotocol.membership.GetSession
import com.prilerex.hiveprotocol.membership.Membership.MembershipResponse
import com.prilerex.hiveprotocol.profileapi.GetPlayer
import com.prilerex.hiveprotocol.profileapi.ProfileApi.ProfileApiResponse
import com.prilerex.hiveprotocol.profileapi.Upload
import com.prilerex.hiveprotocol.profileapi.UploadFile
import com.prilerex.hiveprotocol.provision.AddDownload
import com.prilerex.hiveprotocol.provision.AddSetInfo
import com.prilerex.hiveprotocol.provision.GetAgreement
import com.prilerex.hiveprotocol.provision.GetBlockedCountry
import com.prilerex.hiveprotocol.provision.GetMaintenance
import com.prilerex.hiveprotocol.provision.GetWhitelistDomain
import com.prilerex.hiveprotocol.provision.Integration
import com.prilerex.hiveprotocol.provision.MetadataInitInteraction
import com.prilerex.hiveprotocol.provision.Provision.ProvisionResponse
import com.galvivo.AuthV4.AuthV4MaintenanceActionType
import com.galvivo.AuthV4.AuthV4MaintenanceExtraButton
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.AuthV4.AuthV4MaintenanceListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProfileInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.AuthV4.TAG
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util

import java.util.TimeZone
import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton with no per-call state: every function builds a fresh Protocol, so calls can overlap.
 * The only shared mutable values are ioDispatcher and the latch holder GetIdpUidCountDown.
 */
internal object AuthV4Network {

    /**
     * Used solely by the callback overload of getMetadataInitInteraction, to run the suspend
     * request off the caller's thread.
     */
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * These four extensions let callers write response.toResultAPI() on any of the four response
     * families. Each one forwards the same result, resultCode and resultMsg triple to the private
     * mapper, so all families share one code table.
     */
    fun AuthV4Response.toResultAPI(): ResultAPI {
        return toResultAPI(result, resultCode, resultMsg)
    }

    fun ProvisionResponse.toResultAPI(): ResultAPI {
        return toResultAPI(result, resultCode, resultMsg)
    }

    fun ProfileApiResponse.toResultAPI(): ResultAPI {
        return toResultAPI(result, resultCode, resultMsg)
    }

    fun MembershipResponse.toResultAPI(): ResultAPI {
        return toResultAPI(result, resultCode, resultMsg)
    }

    @JvmName("toResultAPIOf")
    fun toResultAPI(response: AuthV4Response): ResultAPI = response.toResultAPI()

    /**
     * A transport-level failure (result.isFailure) becomes NETWORK / AuthV4NetworkError with the
     * transport message, whatever resultCode holds. Only a completed exchange goes on to the code
     * table, and that branch keeps the server's resultMsg.
     */
    private fun toResultAPI(result: com.prilerex.hivecore.Result, resultCode: Int, resultMsg: String): ResultAPI {
        return if (result.isFailure) {
            ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4NetworkError, result.message)
        } else {
            // The code range (resultCode / 1000) selects the ResultAPI category
            val (result, code) =
                when (resultCode / 1000) {
                    // Kotlin integer division truncates toward zero. For example, resultCode 1002
                    // gives 1 and lands in the second branch, while 999 gives 0 and lands here. A
                    // negative code such as -5 also gives 0, so it ends up here as RESPONSE_FAIL.
                    // Thousands groups with no branch, such as 3xxx, 5xxx, 6xxx and 9xxx and
                    // above, fall to the final else.
                    0 ->
                        when (resultCode) {
                            // Within the 0–999 group only an exact 0 counts as success; any other
                            // value, for example 12, is a server response error.
                            0       -> Pair(ResultAPI.SUCCESS, ResultAPI.Code.Success)
                            else    -> Pair(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ServerResponseError)
                        }
                    // Inside the 1xxx group, 1002 alone is a player conflict; every other 1xxx
                    // code, for example 1001, is reported as AUTHORIZED / AuthV4AlreadyAuthorized.
                    1 ->
                        when (resultCode) {
                            1002     ->  Pair(ResultAPI.CONFLICT_PLAYER, ResultAPI.Code.AuthV4ConflictPlayer)
                            else     ->  Pair(ResultAPI.AUTHORIZED, ResultAPI.Code.AuthV4AlreadyAuthorized)
                        }
                    // Two 2xxx codes report SUCCESS, and 2300 carries the RefundUser code so
                    // callers can tell it apart from a plain success. Every other 2xxx code, for
                    // example 2001, becomes BLACKLIST, which is what later drives the blacklist
                    // popup path.
                    2 ->
                        when (resultCode) {
                            2004    -> Pair(ResultAPI.SUCCESS, ResultAPI.Code.Success)
                            2300    -> Pair(ResultAPI.SUCCESS, ResultAPI.Code.RefundUser)
                            else    -> Pair(ResultAPI.BLACKLIST, ResultAPI.Code.AuthV4UserInBlacklist)
                        }
                    // Only 4002 maps to INVALID_PARAM / AuthV4InvalidCertification; the rest of
                    // the 4xxx range is a generic server response error.
                    4 ->
                        when(resultCode) {
                            4002    -> Pair(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidCertification)
                            else    -> Pair(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ServerResponseError)
                        }
                    // The whole 7xxx range maps to INVALID_SESSION without checking the exact
                    // code, so 7000 and 7999 give the same result.
                    7 ->
                        Pair(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4InvalidSession)
                    // 8005 is the one success code in the 8xxx range; any other 8xxx, for example
                    // 8001, is a server response error.
                    8 ->
                        when(resultCode) {
                            8005     -> Pair(ResultAPI.SUCCESS, ResultAPI.Code.Success)
                            else    -> Pair(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ServerResponseError)
                        }
                    else -> Pair(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ServerResponseError)
                }

            // Here `result` is the category taken from the destructured Pair and shadows the
            // hivecore Result parameter; the server message is passed through unchanged.
            ResultAPI(result, code, resultMsg)
        }
    }

    /**
     * Returns null whenever setBlacklistData() reports false, and callers use that null to skip
     * the popup. When it is true, the block* fields filled on the response are copied into an
     * internal maintenance record. An unknown or missing blockAction falls back to EXIT, and the
     * two empty strings fill the positions that follow remainingTime.
     */
    fun AuthV4Response.getBlacklistData(): AuthV4Impl.AuthV4MaintenanceInfoInternal? {
        return if (setBlacklistData()) {
            AuthV4Impl.AuthV4MaintenanceInfoInternal(
                blockTitle, blockMsg, blockHtmlMsg, blockButton,
                AuthV4MaintenanceActionType.findValue(blockAction) ?: AuthV4MaintenanceActionType.EXIT,
                blockUrl, remainingTime, "", "", blockCustomerButton, blockCustomerLink)
        } else null
    }

    /**
     * The popup cannot be drawn until a host activity exists, so HiveUiActivity is launched first
     * and the dialog is built in its onCreate callback. The requested orientation follows the most
     * recent activity, so the popup opens the same way round as the game. Without blacklist data,
     * the listener is called at once with a default ResultAPI and null, and no UI is shown.
     */
    fun AuthV4Response.showBlacklistDialog(resultApi:ResultAPI, listener: AuthV4MaintenanceListener) {
        val authV4MaintenanceInfoInternal = getBlacklistData()

        if (authV4MaintenanceInfoInternal != null) {
            val intent = Intent()
            // The SENSOR_ variants keep the popup in the chosen orientation while still letting
            // the device flip it 180 degrees.
            val orientation =
                if (Util.isPortrait(HiveActivity.recentActivity)) {
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }
            // HiveUiActivity reads this extra to fix its orientation before it shows any content.
            intent.putExtra("hive_ui_activity_orientation", orientation)
            HiveUiActivity.launch(HiveActivity.recentActivity, intent, object : OnActivityLifecycle() {
                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    // The activity passed in is the freshly created HiveUiActivity, not
                    // HiveActivity.recentActivity, so the popup is attached to its own host;
                    // resultApi is forwarded to the listener unchanged.
                    AuthV4Impl.showMaintenancePopup(activity, authV4MaintenanceInfoInternal, listener, resultApi)
                }
            })
        } else {
            /* No blacklist data */
            listener.onAuthV4Maintenance(ResultAPI(), null)
        }
    }

    /**
     * An empty array gives an empty list. Entries that are not JSON objects are skipped by
     * optJSONObject. Because each add happens inside the try, an entry that throws partway through
     * is logged and dropped entirely, never added half-filled, while later entries are still
     * processed.
     */
    fun ProvisionResponse.getMaintenanceInfoList(maintenanceInfoJSONArray: JSONArray): java.util.ArrayList<AuthV4MaintenanceInfo> {
        val authV4MaintenanceInfoArrayList = arrayListOf<AuthV4MaintenanceInfo>()

        val maintenanceInfoListSize = maintenanceInfoJSONArray.length()

        if (maintenanceInfoListSize > 0) {
            for (i in 0 until maintenanceInfoListSize) {
                val maintenanceInfo = maintenanceInfoJSONArray.optJSONObject(i) ?: continue
                var title: String = ""
                var message: String = ""
                var button: String = ""
                var action: AuthV4MaintenanceActionType = AuthV4MaintenanceActionType.DONE
                var url: String = ""
                var remainingTime: Int = 0
                var startDate: String = ""
                var endDate: String = ""

                try {
                    title = maintenanceInfo.optString("title")
                    message = maintenanceInfo.optString("message")
                    button = maintenanceInfo.optString("button")
                    // optInt yields 0 for a missing or non-numeric action; if findValue has no
                    // match for the resulting value, the entry defaults to DONE.
                    action = AuthV4MaintenanceActionType.findValue(maintenanceInfo.optInt("action")) ?: AuthV4MaintenanceActionType.DONE
                    url = maintenanceInfo.optString("url")
                    // optInt also returns 0 when remaining_time is missing, so an absent countdown
                    // and a zero countdown look the same to callers.
                    remainingTime = maintenanceInfo.optInt("remaining_time")
                    startDate = maintenanceInfo.optString("start_date")
                    endDate = maintenanceInfo.optString("end_date")

                    // isNull is true both for a missing key and for an explicit JSON null, so
                    // either case takes the plain constructor. getJSONArray throws when the value
                    // is present but is not an array, and the catch below then drops the whole
                    // maintenance entry.
                    if (!maintenanceInfo.isNull("button_list")) {
                        val buttonListJsonArray: JSONArray? = maintenanceInfo.getJSONArray("button_list")

                        // An empty button_list, length 0, is treated the same as an absent one and
                        // produces an entry with no extra-button list.
                        if(buttonListJsonArray != null && buttonListJsonArray.length() >= 1) {
                            val buttonList = arrayListOf<AuthV4MaintenanceExtraButton>()
                            val buttonListSize = buttonListJsonArray.length()

                            if (buttonListSize > 0) {
                                for (j in 0 until buttonListSize) {
                                    // Unlike the outer loop, getJSONObject throws on a non-object
                                    // element instead of skipping it. One bad button therefore
                                    // discards the entire maintenance entry through the
                                    // surrounding catch.
                                    val buttonInfo = buttonListJsonArray.getJSONObject(j) ?: continue

                                    // The same fallback applies to extra buttons: a missing or
                                    // unmatched action becomes DONE, while url and button text
                                    // default to empty strings through optString.
                                    val buttonAction = AuthV4MaintenanceActionType.findValue(buttonInfo.optInt("action")) ?: AuthV4MaintenanceActionType.DONE
                                    val buttonUrl = buttonInfo.optString("url")
                                    val buttonName = buttonInfo.optString("button")
                                    buttonList.add(AuthV4MaintenanceExtraButton(buttonAction , buttonUrl, buttonName))
                                }
                            }

                            // The extra-button list is passed only through this nine-argument
                            // form; the eight-argument form used in the other branches leaves the
                            // buttons to the constructor's default.
                            authV4MaintenanceInfoArrayList.add(AuthV4MaintenanceInfo(title, message, button, action, url, remainingTime, startDate, endDate, buttonList))
                        } else {
                            authV4MaintenanceInfoArrayList.add(AuthV4MaintenanceInfo(title, message, button, action, url, remainingTime, startDate, endDate))
                        }
                    } else {
                        authV4MaintenanceInfoArrayList.add(AuthV4MaintenanceInfo(title, message, button, action, url, remainingTime, startDate, endDate))
                    }
                } catch (e: Exception) {
                    // The exception is logged and the loop moves on to the next index, so one
                    // malformed entry cannot abort the whole maintenance list.
                    LoggerImpl.w(TAG, "ResponseProvisionMaintenance data exception: $e")
                }
            }
        }

        return authV4MaintenanceInfoArrayList
    }

    /**
     * @param playerInfo          : player information
     * @param callback            : result callback
     */
    fun blacklist(playerInfo: PlayerInfo?, callback: (ResultAPI, Blacklist?, AuthV4MaintenanceInfo?) -> Unit) {
        // playerInfo is optional. Without it, no player_id parameter and no Authorization header
        // are set, so the request identifies only the app and the device. The callback's third
        // argument is always null here.
        val protocol = Protocol<Blacklist>()
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        try {
            // This common block of app, device and language fields is repeated by most requests
            // below. If any setParam throws, the fields after it are skipped, the exception is
            // logged, and the request is still sent.
            protocol.setParam(KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(KEY_did, did)
            // The SDK version is a string literal here and in most requests. getAuthIdpToken and
            // getAuthIdp read Configuration.sdkVersion instead.
            protocol.setParam(KEY_sdk_version, "4.16.3.2")
            protocol.setParam(KEY_os_version, Android.getOSVersion())
            protocol.setParam(KEY_os_api_level, Android.getOSVersionCode())
            protocol.setParam(KEY_os, com.prilerex.hivecore.Platform.getPlatform())
            protocol.setParam(KEY_device_model, Android.getDeviceModel())
            protocol.setParam(KEY_country, Android.getCountry())
            protocol.setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())
            if (playerInfo != null) {
                protocol.setParam(KEY_player_id, playerInfo.playerId)
                protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
            }
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "[AuthV4Network] blacklist Exception: $e")
        }
        // The callback receives the mapped ResultAPI together with the raw Blacklist protocol, so
        // callers can read response fields such as the block* data used by getBlacklistData.
        protocol.request { blacklist ->
            callback(blacklist.response.toResultAPI(), blacklist, null)
        }
    }

    /**
     * @param playerInfo          : player information
     * @param provider            : information object of the user that is logged
     * @param callback            : result callback
     */
    fun connect(playerInfo: PlayerInfo, provider: AuthV4ProviderAdapter,
                callback: (ResultAPI, Connect?, PlayerInfo?) -> Unit) {
        // Links the provider's account to an existing player. The IDP id, user id, token and app
        // id come from the provider adapter, and the player token goes in the Authorization
        // header. The callback's PlayerInfo argument is always null, so any player details must be
        // read from the returned Connect object.
        val protocol = Protocol<Connect>()
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        try {
            protocol.setParam(KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(KEY_did, did)
            protocol.setParam(KEY_sdk_version, "4.16.3.2")
            protocol.setParam(KEY_os_version, Android.getOSVersion())
            protocol.setParam(KEY_os_api_level, Android.getOSVersionCode())
            protocol.setParam(KEY_os, com.prilerex.hivecore.Platform.getPlatform())
            protocol.setParam(KEY_device_model, Android.getDeviceModel())
            protocol.setParam(KEY_country, Android.getCountry())
            protocol.setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())
            protocol.setParam(KEY_idp_id, provider.idpType.value)
            protocol.setParam(KEY_idp_user_id, provider.userId)
            protocol.setParam(KEY_idp_token, provider.userToken)
            protocol.setParam(KEY_player_id, playerInfo.playerId)
            protocol.setParam(KEY_idp_appid, provider.idpAppId)
            protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
            // The two play-games fields are added only when three conditions hold together: the
            // GOOGLE provider type, androidOnPc, and canAccessGoogleGamesV2(). Otherwise the keys
            // are left out of the request.
            if (provider.idpType == ProviderType.GOOGLE && ConfigurationImpl.androidOnPc && ConfigurationImpl.canAccessGoogleGamesV2()) {
                protocol.setParam(KEY_pgs_player_id, provider.pgsPlayerIdWithGoogleV2)
                protocol.setParam(KEY_pgs_code, provider.pgsServerAccessCodeWithGoogleV2)
            }
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "[AuthV4Network] connect Exception: $e")
        }
        protocol.request { connect ->
            callback(connect.response.toResultAPI(), connect, null)
        }
    }

    /**
     * @param playerInfo          : player information
     * @param authKey             : custom auth key
     * @param callback            : result callback
     */
    fun customAuthConnect(playerInfo: PlayerInfo, authKey: String,
                          callback: (ResultAPI, CustomAuthConnect?, PlayerInfo?, String?) -> Unit)  {
        // Unlike connect, this sends ConfigurationImpl.hiveCountry under the hive_country key
        // instead of the device country, and it identifies the account by the custom auth key
        // rather than by IDP fields. Both trailing callback arguments are always null.
        val protocol = Protocol<CustomAuthConnect>()
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        try {
            protocol.setParam(KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(KEY_did, did)
            protocol.setParam(KEY_sdk_version, "4.16.3.2")
            protocol.setParam(KEY_os_version, Android.getOSVersion())
            protocol.setParam(KEY_os_api_level, Android.getOSVersionCode())
            protocol.setParam(KEY_os, com.prilerex.hivecore.Platform.getPlatform())
            protocol.setParam(KEY_device_model, Android.getDeviceModel())
            protocol.setParam(KEY_hive_country, ConfigurationImpl.hiveCountry)
            protocol.setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())
            protocol.setParam(KEY_player_id, playerInfo.playerId)
            protocol.setParam(KEY_custom_auth_key, authKey)
            protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "[AuthV4Network] customAuthConnect Exception: $e")
        }
        protocol.request { customAuthConnect ->
            callback(customAuthConnect.response.toResultAPI(), customAuthConnect, null, null)
        }
    }

    /**
     * <p>
     *     Disconnects the linked IDP from the player.
     * </p>
     *
     * @param playerInfo          : player information
     * @param providerInfo        : information object of the user that is logged
     * @param callback            : result callback
     */
    fun disconnect(playerInfo: PlayerInfo, providerInfo: ProviderInfo,
                   callback: (ResultAPI, Disconnect?) -> Unit){
        // The IDP id sent here is providerInfo.providerName and the user id is
        // providerInfo.providerUserId, taken from the stored ProviderInfo rather than from a live
        // provider adapter as in connect.
        val protocol = Protocol<Disconnect>()
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        try {
            protocol.setParam(KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(KEY_did, did)
            protocol.setParam(KEY_sdk_version, "4.16.3.2")
            protocol.setParam(KEY_os_version, Android.getOSVersion())
            protocol.setParam(KEY_os_api_level, Android.getOSVersionCode())
            protocol.setParam(KEY_os, com.prilerex.hivecore.Platform.getPlatform())
            protocol.setParam(KEY_device_model, Android.getDeviceModel())
            protocol.setParam(KEY_country, Android.getCountry())
            protocol.setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())
            protocol.setParam(KEY_idp_id, providerInfo.providerName)
            protocol.setParam(KEY_idp_user_id, providerInfo.providerUserId)
            protocol.setParam(KEY_player_id, playerInfo.playerId)
            protocol.setParam(KEY_idp_appid, providerInfo.providerAppId)
            protocol.setHeader(KEY_Authorization, playerInfo.playerToken)

        } catch (e: Exception) {
            LoggerImpl.w(TAG, "[AuthV4Network] disconnect Exception: $e")
        }
        protocol.request { disconnect ->
            callback(disconnect.response.toResultAPI(), disconnect)
        }
    }

    /**
     * A single mutable latch slot shared by every caller in the process. It starts null, so any
     * code that awaits or counts down on it must assign a latch first, and concurrent users see
     * each other's assignments.
     */
    object GetIdpUidCountDown {
        var loopLatch: CountDownLatch? = null
    }

    /**
     * providerUserIds is sent as one string under idp_user_id, so batching several ids is up to
     * the caller's formatting. This request omits os_api_level, and the callback's map argument is
     * always null.
     */
    fun getIdpUid(playerInfo: PlayerInfo, providerType: ProviderType, providerUserIds: String,
                  callback: (ResultAPI, GetIdpUid?, HashMap<String, Long>?) -> Unit) {
        val protocol = Protocol<GetIdpUid>()
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        try {
            protocol.setParam(KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(KEY_did, did)
            protocol.setParam(KEY_sdk_version, "4.16.3.2")
            protocol.setParam(KEY_os_version, Android.getOSVersion())
            protocol.setParam(KEY_os, com.prilerex.hivecore.Platform.getPlatform())
            protocol.setParam(KEY_device_model, Android.getDeviceModel())
            protocol.setParam(KEY_country, Android.getCountry())
            protocol.setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())
            protocol.setParam(KEY_player_id, playerInfo.playerId)
            protocol.setParam(KEY_idp_id, providerType.value)
            protocol.setParam(KEY_idp_user_id, providerUserIds)
            protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "[AuthV4Network] getIdpUid Exception: $e")
        }
        protocol.request { getIdpUid ->
            callback(getIdpUid.response.toResultAPI(), getIdpUid, null)
        }
    }

    /**
     * Carries only app id, player id and policy type, authenticated by the player token in the
     * Authorization header; no device fields or DID are sent.
     */
    fun getPolicy(playerInfo: PlayerInfo, policyType: String, callback: (ResultAPI, GetPolicy?) -> Unit) {
        val protocol = Protocol<GetPolicy>()
        try {
            protocol.setParam(KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(KEY_player_id, playerInfo.playerId)
            protocol.setParam(KEY_policy_type, policyType)
            protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "[AuthV4Network] getPolicy Exception: $e")
        }
        protocol.request { getPolicy ->
            callback(getPolicy.response.toResultAPI(), getPolicy)
        }
    }

    /**
     * <p>
     *     Requests the list of IDPs registered for the app.
     * </p>
     *
     */
    suspend fun idp(): Triple<ResultAPI, Idp?, ArrayList<ProviderType>?> {
        // The stored agreement data is parsed as a JSONArray. If it is blank or fails to parse,
        // the variable stays null and is sent as JSONObject.NULL, so the agreement key is always
        // present, possibly with a JSON null value.
        val protocol = Protocol<Idp>()
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val agreedDataString = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        var agreedDataJsonArray: Any? = null
        try {
            if (!(agreedDataString.isNullOrBlank())) {
                agreedDataJsonArray = JSONArray(agreedDataString)
            }
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "agreed data parse exception: $e")
        }
        try {
            protocol.setParam(KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(KEY_did, did)
            protocol.setParam(KEY_sdk_version, "4.16.3.2")
            protocol.setParam(KEY_os_version, Android.getOSVersion())
            protocol.setParam(KEY_os_api_level, Android.getOSVersionCode())
            protocol.setParam(KEY_os, com.prilerex.hivecore.Platform.getPlatform())
            protocol.setParam(KEY_device_model, Android.getDeviceModel())
            protocol.setParam(KEY_country, Android.getCountry())
            protocol.setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())
            protocol.setParam(KEY_agreement,agreedDataJsonArray ?: JSONObject.NULL)
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "[AuthV4Network] idp Exception: $e")
        }

        // protocol.request() suspends until the exchange completes. The result is cast to Idp, and
        // that cast throws ClassCastException if the returned object is any other type.
        val idp = protocol.request() as Idp

        var idpArrayList: ArrayList<ProviderType> = arrayListOf()
        // The provider list is filled only when response.isSuccess is true and data is non-null.
        // In every other case the returned list is empty, never null, while the ResultAPI still
        // carries the mapped code.
        if (idp.response.isSuccess) {
            val dataJsonArray = idp.response.data
            if (dataJsonArray != null) {
                for (j in 0 until dataJsonArray.length()) {
                    try {
                        // Each entry must be an object with a string idp_id. For example, data
                        // [{"idp_id":"n"},{}] throws on the second element, which is logged and
                        // skipped. Names that ProviderType.getProviderType does not recognise
                        // return null and are silently left out.
                        val thisIdpName = dataJsonArray.getJSONObject(j).getString("idp_id")
                        ProviderType.getProviderType(thisIdpName)?.let { idpArrayList.add(it) }
                    } catch (e: Exception) {
                        LoggerImpl.w("invaild provider info. : $dataJsonArray")
                    }
                }
            }
        }

        return Triple(idp.response.toResultAPI(), idp, idpArrayList)
    }

    /**
     * <p>
     *     Player conflict selection API.
     * </p>
     *
     * @param playerInfo            : selected logged player information
     * @param conflictPlayer        : selected conflict player information
     * @param providerInfo          : selected information object of the user that is logged
     * @param callback              : result callback
     */
    fun selectIdp(playerInfo: PlayerInfo, conflictPlayer: PlayerInfo,
                  providerInfo: ProviderInfo, callback: (ResultAPI, SelectIdp?, PlayerInfo?) -> Unit) {
        // Resolves a player conflict. The top-level player_id and Authorization header belong to
        // the currently signed-in player, while the nested player object names the conflicting
        // player with the same IDP id and user id. The callback echoes the caller's playerInfo
        // back unchanged as its third argument.
        val protocol = Protocol<SelectIdp>()
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        try {
            protocol.setParam(KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(KEY_did, did)
            protocol.setParam(KEY_sdk_version, "4.16.3.2")
            protocol.setParam(KEY_os_version, Android.getOSVersion())
            protocol.setParam(KEY_os_api_level, Android.getOSVersionCode())
            protocol.setParam(KEY_os, com.prilerex.hivecore.Platform.getPlatform())
            protocol.setParam(KEY_device_model, Android.getDeviceModel())
            protocol.setParam(KEY_country, Android.getCountry())
            protocol.setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())
            protocol.setParam(KEY_idp_id, providerInfo.providerName)
            protocol.setParam(KEY_idp_user_id, providerInfo.providerUserId)
            protocol.setParam(KEY_player_id, playerInfo.playerId)
            // run only scopes playerJsonObject. Because it sits inside the outer try, a failure
            // here skips setting the Authorization header below while the request is still sent.
            run {
                // playerJsonObject start
                val playerJsonObject = JSONObject()
                put(playerJsonObject, KEY_player_id, conflictPlayer.playerId)
                put(playerJsonObject, KEY_idp_id, providerInfo.providerName)
                put(playerJsonObject, KEY_idp_user_id, providerInfo.providerUserId)
                protocol.setParam(KEY_player, playerJsonObject)
            }
            protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "[AuthV4Network] selectIdp Exception: $e")
        }
        protocol.request { selectIdp ->
            callback(selectIdp.response.toResultAPI(), selectIdp, playerInfo)
        }
    }

    /**
     * @param recaptchaToken      : recaptcha token
     * @param callback            : result callback
     */
    fun signIn(recaptchaToken: String?, callback: (ResultAPI, SignIn?, PlayerInfo?) -> Unit) {
        // A sign-in without any player or IDP fields, identified by the device and app values
        // only. recaptchaToken may be null and is passed to setParam as is. The callback's
        // PlayerInfo argument is always null.
        val protocol = Protocol<SignIn>()
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val agreedDataString = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        var agreedDataJsonArray: Any? = null
        try {
            if (!(agreedDataString.isNullOrBlank())) {
                agreedDataJsonArray = JSONArray(agreedDataString)
            }
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "agreed data parse exception: $e")
        }
        try {
            protocol.setParam(KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(KEY_did, did)
            protocol.setParam(KEY_sdk_version, "4.16.3.2")
            protocol.setParam(KEY_os_version, Android.getOSVersion())
            protocol.setParam(KEY_os_api_level, Android.getOSVersionCode())
            protocol.setParam(KEY_os, com.prilerex.hivecore.Platform.getPlatform())
            protocol.setParam(KEY_device_model, Android.getDeviceModel())
            protocol.setParam(KEY_country, Android.getCountry())
            protocol.setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())
            protocol.setParam(KEY_agreement, agreedDataJsonArray ?: JSONObject.NULL)
            protocol.setParam(KEY_recaptcha_token, recaptchaToken)
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "[AuthV4Network] agreement Exception: $e")
        }
        protocol.request { signIn ->
            callback(signIn.response.toResultAPI(), signIn, null)
        }
    }

    /**
     * @param provider            : information object of the user that is logged
     * @param idpUserToken        : IDP access token
     * @param player              : player data
     * @param callback            : result callback
     */
    fun signInIdp(provider: AuthV4ProviderAdapter, idpUserToken: String,
                  player: String, callback: (ResultAPI, SignInIdp?, PlayerInfo?) -> Unit) {
        // The IDP token comes from the separate idpUserToken argument rather than
        // provider.userToken, which connect uses. The player argument is a pre-built string sent
        // under the player key, and the agreement falls back to JSONObject.NULL just as in idp().
        val protocol = Protocol<SignInIdp>()
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val agreedDataString = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        var agreedDataJsonArray: Any? = null
        try {
            if (!(agreedDataString.isNullOrBlank())) {
                agreedDataJsonArray = JSONArray(agreedDataString)
            }
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "agreed data parse exception: $e")
        }
        try {
            protocol.setParam(KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(KEY_did, did)
            protocol.setParam(KEY_sdk_version, "4.16.3.2")
            protocol.setParam(KEY_os_version, Android.getOSVersion())
            protocol.setParam(KEY_os_api_level, Android.getOSVersionCode())
            protocol.setParam(KEY_os, com.prilerex.hivecore.Platform.getPlatform())
            protocol.setParam(KEY_device_model, Android.getDeviceModel())
            protocol.setParam(KEY_country, Android.getCountry())
            protocol.setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())
            protocol.setParam(KEY_idp_id, provider.idpType.value)
            protocol.setParam(KEY_idp_user_id, provider.userId)
            protocol.setParam(KEY_idp_token, idpUserToken)
            protocol.setParam(KEY_idp_appid, provider.idpAppId)
            protocol.setParam(KEY_agreement, agreedDataJsonArray ?: JSONObject.NULL)
            protocol.setParam(KEY_player, player)
            // This is the same three-part condition as in connect: GOOGLE provider, androidOnPc
            // and canAccessGoogleGamesV2(). Only then are the play-games player id and server
            // access code sent.
            if (provider.idpType == ProviderType.GOOGLE && ConfigurationImpl.androidOnPc && ConfigurationImpl.canAccessGoogleGamesV2()) {
                protocol.setParam(KEY_pgs_player_id, provider.pgsPlayerIdWithGoogleV2)
                protocol.setParam(KEY_pgs_code, provider.pgsServerAccessCodeWithGoogleV2)
            }
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "[AuthV4Network] signInIdp Exception: $e")
        }
        protocol.request { signInIdp ->
            callback(signInIdp.response.toResultAPI(), signInIdp, null)
        }
    }

    /**
     * @param authKey             : custom auth key
     * @param player              : player data
     * @param callback            : result callback
     */
    fun customAuthSignInIdp(authKey: String, player: String,
                            callback: (ResultAPI, CustomAuthSignInIdp?, PlayerInfo?, String?) -> Unit) {
        // Sends the device country under the country key, whereas customAuthConnect sends
        // hiveCountry. The account is identified by custom_auth_key alone, with no IDP fields.
        // Both trailing callback arguments are always null.
        val protocol = Protocol<CustomAuthSignInIdp>()
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val agreedDataString = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        var agreedDataJsonArray: Any? = null
        try {
            if (!(agreedDataString.isNullOrBlank())) {
                agreedDataJsonArray = JSONArray(agreedDataString)
            }
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "agreed data parse exception: $e")
        }
        try {
            protocol.setParam(KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(KEY_did, did)
            protocol.setParam(KEY_sdk_version, "4.16.3.2")
            protocol.setParam(KEY_os_version, Android.getOSVersion())
            protocol.setParam(KEY_os_api_level, Android.getOSVersionCode())
            protocol.setParam(KEY_os, com.prilerex.hivecore.Platform.getPlatform())
            protocol.setParam(KEY_device_model, Android.getDeviceModel())
            protocol.setParam(KEY_country, Android.getCountry())
            protocol.setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())
            protocol.setParam(KEY_custom_auth_key, authKey)
            protocol.setParam(KEY_agreement, agreedDataJsonArray ?: JSONObject.NULL)
            protocol.setParam(KEY_player, player)
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "[AuthV4Network] customAuthSignIn Exception: $e")
        }
        protocol.request { customAuthSignInIdp ->
            callback(customAuthSignInIdp.response.toResultAPI(), customAuthSignInIdp, null, null)
        }
    }

    /**
     * @param provider            : information object of the user that is logged
     * @param callback            : result callback
     */
    fun isGamerId(provider: AuthV4ProviderAdapter,
                  callback: (ResultAPI, Boolean?, String?, String?) -> Unit) {
        // Provider path: sends the IDP id and user id and passes null for the auth key, so the
        // private overload omits custom_auth_key.
        isGamerId(provider.idpType.value, provider.userId, null, callback)
    }

    /**
     * @param authKey             : custom auth key
     * @param callback            : result callback
     */
    fun isGamerId(authKey: String,
                  callback: (ResultAPI, Boolean?, String?, String?) -> Unit) {
        // Custom-auth path: passes null IDP fields, so only custom_auth_key identifies the account
        // in the request.
        isGamerId(null, null, authKey, callback)
    }

    /**
     * @param idpId             : idp type
     * @param userId            : idp userId
     * @param authKey           : custom auth key
     * @param callback          : result callback
     */
    private fun isGamerId(
        idpId: String?, userId: String?, authKey: String?,
        callback: (ResultAPI, Boolean?, String?, String?) -> Unit
    ) {
        // Each identifier is added only when it is non-null and non-blank. Each public overload
        // therefore produces one identification form, with no empty keys.
        val protocol = Protocol<IsGamerId>()
        try {
            protocol.setParam(KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(KEY_hive_country, ConfigurationImpl.hiveCountry)
            if (!idpId.isNullOrBlank()) {
                protocol.setParam(KEY_idp_id, idpId)
            }
            if (!userId.isNullOrBlank()) {
                protocol.setParam(KEY_idp_user_id, userId)
            }
            if (!authKey.isNullOrBlank()) {
                protocol.setParam(KEY_custom_auth_key, authKey)
            }
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "[AuthV4Network] isGamerId Exception: $e")
        }
        // The callback gets whether the account already has a gamer id, and otherwise the address
        // and signature of the gamer-id page.
        protocol.request { isGamerId ->
            val answer = isGamerId.response.contentJSONObject
            // opt(...) as? Boolean yields null when is_gamer_id is missing or not a JSON boolean.
            // The two strings use optString, which returns "" for a missing key, and ifEmpty turns
            // that "" into null.
            callback(isGamerId.response.toResultAPI(), answer.opt("is_gamer_id") as? Boolean,
                answer.optString("gamer_id_url").ifEmpty { null }, answer.optString("signature").ifEmpty { null })
        }
    }

    /**
     * Requests the IDP token for an authorization code.
     *
     * @param idpType           : IDP of the account to log in to
     * @param code              : authorization code received from the IDP
     * @param redirectUri       : redirect URI used for the IDP login request
     * @param callback          : result callback
     */
    fun getAuthIdpToken(idpType: ProviderType, code: String, redirectUri: String,
                        callback: (ResultAPI, String?, String?) -> Unit) {
        // Exchanges an authorization code for an IDP token without any player credentials, so no
        // Authorization header is set. This call uses the KEY_gameLanguage key and
        // Configuration.sdkVersion, which differ from the KEY_game_language key and literal
        // version used elsewhere.
        val protocol = Protocol<GetAuthIdpToken>()
        try {
            protocol.setParam(KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(KEY_did, Property.INSTANCE.getValue(AuthV4Keys.DID))
            protocol.setParam(KEY_sdk_version, Configuration.sdkVersion)
            protocol.setParam(KEY_os_version, Android.getOSVersion())
            protocol.setParam(KEY_os, com.prilerex.hivecore.Platform.getPlatform())
            protocol.setParam(KEY_country, Android.getCountry())
            protocol.setParam(KEY_gameLanguage, ConfigurationImpl.getHiveLanguage())
            protocol.setParam(KEY_idp_code, code)
            protocol.setParam(KEY_idp_id, idpType.value)
            protocol.setParam(KEY_redirect_uri, redirectUri)
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "[AuthV4Network] getAuthIdpToken Exception: $e")
        }
        protocol.request { getAuthIdpToken ->
            val answer = getAuthIdpToken.response.contentJSONObject
            // Missing values become null rather than "": a reply of {"idp_token":"t"} gives the
            // callback ("t", null) after the mapped ResultAPI.
            callback(getAuthIdpToken.response.toResultAPI(), answer.optString("idp_token").ifEmpty { null }, answer.optString("idp_user_id").ifEmpty { null })
        }
    }

    /**
     * Apple sign-in specific authorization; the IDP is always SIGNIN_APPLE.
     *
     * @param idpType           : IDP of the account to log in to
     * @param userId            : IDP user ID
     * @param token             : access token returned by getAuthIdpToken
     * @param player            : player data
     * @param callback          : result callback
     */
    fun getAuthIdp(idpType: ProviderType, userId: String, token: String, player: String,
                   callback: (ResultAPI, Long?, String?, String?, PlayerInfo?) -> Unit) {
        // The idpType argument is not read; the user id and token come from the caller, typically
        // the pair returned by getAuthIdpToken.
        val protocol = Protocol<GetAuthIdp>()
        try {
            protocol.setParam(KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(KEY_did, Property.INSTANCE.getValue(AuthV4Keys.DID))
            protocol.setParam(KEY_sdk_version, Configuration.sdkVersion)
            protocol.setParam(KEY_os_version, Android.getOSVersion())
            protocol.setParam(KEY_os, com.prilerex.hivecore.Platform.getPlatform())
            protocol.setParam(KEY_country, Android.getCountry())
            protocol.setParam(KEY_gameLanguage, ConfigurationImpl.getHiveLanguage())
            protocol.setParam(KEY_idp_user_id, userId)
            protocol.setParam(KEY_idp_id, ProviderType.SIGNIN_APPLE.value)
            protocol.setParam(KEY_idp_token, token)
            protocol.setParam(KEY_player, player)
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "[AuthV4Network] getAuthIdp Exception: $e")
        }
        protocol.request { getAuthIdp ->
            val answer = getAuthIdp.response.contentJSONObject
            // optLong returns 0 when player_id is absent. The two strings are passed as optString
            // returns them, so a missing token or did arrives as "" rather than null, unlike
            // getAuthIdpToken. The PlayerInfo argument is always null.
            callback(getAuthIdp.response.toResultAPI(), answer.optLong("player_id"), answer.optString("player_token"), answer.optString("did"), null)
        }
    }

    /**
     * Create request parameters for CustomAuthentication WebView.
     */
    fun getGamerIdWebViewPostData(idpUserId: String, signature: String): JSONObject {
        // Builds a POST body for a WebView request, with nothing sent over the network here. The
        // os field is a fixed literal rather than Platform.getPlatform(), and the country is
        // hiveCountry. There is no try block, so anything thrown while filling the object reaches
        // the caller.
        val params = putCI(JSONObject())
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        // Initialize parameters
        put(params, KEY_appid, ConfigurationImpl.appId)
        put(params, KEY_did, did)
        put(params, KEY_sdk_version, "4.16.3.2")
        put(params, KEY_os_version, Android.getOSVersion())
        put(params, KEY_os, "A")
        put(params, KEY_device_model, Android.getDeviceModel())
        put(params, KEY_hive_country, ConfigurationImpl.hiveCountry)
        put(params, KEY_game_language, ConfigurationImpl.getHiveLanguage())

        // A blank idpUserId is left out of the body, while the signature is always put, even when
        // empty.
        if (!idpUserId.isBlank()) {
            put(params, KEY_idp_user_id, idpUserId)
        }
        put(params, KEY_signature, signature)
        return params
    }

    /**
     * @param playerInfo          : player information
     * @param callback            : result callback
     */
    fun signInPlayer(playerInfo: PlayerInfo, callback: (ResultAPI, SignInPlayer?, PlayerInfo?) -> Unit) {
        // Builds the usual device fields plus player_id, the stored agreement and the player token
        // header. Response handling is handed to AuthV4NetworkSignInPlayerCallback, which receives
        // this protocol, the callback and the original playerInfo.
        val protocol = Protocol<SignInPlayer>()
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val agreedDataString = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        var agreedDataJsonArray: Any? = null
        try {
            if (!(agreedDataString.isNullOrBlank())) {
                agreedDataJsonArray = JSONArray(agreedDataString)
            }
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "agreed data parse exception: $e")
        }
        try {
            protocol.setParam(KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(KEY_did, did)
            protocol.setParam(KEY_sdk_version, "4.16.3.2")
            protocol.setParam(KEY_os_version, Android.getOSVersion())
            protocol.setParam(KEY_os_api_level, Android.getOSVersionCode())
            protocol.setParam(KEY_os, com.prilerex.hivecore.Platform.getPlatform())
            protocol.setParam(KEY_device_model, Android.getDeviceModel())
            protocol.setParam(KEY_country, Android.getCountry())
            protocol.setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())
            protocol.setParam(KEY_player_id, playerInfo.playerId)
            protocol.setParam(KEY_agreement, agreedDataJsonArray ?: JSONObject.NULL)
            protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "[AuthV4Network] authSignInPlayer Exception: $e")
        }
        protocol.request(AuthV4NetworkSignInPlayerCallback(protocol, callback, playerInfo))
    }

    /**
    Hivetalk+ Login Token API.
    */
    fun getHiveTalkPlusLoginToken(playerInfo: PlayerInfo, callback: (ResultAPI, String?) -> Unit) {
        // Uses Configuration.appId and the player's own did instead of ConfigurationImpl.appId and
        // the stored DID. There is no try block, so an exception while setting parameters
        // propagates to the caller. The login token is passed as optString returns it, so a
        // missing token arrives as "" rather than null.
        val protocol = Protocol<GetHiveTalkPlusLoginToken>()
        protocol.setParam(KEY_appid, Configuration.appId)
        protocol.setParam(KEY_did, playerInfo.did)
        protocol.setParam(KEY_player_id, playerInfo.playerId)
        protocol.setHeader(KEY_Authorization, playerInfo.playerToken)

        protocol.request { loginToken ->
            callback(loginToken.response.toResultAPI(), loginToken.response.contentJSONObject.optString("login_token"))
        }
    }

    /**
     * Same minimal shape as the login-token request: app id, the player's did, player id and the
     * token in the Authorization header. There is no try block, so parameter errors reach the
     * caller.
     */
    fun playerDelete(playerInfo: PlayerInfo, callback: (ResultAPI, PlayerDelete?) -> Unit) {
        val protocol = Protocol<PlayerDelete>()
        protocol.setParam(KEY_appid, Configuration.appId)
        protocol.setParam(KEY_did, playerInfo.did)
        protocol.setParam(KEY_player_id, playerInfo.playerId)
        protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
        protocol.request { playerDelete ->
            callback(playerDelete.response.toResultAPI(), playerDelete)
        }
    }

    object ProfileApi {
        /**
         * This is Profile getPlayer API
         */
        fun getPlayer(playerIdList: ArrayList<Long>, callback: (ResultAPI, ArrayList<ProfileInfo>?) -> Unit) {
            // No Authorization header is set. The whole id list goes out as one JSON array under
            // the player_id key, so an empty input list sends []. The copy loop's failure is only
            // printed to the stack trace and does not stop the request.
            val protocol = Protocol<GetPlayer>()
            val playerIds = JSONArray()
            try {
                for (i in playerIdList.indices) {
                    val id = playerIdList[i]
                    playerIds.put(id)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_country, Android.getCountry())
                protocol.setParam(KEY_player_id, playerIds)
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "[ProfileNetwork] getPlayer Exception: $e")
            }
            protocol.request { getPlayer ->
                val data = getPlayer.response.contentJSONObject.optJSONArray("data") ?: JSONArray()
                // Non-object entries are dropped by mapNotNull, and missing fields default through
                // optLong/optString to 0 or "". For example, [{"player_id":5,"player_name":"a"},
                // 3] gives a single ProfileInfo(5, "a", "").
                val profiles = ArrayList((0 until data.length()).mapNotNull { data.optJSONObject(it) }.map {
                    ProfileInfo(it.optLong("player_id"), it.optString("player_name"), it.optString("player_img_url"))
                })
                callback(getPlayer.response.toResultAPI(), profiles)
            }
        }

        /**
         * This is Profile upload API
         */
        fun upload(playerInfo: PlayerInfo, providerName: String, profileImageUrl: String, profileName: String,
                   callback: (ResultAPI, Upload?) -> Unit) {
            // Sets the profile from an existing image URL and a name for the given provider id
            // string. uploadFile below sends the image bytes themselves.
            val protocol = Protocol<Upload>()
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_did, did)
                protocol.setParam(KEY_sdk_version, "4.16.3.2")
                protocol.setParam(KEY_os_version, Android.getOSVersion())
                protocol.setParam(KEY_os_api_level, Android.getOSVersionCode())
                protocol.setParam(KEY_os, com.prilerex.hivecore.Platform.getPlatform())
                protocol.setParam(KEY_device_model, Android.getDeviceModel())
                protocol.setParam(KEY_country, Android.getCountry())
                protocol.setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())
                protocol.setParam(KEY_player_id, playerInfo.playerId)
                protocol.setParam(KEY_idp_id, providerName)
                protocol.setParam(KEY_profile_img, profileImageUrl)
                protocol.setParam(KEY_profile_name, profileName)
                protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "[ProfileNetwork] upload Exception: $e")
            }
            protocol.request { upload ->
                callback(upload.response.toResultAPI(), upload)
            }
        }

        /**
         * This is Profile uploadFile API
         */
        fun uploadFile(playerInfo: PlayerInfo, providerType: ProviderType, profileImageData: ByteArray,
                       profileName: String, callback: (ResultAPI, UploadFile?) -> Unit) {
            val protocol = Protocol<UploadFile>()
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            // Base64.CRLF keeps line wrapping on, so the encoded image string has a CR LF pair
            // after every 76 output characters. Encoding happens before the try, so an exception
            // here escapes to the caller instead of being logged.
            val profileImage = Base64.encodeToString(profileImageData, Base64.CRLF)
            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_did, did)
                protocol.setParam(KEY_sdk_version, "4.16.3.2")
                protocol.setParam(KEY_os_version, Android.getOSVersion())
                protocol.setParam(KEY_os_api_level, Android.getOSVersionCode())
                protocol.setParam(KEY_os, com.prilerex.hivecore.Platform.getPlatform())
                protocol.setParam(KEY_device_model, Android.getDeviceModel())
                protocol.setParam(KEY_country, Android.getCountry())
                protocol.setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())
                protocol.setParam(KEY_player_id, playerInfo.playerId)
                protocol.setParam(KEY_idp_id, providerType.value)
                protocol.setParam(KEY_image_data, profileImage)
                protocol.setParam(KEY_profile_name, profileName)
                protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "[ProfileNetwork] uploadFile Exception: $e")
            }
            protocol.request { uploadFile ->
                callback(uploadFile.response.toResultAPI(), uploadFile)
            }
        }
    }

    object Membership {
        /**
         * This is Membership getSession API
         */
        fun getSession(playerInfo: PlayerInfo, callback: (ResultAPI, GetSession?, String?, String?) -> Unit) {
            // The player token is sent twice, as the player_token parameter and in the
            // Authorization header. Both string arguments of the callback are always null, so
            // session details must be read from the GetSession object.
            val protocol = Protocol<GetSession>()
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_did, did)
                protocol.setParam(KEY_sdk_version, "4.16.3.2")
                protocol.setParam(KEY_os_version, Android.getOSVersion())
                protocol.setParam(KEY_os_api_level, Android.getOSVersionCode())
                protocol.setParam(KEY_os, com.prilerex.hivecore.Platform.getPlatform())
                protocol.setParam(KEY_device_model, Android.getDeviceModel())
                protocol.setParam(KEY_country, Android.getCountry())
                protocol.setParam(KEY_player_id, playerInfo.playerId)
                protocol.setParam(KEY_player_token, playerInfo.playerToken)
                protocol.setHeader(KEY_Authorization, playerInfo.playerToken)
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "[ProfileNetwork] getSession Exception: $e")
            }
            protocol.request { getSession ->
                callback(getSession.response.toResultAPI(), getSession, null, null)
            }
        }
    }

    object Provision {
        /**
         * This is Provision add_download API
         */
        fun addDownload(): Protocol<AddDownload> {
            // Only builds the protocol and returns it without sending. The caller decides when and
            // how to call request on it.
            val protocol = Protocol<AddDownload>()
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val referrer = AnalyticsReferrerSender.getReferrer()
            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_did, did)
                protocol.setParam(KEY_app_version, Android.getAppVersion())
                protocol.setParam(KEY_os, com.prilerex.hivecore.Platform.getPlatform())
                protocol.setParam(KEY_os_version, Android.getOSVersion())
                protocol.setParam(KEY_os_api_level, Android.getOSVersionCode())
                protocol.setParam(KEY_device_model, Android.getDeviceModel())
                protocol.setParam(KEY_country, Android.getCountry())
                protocol.setParam(KEY_language, Android.getLanguage())
                protocol.setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())
                protocol.setParam(KEY_referrer, referrer)
                // module_version is a nested object. The core entry uses JSONObject.put directly
                // while the other two entries go through the put helper with key constants.
                run { // moduleVersion start
                    val moduleVersionJsonObject = JSONObject()
                    put(moduleVersionJsonObject, KEY_hivev4, "4.16.3.2KS")
                    moduleVersionJsonObject.put("core", "1.0.0")
                    put(moduleVersionJsonObject, KEY_interface_version, "4.16.3.2")
                    protocol.setParam(KEY_module_version, moduleVersionJsonObject)
                }
                protocol.setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "[AuthV4Network] addDownload Exception: $e")
            }
            return protocol
        }

        /**
         * This is Provision add_set_info API
         */
        fun addSetInfo(playerInfo: PlayerInfo?, isFinishLogined: Boolean, callback: (ResultAPI, AddSetInfo?) -> Unit) {
            // agreementIsSent is true when the agreement should be attached. After login it is
            // sent unless AGREEMENT_IS_SENT reads "true", with a default of "false" meaning send.
            // Before login it is sent unless AGREEMENT_IS_SENT_BEFORE_LOGIN reads "true", with a
            // default of "true" meaning don't send. For example, logged in with no stored flag:
            // "false".toBoolean() is false, negated to true, so the agreement is attached if the
            // data parses.
            val protocol = Protocol<AddSetInfo>()
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val deviceChangedBoolean = AuthV4Verifier.checkDeviceChanged()
            val downloadBoolean = AuthV4Verifier.checkDownload(false)
            var agreementIsSent =
                if (isFinishLogined) {
                    !Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_IS_SENT, "false").toBoolean()
                } else {
                    !Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN, "true").toBoolean()
                }

            // Device and download blocks go only with the pre-login call, and only when the
            // verifier reports a change or pending download. After login both keys are sent as
            // JSON null.
            val sendDevice = deviceChangedBoolean && !isFinishLogined
            val sendDownload = downloadBoolean && !isFinishLogined

            val agreedSentPlayerListData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST)
            // A blank or unparsable player list becomes an empty object, so the loop below finds
            // no match and agreementIsSent keeps its flag-based value.
            val agreedSentPlayerListJsonObject = try { if (!(agreedSentPlayerListData.isNullOrBlank())) JSONObject(agreedSentPlayerListData) else JSONObject() } catch (e: Exception) { JSONObject() }

            if (playerInfo != null) {
                // Any player already recorded in the sent list suppresses the agreement, whether
                // or not login has finished. For example, keys {"123","456"} with playerId 456 set
                // agreementIsSent to false.
                agreedSentPlayerListJsonObject.keys().forEach {
                    if (it == playerInfo.playerId.toString()) {
                        agreementIsSent = false
                    }
                }
            }

            // A null level becomes 0, and both nested blocks then send JSON null for os_api_level
            // instead of 0.
            val osApiLevel = AuthV4Verifier.osApiLevel?.toInt() ?: 0
            val referrer = AnalyticsReferrerSender.getReferrer()

            val agreedDataString = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
            var agreedDataJsonArray: JSONArray? = null
            try {
                if (!(agreedDataString.isNullOrBlank())) {
                    agreedDataJsonArray = JSONArray(agreedDataString)
                }
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "agreed data parse exception: $e")
            }

            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_did, did)
                // player_id is a real id only when login has finished and playerInfo is present;
                // otherwise the key is sent as JSON null rather than omitted.
                if (isFinishLogined && playerInfo != null) {
                    protocol.setParam(KEY_player_id, playerInfo.playerId)
                } else {
                    protocol.setParam(KEY_player_id, JSONObject.NULL)
                }
                if (sendDevice) {
                    run {
                        val deviceJsonObject = JSONObject()
                        put(deviceJsonObject, KEY_app_version, AuthV4Verifier.curVersion)
                        put(deviceJsonObject, KEY_country, AuthV4Verifier.country)
                        put(deviceJsonObject, KEY_language, AuthV4Verifier.language)
                        put(deviceJsonObject, KEY_game_language, AuthV4Verifier.gameLanguage)
                        put(deviceJsonObject, KEY_device_model, AuthV4Verifier.deviceModel)
                        put(deviceJsonObject, KEY_os_version, AuthV4Verifier.osVersion)
                        put(deviceJsonObject, KEY_os_api_level, if (osApiLevel == 0) JSONObject.NULL else osApiLevel)
                        put(deviceJsonObject, KEY_is_hack, AuthV4Verifier.isRooting)
                        put(deviceJsonObject, KEY_emulator, AuthV4Verifier.emulator)
                        put(deviceJsonObject, KEY_advertising_id, AuthV4Verifier.advertisingId)
                        put(deviceJsonObject, KEY_android_id, AuthV4Verifier.androidId)
                        put(deviceJsonObject, KEY_mdn, AuthV4Verifier.mdn)
                        put(deviceJsonObject, KEY_zone, AuthV4Verifier.zone)
                        put(deviceJsonObject, KEY_did, AuthV4Verifier.did)
                        protocol.setParam(KEY_device, deviceJsonObject)
                    }
                } else {
                    protocol.setParam(KEY_device, JSONObject.NULL)
                }
                if (sendDownload) {
                    run {
                        val downloadJsonObject = JSONObject()
                        put(downloadJsonObject, KEY_app_version, AuthV4Verifier.curVersion)
                        put(downloadJsonObject, KEY_os, com.prilerex.hivecore.Platform.getPlatform())
                        put(downloadJsonObject, KEY_os_version, AuthV4Verifier.osVersion)
                        put(downloadJsonObject, KEY_os_api_level, if (osApiLevel == 0) JSONObject.NULL else osApiLevel)
                        put(downloadJsonObject, KEY_device_model, AuthV4Verifier.deviceModel)
                        put(downloadJsonObject, KEY_country, AuthV4Verifier.country)
                        put(downloadJsonObject, KEY_device_country, AuthV4Verifier.country)
                        put(downloadJsonObject, KEY_language, AuthV4Verifier.language)
                        put(downloadJsonObject, KEY_game_language, AuthV4Verifier.gameLanguage)
                        put(downloadJsonObject, KEY_referrer, referrer)
                        put(downloadJsonObject, KEY_advertising_id, AuthV4Verifier.advertisingId)
                        put(downloadJsonObject, KEY_android_id, AuthV4Verifier.androidId)
                        put(downloadJsonObject, KEY_mdn, AuthV4Verifier.mdn)
                        put(downloadJsonObject, KEY_vendor_id, JSONObject.NULL)
                        put(downloadJsonObject, KEY_device_token, JSONObject.NULL)
                        put(downloadJsonObject, KEY_is_hack, AuthV4Verifier.isRooting)
                        put(downloadJsonObject, KEY_emulator, AuthV4Verifier.emulator)
                        run { // moduleVersion start
                            val moduleVersionJsonObject = JSONObject()
                            put(moduleVersionJsonObject, KEY_hivev4, "4.16.3.2KS")
                            moduleVersionJsonObject.put("core", "1.0.0")
                            put(moduleVersionJsonObject, KEY_interface_version, "4.16.3.2")
                            put(downloadJsonObject, KEY_module_version, moduleVersionJsonObject)
                        } // moduleVersion end
                        protocol.setParam(KEY_download, downloadJsonObject)
                    }
                } else {
                    protocol.setParam(KEY_download, JSONObject.NULL)
                }

                // Unlike device and download, the agreement key is omitted entirely when it is not
                // sent. It is also omitted when the stored data is blank or fails to parse, even
                // if agreementIsSent is true.
                if ((agreementIsSent) && (agreedDataJsonArray != null)) {
                    protocol.setParam(KEY_agreement, agreedDataJsonArray)
                }

                protocol.setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)

                // The theme is sent as its lowerCaseValue; this key is set last, so an earlier
                // setParam failure also drops it.
                protocol.setParam(KEY_hive_theme, com.galvivo.ui.Configuration.hiveTheme.lowerCaseValue)

            } catch (e: Exception) {
                LoggerImpl.w(TAG, "[AuthV4Network] addSetInfo Exception: $e")
            }

            protocol.request { addSetInfo ->
                callback(addSetInfo.response.toResultAPI(), addSetInfo)
            }
        }

        /**
         * This is Provision get_agreement API
         */
        suspend fun getAgreement(): Triple<ResultAPI, GetAgreement?, ArrayList<AuthV4MaintenanceInfo>?> {
            // Unlike addSetInfo and integration, this always attaches the stored agreement,
            // falling back to JSON null when it is blank or unparsable.
            val protocol = Protocol<GetAgreement>()
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val agreedDataString = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
            var agreedDataJsonArray: Any? = null
            try {
                if(!(agreedDataString.isNullOrBlank())) {
                    agreedDataJsonArray = JSONArray(agreedDataString)
                }
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "agreed data parse exception: $e")
            }
            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_did, did)
                // is_exist_mdn is derived from internalGetMobileDeviceNumber(), while the mdn
                // value itself comes from getMobileDeviceNumber().
                protocol.setParam(KEY_is_exist_mdn, (!Android.internalGetMobileDeviceNumber().isNullOrBlank()))
                protocol.setParam(KEY_mdn, Android.getMobileDeviceNumber())
                protocol.setParam(KEY_agreement, agreedDataJsonArray ?: JSONObject.NULL)
                protocol.setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                protocol.setParam(KEY_hive_theme, com.galvivo.ui.Configuration.hiveTheme.lowerCaseValue)
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "[AuthV4Network] getAgreement Exception: $e")
            }
            val getAgreement = protocol.request() as GetAgreement
            val result = getAgreement.response.toResultAPI()
            val maintenanceInfoList: java.util.ArrayList<AuthV4MaintenanceInfo>
            // Maintenance entries are parsed only on a mapped success. If parsing throws anything
            // that getMaintenanceInfoList did not catch per entry, the result is replaced by
            // RESPONSE_FAIL / AuthV4InvalidResponseData. The protocol object and an empty list are
            // still returned with it.
            if (result.isSuccess) {
                try {
                    val maintenanceInfoJSONArray = getAgreement.response.maintenanceInfoJSONArray
                    if (maintenanceInfoJSONArray != null) {
                        maintenanceInfoList = getAgreement.response.getMaintenanceInfoList(maintenanceInfoJSONArray)
                    } else {
                        maintenanceInfoList = arrayListOf()
                    }
                } catch (e: Exception) {
                    val errorMessage = "[AuthV4Network] getAgreement response Exception: $e, \n${getAgreement.response}"
                    LoggerImpl.w(errorMessage)
                    return Triple(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "invaild GetAgreement data: $errorMessage"), getAgreement, arrayListOf())
                }
            } else {
                maintenanceInfoList = arrayListOf()
            }

            return Triple(result, getAgreement, maintenanceInfoList)
        }

        /**
         * This is Provision get_blocked_country API
         */
        suspend fun getBlockedCountry(): Triple<ResultAPI, GetBlockedCountry?, ArrayList<AuthV4MaintenanceInfo>?> {
            // Sends only the app id, a time stamp and the certification key. The blocked-country
            // decision is made from the reply, and any maintenance entries in it are parsed
            // exactly as in getAgreement.
            val protocol = Protocol<GetBlockedCountry>()
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val cur = System.currentTimeMillis()
            // getOffset takes the current instant, so daylight saving is included. For example, a
            // +9h zone gives 32,400,000 ms, sent as timezone_offset 32400.
            val timezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            // The timestamp is local wall-clock time: UTC milliseconds plus the offset, sent below
            // as whole seconds. With UTC 1,000,000,000,000 ms and +9h, the result is 1,000,032,400
            // seconds.
            val timestamp = cur + timezoneOffset
            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_timestamp, timestamp / 1000)
                protocol.setParam(KEY_timezone_offset, timezoneOffset / 1000)
                protocol.setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "[AuthV4Network] getMaintenance Exception: $e")
            }
            val getBlockedCountry = protocol.request() as GetBlockedCountry
            val result = getBlockedCountry.response.toResultAPI()
            val maintenanceInfoList: java.util.ArrayList<AuthV4MaintenanceInfo>
            if (result.isSuccess) {
                try {
                    val maintenanceInfoJSONArray = getBlockedCountry.response.maintenanceInfoJSONArray
                    if (maintenanceInfoJSONArray != null) {
                        maintenanceInfoList = getBlockedCountry.response.getMaintenanceInfoList(maintenanceInfoJSONArray)
                    } else {
                        maintenanceInfoList = arrayListOf()
                    }
                } catch (e: Exception) {
                    val errorMessage = "ResponseProvisionGetBlockedCountry Exception: $e, \n${getBlockedCountry.response}"
                    LoggerImpl.w(errorMessage)
                    return Triple(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "invaild GetBlockedCountry data: $errorMessage"), getBlockedCountry, arrayListOf())
                }
            } else {
                maintenanceInfoList = arrayListOf()
            }

            return Triple(result, getBlockedCountry, maintenanceInfoList)
        }

        /**
         * This is Provision get_maintenance API
         */
        fun getMaintenance(callback: (ResultAPI, GetMaintenance?, ArrayList<AuthV4MaintenanceInfo>?) -> Unit){
            // Callback form with the same timestamp and offset scheme as getBlockedCountry, plus
            // app version, server id, country and languages.
            val protocol = Protocol<GetMaintenance>()
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val cur = System.currentTimeMillis()
            val timezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val timestamp = cur + timezoneOffset
            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_app_version, Android.getAppVersion())

                protocol.setParam(KEY_did, did)
                protocol.setParam(KEY_server_id, ConfigurationImpl.serverId)
                protocol.setParam(KEY_country, Android.getCountry())
                protocol.setParam(KEY_language, Android.getLanguage())
                protocol.setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())
                protocol.setParam(KEY_timestamp, timestamp / 1000)
                protocol.setParam(KEY_timezone_offset, timezoneOffset / 1000)
                protocol.setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "[AuthV4Network] getMaintenance Exception: $e")
            }
            protocol.request { getMaintenance ->
                val result = getMaintenance.response.toResultAPI()
                val maintenanceInfoJSONArray = getMaintenance.response.maintenanceInfoJSONArray
                // A failed result or a missing array yields an empty list, so the callback never
                // receives null. There is no try here, unlike the suspend variants: only per-entry
                // errors are caught, inside getMaintenanceInfoList.
                val maintenanceInfoList =
                    if (result.isSuccess && maintenanceInfoJSONArray != null) {
                        getMaintenance.response.getMaintenanceInfoList(maintenanceInfoJSONArray)
                    } else {
                        arrayListOf()
                    }
                callback(result, getMaintenance, maintenanceInfoList)
            }
        }

        /**
         * This is Provision integration API
         */
        suspend fun integration(): Triple<ResultAPI, Integration?, ArrayList<AuthV4MaintenanceInfo>?> {
            // Sends a broad device snapshot: advertising id, limit-ad-tracking flag, android id,
            // mdn, timezone offset and theme. It can also carry the stored agreement and a
            // download block.
            val protocol = Protocol<Integration>()
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val timezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val osVersionCode = Android.getOSVersionCode()
            val agreedDataString: String?
            val agreedSlave = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN, "false").toBoolean()
            var agreedDataJsonArray: Any? = null
            // The agreement is attached unless AGREEMENT_IS_SENT_BEFORE_LOGIN reads "true", and
            // here a missing flag defaults to "false", meaning send. addSetInfo's pre-login path
            // defaults the same flag to "true", meaning don't send.
            if (!agreedSlave) {
                agreedDataString = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
                try {
                    if (!(agreedDataString.isNullOrBlank())) {
                        agreedDataJsonArray = JSONArray(agreedDataString)
                    }
                } catch (e: Exception) {
                    LoggerImpl.w(TAG, "agreed data parse exception: $e")
                }

            }

            val referrer = AnalyticsReferrerSender.getReferrer()
            val downloadJsonObject = JSONObject()
            var downloadObject: Any? = null
            // downloadObject is assigned only after every put succeeds, so a failure leaves it
            // null and download is sent as JSON null rather than as a half-built object. This
            // block holds only referrer, hack and emulator flags and module versions; the device
            // fields go in top-level parameters instead.
            if (AuthV4Verifier.checkDownload(false)) {
                try {
                    put(downloadJsonObject, KEY_referrer, referrer)
                    put(downloadJsonObject, KEY_is_hack, AuthV4Verifier.isRooting)
                    put(downloadJsonObject, KEY_emulator, AuthV4Verifier.emulator)

                    // moduleVersion start
                    val moduleVersionJsonObject = JSONObject()
                    put(moduleVersionJsonObject, KEY_hivev4, "4.16.3.2KS")
                    moduleVersionJsonObject.put("core", "1.0.0")
                    put(moduleVersionJsonObject, KEY_interface_version, "4.16.3.2")
                    // moduleVersion end

                    put(downloadJsonObject, KEY_module_version, moduleVersionJsonObject)
                    downloadObject = downloadJsonObject
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_did, did)
                protocol.setParam(KEY_app_version, Android.getAppVersion())
                protocol.setParam(KEY_sdk_version, "4.16.3.2")
                protocol.setParam(KEY_os, com.prilerex.hivecore.Platform.getPlatform())
                protocol.setParam(KEY_os_version, Android.getOSVersion())
                // An OS version code of 0 is sent as JSON null rather than 0; getWhitelistDomain
                // below applies the same rule.
                protocol.setParam(KEY_os_api_level, if (osVersionCode == 0) JSONObject.NULL else osVersionCode)
                protocol.setParam(KEY_device_model, Android.getDeviceModel())
                protocol.setParam(KEY_advertising_id, Android.getAdvertisingId())
                protocol.setParam(KEY_is_limit_ad_tracking, Android.isLimitAdTracking())
                protocol.setParam(KEY_android_id, Android.getAndroidId())
                protocol.setParam(KEY_mdn, Android.getMobileDeviceNumber())
                protocol.setParam(KEY_timezone_offset, timezoneOffset / 1000)
                protocol.setParam(KEY_agreement, agreedDataJsonArray ?: JSONObject.NULL)
                protocol.setParam(KEY_download, downloadObject ?: JSONObject.NULL)
                protocol.setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                protocol.setParam(KEY_hive_theme, com.galvivo.ui.Configuration.hiveTheme.lowerCaseValue)
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "[AuthV4Network] integration Exception: $e")
            }

            val integration = protocol.request() as Integration
            val result = integration.response.toResultAPI()
            val maintenanceInfoList: java.util.ArrayList<AuthV4MaintenanceInfo>
            if (result.isSuccess) {
                try {
                    val maintenanceInfoJSONArray = integration.response.maintenanceInfoJSONArray
                    if (maintenanceInfoJSONArray != null) {
                        maintenanceInfoList = integration.response.getMaintenanceInfoList(maintenanceInfoJSONArray)
                    } else {
                        maintenanceInfoList = arrayListOf()
                    }
                } catch (e: Exception) {
                    val errorMessage = "[AuthV4Network] integration response Exception: $e, \n${integration.response}"
                    LoggerImpl.w(errorMessage)
                    return Triple(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "invaild integration data: $errorMessage"), integration, arrayListOf())
                }
            } else {
                maintenanceInfoList = arrayListOf()
            }

            return Triple(result, integration, maintenanceInfoList)
        }

        /**
         * This is Provision GetWhitelistDomain API
         */
        fun getWhitelistDomain(callback: (ResultAPI, GetWhitelistDomain?) -> Unit) {
            // Sends no DID or player data, only app, OS and SDK identifiers with the local
            // timestamp and offset, all in seconds. The raw protocol is returned to the callback
            // without any maintenance parsing.
            val protocol = Protocol<GetWhitelistDomain>()

            val currentTime = System.currentTimeMillis()
            val timezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val timestamp = currentTime + timezoneOffset
            val osVersionCode = Android.getOSVersionCode()
            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_app_version, Android.getAppVersion())
                protocol.setParam(KEY_os, com.prilerex.hivecore.Platform.getPlatform())
                protocol.setParam(KEY_sdk_version, "4.16.3.2")
                protocol.setParam(KEY_os_version, Android.getOSVersion())
                protocol.setParam(KEY_os_api_level, if (osVersionCode == 0) JSONObject.NULL else osVersionCode)
                protocol.setParam(KEY_timestamp, timestamp / 1000)
                protocol.setParam(KEY_timezone_offset, timezoneOffset / 1000)
                protocol.setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "[AuthV4Network] getWhitelistDomain Exception: $e")
            }
            protocol.request { getWhitelistDomain ->
                callback(getWhitelistDomain.response.toResultAPI(), getWhitelistDomain)
            }
        }

        /**
         * This is Provision GetMetadataInitInteraction API
         */
        suspend fun getMetadataInitInteraction() : Triple<ResultAPI, MetadataInitInteraction?, ArrayList<AuthV4MaintenanceInfo>?> {
            // The game language here comes from Configuration.gameLanguage rather than
            // ConfigurationImpl.getHiveLanguage(). The device country is sent twice, under country
            // and device_country.
            val protocol = Protocol<MetadataInitInteraction>()
            val cur = System.currentTimeMillis()
            val timezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val timestamp = cur + timezoneOffset
            try {
                protocol.setParam(KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(KEY_app_version, Android.getAppVersion())
                protocol.setParam(KEY_os, com.prilerex.hivecore.Platform.getPlatform())
                protocol.setParam(KEY_sdk_version, "4.16.3.2")
                protocol.setParam(KEY_country, Android.getCountry())
                protocol.setParam(KEY_device_country, Android.getCountry())
                protocol.setParam(KEY_os_version, Android.getOSVersion())
                protocol.setParam(KEY_timestamp, timestamp / 1000)
                protocol.setParam(KEY_timezone_offset, timezoneOffset / 1000)
                protocol.setParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                protocol.setParam(KEY_game_language, Configuration.gameLanguage)
            } catch (e : Exception) {
                LoggerImpl.w(TAG, "[AuthV4Network] getMetadataInitInteraction Exception: $e")
            }

            val metadataInitInteraction = protocol.request() as MetadataInitInteraction
            val result = metadataInitInteraction.response.toResultAPI()
            val maintenanceInfoList: java.util.ArrayList<AuthV4MaintenanceInfo>
            // Same recovery as the other suspend provision calls: a parse failure becomes
            // RESPONSE_FAIL / AuthV4InvalidResponseData with an empty list, and a non-success
            // result returns an empty list.
            if (result.isSuccess) {
                try {
                    val maintenanceInfoJSONArray = metadataInitInteraction.response.maintenanceInfoJSONArray
                    if (maintenanceInfoJSONArray != null) {
                        maintenanceInfoList = metadataInitInteraction.response.getMaintenanceInfoList(maintenanceInfoJSONArray)
                    } else {
                        maintenanceInfoList = arrayListOf()
                    }
                } catch (e: Exception) {
                    val errorMessage = "ResponseProvisionGetMetaData maintenance Exception: $e, \n${metadataInitInteraction.response}"
                    LoggerImpl.w(errorMessage)
                    return Triple(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "invaild GetMetaData data: $errorMessage"), metadataInitInteraction, arrayListOf())
                }
            } else {
                maintenanceInfoList = arrayListOf()
            }

            return Triple(result, metadataInitInteraction, maintenanceInfoList)
        }

        /**
         * This is Provision GetMetadataInitInteraction API
         */
        fun getMetadataInitInteraction(callback: (ResultAPI, MetadataInitInteraction?) -> Unit) {
            // The new scope is not stored, so the launched job cannot be cancelled from here. The
            // callback runs on an IO-dispatcher thread, not the caller's, and the parsed
            // maintenance list is discarded.
            CoroutineScope(ioDispatcher).launch {
                val (result, metadataInitInteraction, _) = getMetadataInitInteraction()
                callback(result, metadataInitInteraction)
            }
        }
    }
}
