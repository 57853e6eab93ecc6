// Stand-in for the Amazon Appstore SDK's internal activity tracker (com.amazon.a.a.f.a), which the app tells of its activity's start and resume.
package com.amazon.a.a.f;

import android.app.Activity;

/** The stand-in store (PurchasingService) shows no screens of its own, so it needs no activity. */
public final class a {
    private static final a INSTANCE = new a();

    private a() {
    }

    public static a a() {
        return INSTANCE;
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
    }
}
