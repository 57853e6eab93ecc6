/*
 * Finishes sign-in when the profile lookup returns. A matching profile fills in the player's name
 * and image, which are persisted and made current. The lifecycle hook then fires, and one of three
 * paths delivers the result: the repayment screen on a refund code, the GDPR check when HIVE
 * provider data exists, or a main-looper post to the listener.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.repayment.Repayment
import com.galvivo.standalone.HiveLifecycle

class SignInProfileCallback(
    private val playerInfo: AuthV4.PlayerInfo,
    private val result: ResultAPI,
    private val listener: AuthV4.AuthV4SignInListener?,
    private val fApiName: String,
    ) : AuthV4.AuthV4GetProfileListener {

    override fun onAuthV4GetProfile(
        getProfileResult: ResultAPI,
        profileInfoList: ArrayList<AuthV4.ProfileInfo>?,
    ) {
        // Only the first profile is read, and a failed lookup still runs the branches below with
        // the player unchanged.
        if (getProfileResult.isSuccess && profileInfoList != null) {
            val profileInfo = profileInfoList[0]
            // A profile for another player is ignored, so nothing is saved or made current.
            if (playerInfo.playerId == profileInfo.playerId) {
                playerInfo.playerName = profileInfo.playerName
                playerInfo.playerImageUrl = profileInfo.playerImageUrl
                // 플레이어 정보를 serialize해서 저장한다.
                Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, playerInfo.serialize())
                Property.INSTANCE.writeProperties()
                AuthV4Impl.playerInfo = playerInfo
            }
        }

        HiveLifecycle.onSignIn(AuthV4Impl.accountV4)

        // The refund branch wins even when HIVE data exists; the listener is handed to
        // RefundRepaymentCallback rather than called here.
        if (result.code == ResultAPI.Code.RefundUser) {
            // refund required
            val repayment = Repayment(HiveActivity.recentActivity)
            val repaymentCallback =
                RefundRepaymentCallback(listener)
            repayment.show(repaymentCallback)
        } else if (null != playerInfo.providerInfoData[AuthV4.ProviderType.HIVE]) {
            AuthV4Impl.checkGDPRAgreement(
                playerInfo,
                GdprAgreementCallback(
                    fApiName,
                    result,
                    listener,
                    playerInfo
                )
            )
        } else {
            AuthV4Impl.mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                listener?.onAuthV4SignIn(result, playerInfo)
            }
        }
    }

}
