package com.daldavel.module.push;

/**
 * Told of each push the app receives while it runs: its id and how many remain.
 */
public interface PushCallback {
    /**
     * For a remote push. PushUnityPlugin forwards it as Push.GCMPush.
     */
    void onReceivedGCMPush(int pushId, int remain);

    void onReceivedLocalPush(int pushId, int remain);
}
