package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.prilerex.hiveprotocol.membership.GetSession
import com.prilerex.hiveprotocol.provision.AddSetInfo
import org.json.JSONObject

/*
 * The later steps of a sign-in, started by SignInCheckCallback and SignInProfileCallback.
 */

/**
 * Device information after sign-in: once the server has it, the agreement counts as sent for this
 * player and the device state is kept for the next comparison.
 */
class SignInProvisionCallback(private val playerInfo: AuthV4.PlayerInfo) : (ResultAPI, AddSetInfo?) -> Unit {
    override fun invoke(result: ResultAPI, addSetInfo: AddSetInfo?) {
        LoggerImpl.i(AuthV4.TAG, "[SignInProvisionCallback] $result")
        // On failure nothing is recorded, so the agreement stays unsent for this player and the
        // device state is not saved.
        if (result.isFailure) return
        // If the stored list is missing or cannot be parsed, the sign-in goes on with an empty
        // object, and that object then replaces the stored string when it is written back.
        val sentPlayers = try {
            JSONObject(Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST, "{}"))
        } catch (e: Exception) {
            JSONObject()
        }
        // The id is used as a string key, so player 1234 adds "1234":true. A repeated sign-in of
        // the same player sets the same key again and never adds a duplicate.
        sentPlayers.put(playerInfo.playerId.toString(), true)
        Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST, sentPlayers.toString())
        Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_IS_SENT, "true")
        // The list and the flag are persisted before saveDeviceInfo runs.
        Property.INSTANCE.writeProperties()
        AuthV4Verifier.saveDeviceInfo()
    }
}

/** The Hive membership session of a player linked to a Hive account. */
object SignInSessionCallback : (ResultAPI, GetSession?, String?, String?) -> Unit {
    override fun invoke(result: ResultAPI, getSession: GetSession?, uid: String?, sessionKey: String?) {
        LoggerImpl.i(AuthV4.TAG, "[SignInSessionCallback] $result")
        // A session key passed in directly wins over the session_key field of the response.
        val session = sessionKey ?: getSession?.response?.contentJSONObject?.optString("session_key")
        // A failed call or a blank key leaves the stored session as it was.
        if (result.isSuccess && !session.isNullOrBlank()) {
            Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, session)
            Property.INSTANCE.writeProperties()
        }
    }
}

/** The sign-in result reaches the listener once the refund screen has closed. */
class RefundRepaymentCallback(private val listener: AuthV4.AuthV4SignInListener?) : (ResultAPI) -> Unit {
    override fun invoke(result: ResultAPI) {
        // Posted to the main looper, so the game's listener runs on that thread and after this
        // call returns.
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, "signIn", result.toString())
            // Player info is passed only on success and null otherwise.
            listener?.onAuthV4SignIn(result, if (result.isSuccess) AuthV4Impl.playerInfo else null)
        }
    }
}

/** The sign-in result reaches the listener once the GDPR policy check has answered. */
class GdprAgreementCallback(
    private val fApiName: String,
    private val result: ResultAPI,
    private val listener: AuthV4.AuthV4SignInListener?,
    private val playerInfo: AuthV4.PlayerInfo
) : (ResultAPI) -> Unit {
    override fun invoke(policyResult: ResultAPI) {
        LoggerImpl.i(AuthV4.TAG, "[GdprAgreementCallback] $policyResult")
        // The sign-in result is reported whatever policyResult says; policyResult is only logged.
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener?.onAuthV4SignIn(result, playerInfo)
        }
    }
}
