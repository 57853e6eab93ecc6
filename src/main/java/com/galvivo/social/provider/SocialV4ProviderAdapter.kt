/*
 * Defines the common base for social login providers. The abstract adapter gives every optional
 * operation a neutral default (0, -101, an empty string, false, or a body that never calls the
 * listener), so a subclass overrides only what it supports. The listener interfaces each offer a
 * default onResult that turns nullable or extra results into a simpler callback. The companion
 * maps a provider type to an adapter, either a fixed object or one registered at runtime. It also
 * forwards Activity lifecycle events to every adapter stored in providerMap, which this class
 * itself never fills.
 */
package com.galvivo.social.provider

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import com.galvivo.ResultAPI
import com.galvivo.SocialV4
import com.galvivo.base.DataModel
import org.json.JSONObject

abstract class SocialV4ProviderAdapter(providerType: SocialV4.ProviderType) {

    interface SocialV4RequestListener {

        fun onComplete(resultAPI: ResultAPI, responseData: String)

        /**
         * A null response becomes an empty string before onComplete runs, so implementers of
         * onComplete never receive null.
         */
        fun onResult(resultAPI: ResultAPI, responseData: String?) = onComplete(resultAPI, responseData ?: "")
    }

    interface SocialSchemeListener {

        fun onResult(jsonObject: JSONObject)
    }

    interface SocialV4FacebookProfileListener {

        fun onProfile(resultAPI: ResultAPI, profileList: ArrayList<SocialV4FacebookProfile>)

        /**
         * A null list becomes an empty ArrayList, and a new ArrayList is built on every call, so
         * onProfile gets a mutable list separate from the one passed in.
         */
        fun onResult(resultAPI: ResultAPI, profileList: List<SocialV4FacebookProfile>?) = onProfile(resultAPI, ArrayList(profileList.orEmpty()))
    }

    interface SocialV4GoogleProfileListener {

        fun onProfile(resultAPI: ResultAPI, profileList: ArrayList<SocialV4GoogleProfile>)

        /**
         * Same bridging as the Facebook listener: null becomes an empty list, and the result is
         * always a fresh ArrayList.
         */
        fun onResult(resultAPI: ResultAPI, profileList: List<SocialV4GoogleProfile>?) = onProfile(resultAPI, ArrayList(profileList.orEmpty()))
    }

    interface SendMessageFacebookListener {

        fun onSendMessageFacebook(resultAPI: ResultAPI)

        /**
         * sendingResults is dropped here; only resultAPI reaches onSendMessageFacebook.
         */
        fun onResult(resultAPI: ResultAPI, sendingResults: List<List<JSONObject>>?) = onSendMessageFacebook(resultAPI)
    }

    interface ShowInvitationDialogListener {

        fun onShowInvitationDialog(
            resultAPI: ResultAPI,
            invitedUserList: List<String>?
        )

        fun onResult(resultAPI: ResultAPI, invitedUserList: List<String>?) = onShowInvitationDialog(resultAPI, invitedUserList)
    }

    interface PostFacebookListener {

        fun onPostFacebook(resultAPI: ResultAPI)

        /**
         * postingId is discarded by this default, so onPostFacebook sees only the result.
         */
        fun onResult(resultAPI: ResultAPI, postingId: String?) = onPostFacebook(resultAPI)
    }

    interface ShowCommunityListener {

        fun onShowCommunity(result: ResultAPI)
    }

    interface SharePhotoListener {

        fun onShare(result: ResultAPI)

        /** The photos to share; none unless the caller supplies them. */
        fun requestFacebookPhoto(): Array<Bitmap>? = null

        /**
         * Both bitmap arrays are ignored by default; only the result is forwarded to onShare.
         */
        fun onResult(result: ResultAPI, photos: Array<Bitmap>?, images: Array<out Bitmap>?) = onShare(result)
    }

    /**
     * Every field defaults to an empty string, so an unfilled profile holds no nulls.
     */
    class SocialV4FacebookProfile(
        var uid: String = "",
        var email: String = "",
        var username: String = "",
        var profileImageUrl: String = ""
    ) : DataModel()

    class SocialV4GoogleProfile(
        var userId: String = "",
        var email: String = "",
        var displayName: String = "",
        var profileImageUrl: String = ""
    ) : DataModel()

    /**
     * recipients is the only nullable field; the text fields default to empty strings.
     */
    class SocialV4FacebookMessage(
        var recipients: Array<String>? = null,
        var dialogTitle: String = "",
        var message: String = "",
        var data: String = ""
    ) : DataModel()

    abstract fun getServiceName(): String
    abstract fun isConnected(): Boolean
    abstract fun disconnect()

    /*
     * Will be implementation by Provider.
     */
    open fun requestConnect(listener: SocialV4RequestListener): Int {
        // The default returns 0 without touching the listener, so a caller waiting for a callback
        // gets none unless a subclass overrides this.
        return 0
    }

    open fun isAuthorized(listener: SocialV4RequestListener): Int {
        // This is the only Int-returning default in the class that returns something other than 0.
        return -101
    }

    /**
     * Unit-returning defaults like this one do nothing and never invoke the listener.
     */
    open fun getFacebookFriends(listener: SocialV4FacebookProfileListener) {

    }

    open fun getGoogleFriends(listener: SocialV4GoogleProfileListener): Int {
        return 0
    }

    open fun getMyFacebookProfile(listener: SocialV4FacebookProfileListener) {

    }

    open fun getMyGoogleProfile(listener: SocialV4GoogleProfileListener): Int {
        return 0
    }

    open fun requestPlayerId(listener: SocialV4RequestListener) {

    }

    open fun getPlayerName(): String {
        return ""
    }

    open fun requestInvitationList(listener: SocialV4RequestListener) {

    }

    open fun requestReceivedInvite(
        params: JSONObject?,
        listener: SocialV4RequestListener
    ): Int {
        return 0
    }

    open fun requestUserProfileImage(
        params: JSONObject?,
        listener: SocialV4RequestListener
    ): Int {
        return 0
    }

    open fun setFacebookPermissions(
        jsonObject: JSONObject?,
        listener: SocialV4RequestListener
    ): Int {
        return 0
    }

    open fun sendMessageFacebook(
        messageContents: SocialV4FacebookMessage,
        listener: SendMessageFacebookListener
    ) {

    }

    open fun sendBusinessModel(listener: SocialV4RequestListener) {

    }

    open fun showInvitationDialog(
        inviteContents: SocialV4FacebookMessage,
        listener: ShowInvitationDialogListener
    ) {

    }

    open fun logout(listener: SocialV4RequestListener): Int {
        return 0
    }

    open fun requestSocialConnect(listener: SocialV4RequestListener): Int {
        return 0
    }

    open fun requestUserTokenWithResponseCallback(listener: SocialV4RequestListener): Int {
        return 0
    }

    open fun handleSocialRequestUserAgree() {}
    open fun onCreate(savedInstanceState: Bundle?) {}
    open fun onSaveInstanceState(outState: Bundle?) {}
    open fun onStart() {}
    /**
     * These are Activity result codes, forwarded by the companion's onActivityResult, and are
     * unrelated to the listeners' onResult methods.
     */
    open fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) {}
    open fun onResume() {}
    open fun onNewIntent(intent: Intent?) {}
    open fun onStop() {}
    open fun onDestroy() {}

    /**
     * All scheme handlers default to no-ops that never call their listener.
     */
    open fun handleSocialRequestUserTokenScheme(listener: SocialSchemeListener) {}
    open fun handleSocialRequestUserProfileScheme(listener: SocialSchemeListener) {}
    open fun handleSocialRequestFriendsScheme(listener: SocialSchemeListener) {}
    open fun handleSocialIsAuthorizedScheme(listener: SocialSchemeListener) {}
    open fun handleSocialRequestAppExitScheme(listener: SocialSchemeListener) {}
    open fun handleSocialRequestCheckRealName(
        optionJsonObject: JSONObject,
        listener: SocialSchemeListener
    ) {}
    open fun handleSocialLogoutScheme(listener: SocialSchemeListener) {}

    open fun isLogin(): Boolean {
        return false
    }


    open fun postFacebookWithContentURL(contentURL: String, listener: PostFacebookListener) {}
    open fun sharePhoto(listener: SharePhotoListener) {}
    open fun showCommunity(viewType: SocialV4.ViewType, url: String?, listener: ShowCommunityListener) {}
    open fun queryWithParams(params: JSONObject?, listener: SocialV4RequestListener) {}
    open fun isGamesV2(): Boolean {
        return false
    }

    open fun isRunningInCloud(): Boolean {
        return false
    }

    /**
     * Read-only copy of the constructor argument, recording the type each adapter was created for.
     */
    val providerType = providerType

    companion object {

        /**
         * Private map, written only by setExternalSocialV4Provider and read by
         * getAddedChinaProvider and getInstance.
         */
        private val externalProviderMap: HashMap<SocialV4.ProviderType, SocialV4ProviderAdapter> =
            hashMapOf()

        /**
         * Public and mutable. The lifecycle fan-out walks its values, so an adapter receives
         * lifecycle calls only if it is stored here. HashMap gives no iteration order, so the
         * order in which adapters are called is not fixed.
         */
        val providerMap: HashMap<SocialV4.ProviderType, SocialV4ProviderAdapter> = hashMapOf()

        /**
         * @hide
         */
        fun getAddedChinaProvider(): SocialV4ProviderAdapter? =
            externalProviderMap[SocialV4.ProviderType.HUAWEI] ?:
            externalProviderMap[SocialV4.ProviderType.OPPO] ?:
            externalProviderMap[SocialV4.ProviderType.VIVO] ?:
            externalProviderMap[SocialV4.ProviderType.XIAOMI]

        /**
         * Overwrites any earlier adapter for the same type. getAddedChinaProvider checks HUAWEI,
         * OPPO, VIVO, then XIAOMI, so with OPPO and XIAOMI both registered it returns OPPO.
         * Registering under HIVE, QQ, FACEBOOK or GOOGLE stores the adapter, but getInstance still
         * returns the fixed object for those types.
         */
        fun setExternalSocialV4Provider(
            providerType: SocialV4.ProviderType,
            provider: SocialV4ProviderAdapter
        ) {
            externalProviderMap[providerType] = provider
        }

        /**
         * @hide
         */
        fun getInstance(providerType: SocialV4.ProviderType): SocialV4ProviderAdapter? {
            // HIVE, QQ, FACEBOOK and GOOGLE resolve to fixed objects; the China types resolve
            // only after setExternalSocialV4Provider has registered them, and any type not listed
            // yields null.
            return when (providerType) {
                // getInstance never reads providerMap, so an adapter returned here gets lifecycle
                // events only if it is also placed in that map.
                SocialV4.ProviderType.HIVE -> SocialV4ProviderHive
                SocialV4.ProviderType.QQ -> SocialV4ProviderQQ
                SocialV4.ProviderType.FACEBOOK -> SocialV4ProviderFacebook
                SocialV4.ProviderType.GOOGLE -> SocialV4ProviderGoogle
                SocialV4.ProviderType.HUAWEI,
                SocialV4.ProviderType.OPPO,
                SocialV4.ProviderType.VIVO,
                SocialV4.ProviderType.XIAOMI -> externalProviderMap[providerType]

                else -> null
            }
        }

        fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

            // The saved-state bundle, which may be null, is passed unchanged to each adapter's
            // onCreate.
            providerMap.values.forEach { it.onCreate(savedInstanceState) }
        }

        fun onActivitySaveInstanceState(outState: Bundle?) {
            providerMap.values.forEach { it.onSaveInstanceState(outState) }
        }

        fun onActivityStarted() {

            // Method references dispatch to each adapter's own override, or to the empty default.
            providerMap.values.forEach(SocialV4ProviderAdapter::onStart)
        }

        fun onActivityResumed(activity: Activity) {

            providerMap.values.forEach(SocialV4ProviderAdapter::onResume)
        }

        fun onActivityStopped() {

            providerMap.values.forEach(SocialV4ProviderAdapter::onStop)
        }

        fun onActivityDestroyed() {

            providerMap.values.forEach(SocialV4ProviderAdapter::onDestroy)
        }

        fun onActivityResult(requestCode: Int, responseCode: Int, intent: Intent?) {

            // Every registered adapter receives every result whatever the requestCode, so each
            // must ignore codes it did not start.
            providerMap.values.forEach { it.onResult(requestCode, responseCode, intent) }
        }

        fun onActivityNewIntent(intent: Intent?) {

            // Each adapter gets the same intent, possibly null, and must decide for itself whether
            // the intent concerns it.
            providerMap.values.forEach { it.onNewIntent(intent) }
        }
    }
}
