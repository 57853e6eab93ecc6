package com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.ModuleTestSupport;
import com.daldavel.module.offerwall.Offerwall;
import com.daldavel.module.push.Push;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModulesStartTest {

    @Test
    public void theAppsStartCreatesTheModulesAndHandsThemToNativeCode() throws Exception {
        try (ModuleTestSupport game = new ModuleTestSupport()) {
            // The statics MainActivity sets must be the very instances the modules' getters
            // return.
            assertSame(MainActivity.offerwall, Offerwall.getInstance());
            assertSame(MainActivity.push, Push.getInstance(game.activity));
            // The hub is set up behind the C2SModule social calls.
            assertNotEquals(C2SModuleError.Code.FailInitialization,
                    C2SModule.Call(C2SModuleApi.SnsSession.ordinal(), "", 0).getCode());
            // Mercury is left to native code, which calls the static setter as onCreate calls the others.
            MainActivity.setMercury();
            assertNotNull(MainActivity.mercury);
        }
    }
}
