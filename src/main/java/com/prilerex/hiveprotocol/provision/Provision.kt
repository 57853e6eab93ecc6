package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.Configuration
import com.prilerex.hiveprotocol.ProtocolApi
import com.prilerex.hiveprotocol.ProtocolResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * The provisioning server's requests (family "provision"): install and device records, terms,
 * maintenance and app metadata. Answers may carry maintenance [{title, message, button, action, url,
 * remaining_time, start_date, end_date, button_list}].
 */
abstract class Provision(api: String) : ProtocolApi("provision", api) {
    override val response = ProvisionResponse()

    open class ProvisionResponse : ProtocolResponse() {
        var maintenanceInfoJSONArray: JSONArray? = null
            private set

        // A parse without a maintenance array sets the field back to null, so it always reflects
        // the latest answer only.
        override fun parse(json: JSONObject) {
            maintenanceInfoJSONArray = json.optJSONArray("maintenance")
        }
    }
}

/**
 * These requests add nothing to ProvisionResponse; only their api name differs.
 */
class AddDownload : Provision("add_download")
class AddSetInfo : Provision("add_set_info")
class GetAgreement : Provision("get_agreement")
class GetBlockedCountry : Provision("get_blocked_country")
class GetMaintenance : Provision("get_maintenance")
class GetWhitelistDomain : Provision("get_whitelist_domain")
class Integration : Provision("integration")

/** The app's metadata; a successful answer also becomes the core Configuration's cached metaData. */
class MetadataInitInteraction : Provision("metadata_init_interaction") {
    override val response = object : ProvisionResponse() {
        override fun parse(json: JSONObject) {
            // Runs first, so maintenanceInfoJSONArray is read even when the result code refuses
            // the metadata.
            super.parse(json)
            // A refused answer, or one without a metadata object, leaves the cached
            // Configuration.metaData as it was.
            if (resultCode == 0) json.optJSONObject("metadata")?.let { Configuration.metaData = it }
        }
    }

    /**
     * Reads this answer's metadata, not the cached copy; null when the metadata object or the key
     * is absent.
     */
    fun opt(key: String): Any? = response.contentJSONObject.optJSONObject("metadata")?.opt(key)
}
