/*
 * Chains the device-management screens through server calls made by send, whose answers are posted
 * to the main thread so each callback can open, update or close its screen directly. start picks
 * the first screen from the device list; each screen's listener sends the next request and then
 * either updates that screen, closes it and opens the next, or ends the flow. Only three places
 * call onResult: showList's onCancel, showError's onCancel and cancel. No state is shared between
 * steps beyond the constructor values and the main-thread handler.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.ResultAPI
import com.galvivo.base.Android
import com.galvivo.ui.devicemanagement.model.DeviceInfo
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.devicemanagement.model.OnErrorGuideListener
import com.galvivo.ui.devicemanagement.model.OnManagementInfoListener
import com.galvivo.ui.devicemanagement.model.OnVerifyIdentityListener
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys.KEY_Authorization
import com.prilerex.hivecore.HiveKeys.KEY_appid
import com.prilerex.hivecore.HiveKeys.KEY_did
import com.prilerex.hivecore.HiveKeys.KEY_player_id
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.devicemanagement.ChangeDeviceName
import com.prilerex.hiveprotocol.devicemanagement.DeleteDevice
import com.prilerex.hiveprotocol.devicemanagement.DeviceList
import com.prilerex.hiveprotocol.devicemanagement.DeviceManagement
import com.prilerex.hiveprotocol.devicemanagement.DeviceManagement.DeviceManagementResponse
import com.prilerex.hiveprotocol.devicemanagement.RegisterDevice
import com.prilerex.hiveprotocol.devicemanagement.SendAuthCode
import com.prilerex.hiveprotocol.devicemanagement.VerifyAuthCode
import org.json.JSONObject

/**
 * The device management of a signed-in player (AuthV4.showDeviceManagement): the list of its
 * registered devices (C1), where a device is renamed or deleted on the server. While this device is
 * not registered, the player first enters the code sent to its phone (A4) and names this device
 * (A5_1). A failed answer opens the error guide (A6). The end reaches onResult once: success when
 * the list is closed, canceled when a step before it is, the failure when the error guide is.
 */
internal class DeviceManagementFlow(
    private val activity: Activity,
    private val playerId: Long,
    private val playerToken: String,
    private val did: String,
    private val contactCustomerSupport: () -> Unit,
    private val onResult: (ResultAPI) -> Unit,
) {
    /**
     * send posts every answer through this handler, so the callbacks, which show and close
     * screens, run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * A failed answer ends in the error guide. An answer that carries "seq" goes straight to the
     * list. Any other answer makes the player verify identity first.
     */
    fun start() = send(DeviceList::class.java) { listed ->
        when {
            listed.isFailure() -> showError(listed)
            listed.contentJSONObject.has("seq") -> showList(listed.contentJSONObject)
            else -> verifyIdentity()
        }
    }

    /**
     * The phone number in the answer is only shown on the code screen; a failure here opens the
     * error guide before any screen is open.
     */
    private fun verifyIdentity() = send(SendAuthCode::class.java) { sent ->
        if (sent.isFailure()) return@send showError(sent)
        val ui = A4_VerifyIdentityAuthCodeUi(activity, sent.contentJSONObject.optString("phone_number"))
        ui.show(object : OnVerifyIdentityListener {
            // The code is read from the bundle and may be null when no bundle comes. A wrong code
            // keeps A4 open with its error shown so the player can retry; a right one closes A4
            // before registration opens.
            override fun onActive(bundle: Bundle?) = send(VerifyAuthCode::class.java, "code" to bundle?.getString("code")) { verified ->
                if (verified.isSuccess()) {
                    ui.close()
                    registerDevice()
                } else {
                    ui.setError(true)
                }
            }

            // A new code restarts the screen's timer; a failed resend shows the server's message
            // on the same screen.
            override fun onResend() = send(SendAuthCode::class.java) { resent ->
                if (resent.isSuccess()) ui.setTimerReset() else ui.setError(true, resent.resultMsg)
            }

            override fun onCancel() = cancel(ui)
        })
    }

    private fun registerDevice() {
        // The device model is handed to the naming screen, and the typed name comes back as
        // "deviceName".
        val ui = A5_1_DeviceRegistrationUi(activity, Android.deviceModel)
        ui.show(object : OnBaseButtonListener {
            // The naming screen closes whatever the answer. A success answer is read by showList
            // just like a list answer, so it must carry "data", "max_device_count" and optionally
            // "seq".
            override fun onActive(bundle: Bundle?) = send(RegisterDevice::class.java, "device_name" to bundle?.getString("deviceName")) { registered ->
                ui.close()
                if (registered.isSuccess()) showList(registered.contentJSONObject) else showError(registered)
            }

            override fun onCancel() = cancel(ui)
        })
    }

    /**
     * Each element of "data" becomes a DeviceInfo, so two entries give a two-item list.
     * getJSONArray, getString and getInt throw JSONException when a key is absent, while optString
     * gives "" for a missing "seq".
     */
    private fun showList(answer: JSONObject) {
        val data = answer.getJSONArray("data")
        val devices = MutableList(data.length()) { i ->
            data.getJSONObject(i).let { DeviceInfo(it.getString("device_name"), it.getString("add_date"), it.getString("seq")) }
        }
        val ui = C1_DeviceManagementInfoUi(activity, "", devices, answer.optString("seq"), answer.getInt("max_device_count"))
        ui.show(object : OnManagementInfoListener {
            // C1 gets a renamed copy, which equals the old entry because equality goes by seq. It
            // also gets null on success or the result code as text.
            override fun onRequestChangeDeviceName(bundle: Bundle) {
                val device = bundle.getSerializable("changed_device_info") as DeviceInfo
                val name = bundle.getString("device_name") ?: ""
                send(ChangeDeviceName::class.java, "seq" to device.seq, "device_name" to name) { changed ->
                    ui.setChanged(DeviceInfo(name, device.addDate, device.seq), errorCode(changed))
                }
            }

            override fun onRequestDeleteDevice(bundle: Bundle) {
                val device = bundle.getSerializable("deleted_device_info") as DeviceInfo
                // On a failed delete C1 gets the result code text; on success it gets null.
                send(DeleteDevice::class.java, "seq" to device.seq) { deleted -> ui.setDelete(device, errorCode(deleted)) }
            }

            // The active button ends the list the same way as cancel.
            override fun onActive(bundle: Bundle?) = onCancel()

            override fun onCancel() {
                ui.close()
                onResult(ResultAPI())
            }
        })
    }

    /**
     * A failure of failed.result becomes a network error with that result's message; otherwise the
     * failure came in the answer itself and becomes a server response error with resultMsg.
     */
    private fun showError(failed: DeviceManagementResponse) {
        val result = if (failed.result.isFailure) {
            ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4NetworkError, failed.result.message)
        } else {
            ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ServerResponseError, failed.resultMsg)
        }
        val ui = A6_ErrorGuideUi(activity, failed.resultCode.toString())
        ui.show(object : OnErrorGuideListener {
            // The guide is closed and the failure reported before customer support is opened.
            override fun onContactCustomerSupport() {
                onCancel()
                contactCustomerSupport()
            }

            override fun onActive(bundle: Bundle?) = onCancel()

            override fun onCancel() {
                ui.close()
                onResult(result)
            }
        })
    }

    private fun cancel(ui: A0_BaseDeviceManagementUi) {
        ui.close()
        onResult(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog, "device management closed"))
    }

    /**
     * Gives null on success and the code as text otherwise, for example resultCode 100 gives
     * "100".
     */
    private fun errorCode(response: DeviceManagementResponse): String? =
        if (response.isSuccess()) null else response.resultCode.toString()

    /** Sends a request of this player; the answer reaches callback on the main thread. */
    private fun <T : DeviceManagement> send(type: Class<T>, vararg params: Pair<String, Any?>, callback: (DeviceManagementResponse) -> Unit) {
        // Every request carries the app id, this device's did and the player id, then the call's
        // own params, with the player token as the Authorization header.
        val protocol = Protocol(type)
        protocol.setParam(KEY_appid, Configuration.appId)
        protocol.setParam(KEY_did, did)
        protocol.setParam(KEY_player_id, playerId)
        params.forEach { (key, value) -> protocol.setParam(key, value) }
        protocol.setHeader(KEY_Authorization, playerToken)
        protocol.request { answered -> main.post { callback(answered.response) } }
    }
}
