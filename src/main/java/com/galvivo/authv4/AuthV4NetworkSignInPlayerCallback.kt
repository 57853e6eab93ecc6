/*
 * Converts a sign-in-player response into a ResultAPI and, when the response reports success,
 * rebuilds the provider maps of the given PlayerInfo from the response's data array. An instance
 * holds the protocol, the caller's callback and the PlayerInfo to fill. invoke runs per response
 * and walks the array entry by entry. It then passes the result, the response and that same
 * PlayerInfo object to the callback. A bad entry is logged and skipped, while an exception outside
 * the loop replaces the result with an invalid-response-data failure.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.authv4.AuthV4.AuthV4Response
import com.prilerex.hiveprotocol.authv4.SignInPlayer
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import kotlin.jvm.internal.Lambda
import org.json.JSONArray

internal class AuthV4NetworkSignInPlayerCallback(

    private val signInPlayer: Protocol<SignInPlayer>,

    val callback: (resultAPI: ResultAPI, signInPlayer: SignInPlayer, playerInfo: AuthV4.PlayerInfo) -> Unit,

    private val playerInfo: AuthV4.PlayerInfo

) : Lambda<Unit>(1), (SignInPlayer) -> Unit {

    /**
     * The result starts as the server's own status and is overwritten only by a parse exception,
     * so a failed response reaches the callback unchanged and leaves the provider maps untouched.
     */
    override  fun invoke(it: SignInPlayer) {
        var resultAPI: ResultAPI =
            AuthV4Network.toResultAPI(it.response as AuthV4Response)

        if (it.response.isSuccess) {
            try {
                val providersData: JSONArray? = it.response.data

                if (providersData != null) {
                    // Both maps are replaced, not merged, so only providers listed in this
                    // response remain; when data is null the previous maps are kept.
                    playerInfo.providerInfoData = HashMap()
                    playerInfo.customProviderInfoData = HashMap()

                    providersData.apply {
                        val length: Int = length()

                        if (length > 0) {
                            var i = 0

                            // Visits indexes 0 to length-1: i2 is the next index and the loop
                            // exits once it reaches length, e.g. length 3 visits 0, 1, 2.
                            while (true) {
                                val i2 = i + 1

                                try {
                                    val ele = getJSONObject(i)
                                    val playerId = ele.getLong("player_id")
                                    val userId = ele.getString("idp_user_id")
                                    val idpIdEx = ele.getString("idp_id")
                                    val idpType: ProviderType? = ProviderType.getProviderType(idpIdEx)

                                    // Only entries for this player count, and guest and auto types
                                    // are never recorded as linked providers.
                                    if (playerInfo.playerId == playerId &&
                                        idpType != ProviderType.GUEST && idpType != ProviderType.AUTO
                                    ) {
                                        if (!userId.isBlank() && "-1" != userId) {
                                            // A known provider type is keyed by its enum value; an
                                            // unrecognized idp_id with non-blank text goes into
                                            // the custom map, keyed by its raw string.
                                            idpType?.let { provider ->
                                                playerInfo.providerInfoData[provider] = AuthV4.ProviderInfo(provider, userId)
                                            } ?: kotlin.run {
                                                if (idpIdEx.isNotBlank()) {
                                                    playerInfo.customProviderInfoData[idpIdEx] = AuthV4.ProviderInfo(idpIdEx, userId)
                                                }
                                            }
                                        }
                                    }

                                } catch (e: Exception) {
                                    // A bad entry logs the whole array indented by 4 spaces, and
                                    // the loop then continues with the next index.
                                    LoggerImpl.w("invaild provider info. : ${toString(4)}")
                                }

                                if (i2 >= length) {
                                    break
                                }

                                i = i2
                            }
                        }
                    }
                }

            } catch (e: Exception) {
                val errorString = "ResponseAuthSignInPlayer Exception: $e\n$signInPlayer"
                LoggerImpl.w(errorString)
                resultAPI = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.AuthV4InvalidResponseData,
                    "invaild player data: $errorString"
                )
            }
        }

        // Reached on success and failure alike, with the same PlayerInfo instance that was passed
        // to the constructor.
        callback(resultAPI, it, playerInfo)
    }

}
