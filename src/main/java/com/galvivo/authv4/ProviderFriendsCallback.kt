/*
 * Turns a provider's friend-ID list into comma-joined chunks of up to 100 IDs, stores them in the
 * shared mUids holder, then counts down the latch so any thread waiting on it can read the chunks.
 * An empty success list or a failure is reported straight to the listener instead, with an empty
 * map or null.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class ProviderFriendsCallback(
    private val mUids: Ref.ObjectRef<ArrayList<String>>,
    private val listener: AuthV4.AuthV4ProviderFriendsListener,
    private val providerType: AuthV4.ProviderType,
    private val latch: CountDownLatch,
    ) : AuthV4ProviderAdapter.ProviderFriendsListener {

    override fun onProviderFriendsListener(
        result: ResultAPI,
        providerUserIdList: ArrayList<String>?,
    ) {
        if (result.isSuccess) {
            LoggerImpl.i(AuthV4.TAG, "Result Success........... + ${providerUserIdList?.size}")
            // Old chunks are dropped first, so an empty or failed result leaves the holder empty
            // rather than stale.
            mUids.element.clear()
            if (!providerUserIdList.isNullOrEmpty()) {
                val uids = ArrayList<String>()
                var idIndex = 0
                var buffer = StringBuffer()
                for (i in 0 until providerUserIdList.size) {
                    val index = i + 1
                    buffer.append(providerUserIdList[i]) //0~99, 100~199
                    // ids are joined by commas in chunks of 100
                    if (index % 100 != 0 && index != providerUserIdList.size) {
                        // No comma follows the 100th ID of a chunk or the final ID, so no chunk
                        // string ends with a comma.
                        buffer.append(",")
                    }
                    LoggerImpl.dL(AuthV4.TAG, " check Buffer $buffer")
                    // A chunk closes at every multiple of 100 and at the last ID; 250 IDs give
                    // chunks of 100, 100 and 50.
                    if (index % 100 == 0 || index == providerUserIdList.size) { // 100, 200
                        uids.add(buffer.toString())
                        LoggerImpl.dL(AuthV4.TAG, " complete uids $idIndex = ${uids[idIndex]}")
                        // A fresh buffer starts only while IDs remain; idIndex feeds nothing but
                        // the log line.
                        if (index != providerUserIdList.size) {
                            buffer = StringBuffer()
                            idIndex++
                        }
                    }
                }
                // Assigned before countDown, so the waiting thread sees the new chunks.
                mUids.element = uids
            } else {
                LoggerImpl.i(AuthV4.TAG, "[getProviderFriendsList] provider getFriend Friend : 0.")
                val listenerResult = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success,"[getProviderFriendsList] provider getFriend Friend : 0.")
                listener.onGetProviderFriendsList(listenerResult, providerType, HashMap())
            }
            latch.countDown()
        } else {
            mUids.element.clear()
            latch.countDown()
            LoggerImpl.w(AuthV4.TAG, "[getProviderFriendsList] provider getFriend Fail.")
            val listenerResult = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ResponseFailGetFriendList,"[getProviderFriendsList] provider getFriend Fail.")
            listener.onGetProviderFriendsList(listenerResult, providerType, null)
        }
    }
}
