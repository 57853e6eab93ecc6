// Stand-in for the Adjust SDK's Adjust: the SDK is not in this build, so asking its version fails as the missing SDK would.
package com.adjust.sdk;

public final class Adjust {
    private Adjust() {
    }

    public static String getSdkVersion() {
        throw new UnsupportedOperationException("the Adjust SDK is not part of this build");
    }
}
