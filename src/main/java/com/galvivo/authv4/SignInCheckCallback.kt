package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

class SignInCheckCallback(
    private val listener: AuthV4.AuthV4SignInListener?,
    private val playerInfo: AuthV4.PlayerInfo,
    private val result: ResultAPI,
    private val fApiName: String,
    ) : (ResultAPI) -> Unit {

    override fun invoke(checkDeviceResult: ResultAPI) {
        LoggerImpl.i(AuthV4.TAG, "checkDeviceResult: $checkDeviceResult")
        //code 체크 중 하나라도 걸리면 fail(현재 세션 삭제)
        if (checkDeviceResult.isFailure) {
            AuthV4Impl.playerInfo = null
            listener?.onAuthV4SignIn(checkDeviceResult, null)
            return
        } else {
            AuthV4Network.Provision.addSetInfo(playerInfo, isFinishLogined = true, callback = SignInProvisionCallback(playerInfo))
        }

        /**
         * HIVE 정보로 로그인을 했지만, 플레이어 계정의 세션만료 등으로 재로그인 되는 경우 세션을 갱신한다.
         */
        val hiveProviderInfo = playerInfo.providerInfoData[AuthV4.ProviderType.HIVE]
        val session = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)
        //파티투 계정 없이, 프로바이더 정보만 있는 경우
        if (hiveProviderInfo != null) {
            //이전에 멤버십이 없는 경우에도 빈 값이 들어가기 때문에, null 체크가 필요
            if (session == null || session.isBlank()) {
                // The session is fetched only for a player with a HIVE provider and no stored
                // session.
                AuthV4Network.Membership.getSession(playerInfo, SignInSessionCallback)
            }
        }

        //Set한 디바이스의 초기 프로파일 셋팅
        val playerIds = ArrayList<Long>()
        playerIds.add(playerInfo.playerId)
        // The result is delivered later by SignInProfileCallback.
        AuthV4Impl.getProfile(playerIds, SignInProfileCallback(playerInfo, result, listener, fApiName))
    }

}
