package com.prilerex.hiveprotocol.devicemanagement

import com.prilerex.hiveprotocol.ProtocolApi
import com.prilerex.hiveprotocol.ProtocolResponse

/**
 * The device-management server's requests (family "devicemanagement"), each of a signed-in player:
 * appid, did, player_id, with the player token as Authorization. DeviceList, RegisterDevice
 * (device_name), ChangeDeviceName (seq, device_name) and DeleteDevice (seq) answer the player's
 * registered devices: data [{seq, device_name, add_date}], seq (the device of this did, absent
 * while it is not registered) and max_device_count. SendAuthCode sends a new code to the player's
 * phone and answers phone_number (masked); VerifyAuthCode (code) verifies this did, which
 * RegisterDevice needs.
 */
abstract class DeviceManagement(api: String) : ProtocolApi("devicemanagement", api) {
    /**
     * There is no parse override. Callers read data and the other fields from contentJSONObject.
     */
    override val response = DeviceManagementResponse()

    class DeviceManagementResponse : ProtocolResponse()
}

/**
 * The name is sent as the api part of the address. Example: base/devicemanagement/device_list.
 */
class DeviceList : DeviceManagement("device_list")
class SendAuthCode : DeviceManagement("send_auth_code")
class VerifyAuthCode : DeviceManagement("verify_auth_code")
class RegisterDevice : DeviceManagement("register_device")
class ChangeDeviceName : DeviceManagement("change_device_name")
class DeleteDevice : DeviceManagement("delete_device")
