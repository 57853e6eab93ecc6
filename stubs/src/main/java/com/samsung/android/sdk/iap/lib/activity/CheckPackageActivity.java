// Stand-in for the Samsung IAP library's screen asking to install or update Galaxy Store; the stand-in store needs neither, so it closes at once.
package com.samsung.android.sdk.iap.lib.activity;

import android.app.Activity;
import android.os.Bundle;

public class CheckPackageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
