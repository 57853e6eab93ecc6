package com.daldavel.peppermint;

import android.app.Activity;

import com.daldavel.module.C2SModule;

/**
 * The Peppermint hub as native code reaches it: hubInitializeJNI sets up the SNS hub behind the
 * C2SModule social calls and tells the game library that the hub is ready.
 */
public class HubBridge {

    public static void hubInitializeJNI(Activity activity) {
        // The hub is set up before native code hears that it is ready, so native calls that follow
        // find it initialized.
        C2SModule.initializeHub();
        jniHubInitialize(activity);
    }

    private static native void jniHubInitialize(Activity activity);
}
