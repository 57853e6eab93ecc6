/*
 * Checks that the built resources resolve under their expected entry names, including ids from the
 * wrapper library's and AndroidX's R classes, and that the native library named game loads.
 */
package com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Resources;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The build's own promises: the resource package carries the committed ids, and the game stand-in loads. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void resourcePackageCarriesTheCommittedIds() {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        assertEquals("main", res.getResourceEntryName(R.layout.main));
        // The color is compared as a whole ARGB int, so the built value must match exactly, alpha
        // included.
        assertEquals(0xFF2E7D32, res.getColor(R.color.HubAgree, null));
        assertEquals("app_name", res.getResourceEntryName(com.daldavel.com.lib_wrapper64.R.string.app_name));
        assertEquals("view_tree_saved_state_registry_owner",
                res.getResourceEntryName(androidx.lifecycle.viewmodel.savedstate.R.id.view_tree_saved_state_registry_owner));
        assertEquals("hive_config", res.getResourceEntryName(R.raw.hive_config));
    }

    @Test
    public void gameStandInLoads() {
        // Throws UnsatisfiedLinkError when the library cannot be found, and that throw is the
        // whole check.
        System.loadLibrary("game");
    }
}
