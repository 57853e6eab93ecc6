/*
 * Tests C2SModule.Call, the entry point that takes an api id, by replacing C2SModule's static
 * delegate with a recorder and restoring the original after each test. A call that cannot proceed
 * returns its error code straight from Call. An accepted call returns an error with a null code
 * and answers later, here to the recording delegate as an [api, arg, error] triple. Each test
 * opens ModuleTestSupport in try-with-resources so its close runs even when an assertion fails.
 */
package com.daldavel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class C2SModuleTest {
    /**
     * Read when the test object is built, before setUp replaces it, so tearDown can put it back
     * and the static does not leak into later tests.
     */
    private final C2SModule.C2SModuleDelegate nativeDelegate = C2SModule.delegate;
    private final List<Object[]> delegated = new ArrayList<>();

    @Before
    public void setUp() {
        C2SModule.delegate = (api, arg, error) -> delegated.add(new Object[]{api, arg, error});
    }

    @After
    public void tearDown() {
        C2SModule.delegate = nativeDelegate;
    }

    /**
     * Null until the asynchronous answer for api is recorded, which keeps ModuleTestSupport.await
     * polling.
     */
    private Object[] delegatedResult(C2SModuleApi api) {
        for (Object[] result : delegated) {
            if (result[0] == api) return result;
        }
        return null;
    }

    @Test
    public void callsThatCannotRunAnswerAtOnce() throws Exception {
        try (ModuleTestSupport game = new ModuleTestSupport()) {
            // Without startSdk the well-formed request fails with NeedLogin while the malformed
            // one below gets InvalidJsonFormat, so the JSON is parsed before login is checked.
            assertEquals(C2SModuleError.Code.NeedLogin,
                    C2SModule.Call(C2SModuleApi.HivePromotionShow.ordinal(), "{\"type\":\"news\"}", 0).getCode());
            assertEquals(C2SModuleError.Code.InvalidJsonFormat,
                    C2SModule.Call(C2SModuleApi.HivePromotionShow.ordinal(), "{type", 0).getCode());
            assertEquals(C2SModuleError.Code.NotSupported,
                    C2SModule.Call(C2SModuleApi.InappPurchase.ordinal(), "", 0).getCode());
        }
    }

    @Test
    public void socialAndPromotionCallsAnswerTheHandlerOrTheDelegateWithTheirApiId() throws Exception {
        try (ModuleTestSupport game = new ModuleTestSupport()) {
            game.startSdk();

            // A null code means Call accepted the request; the real answer comes through the
            // delegate.
            assertNull(C2SModule.Call(C2SModuleApi.SocialInitialize.ordinal(), "", 0).getCode());
            ModuleTestSupport.await(() -> delegatedResult(C2SModuleApi.SocialInitialize));

            final C2SModuleArgument[] login = new C2SModuleArgument[1];
            // Signs a guest in, which the promotion call below needs, as the NeedLogin case shows.
            C2SModuleSns.Login("{\"type\":\"guest\"}", (arg, error) -> login[0] = arg);
            assertNotNull(ModuleTestSupport.await(() -> login[0]).getString("vid"));

            C2SModuleArgument badge = new C2SModuleArgument();
            badge.put("type", "badge");
            // Call also accepts a C2SModuleArgument in place of a JSON string.
            assertNull(C2SModule.Call(C2SModuleApi.HivePromotionInfo.ordinal(), badge, 0).getCode());
            Object[] info = ModuleTestSupport.await(() -> delegatedResult(C2SModuleApi.HivePromotionInfo));
            assertNull(info[2]);
            assertEquals("badge", ((C2SModuleArgument) info[1]).getString("type"));

            // With a native handler the answer goes to it, not to the delegate.
            assertNull(C2SModule.Call(C2SModuleApi.HivePromotionGetOfferwallState.ordinal(), "{}", 5L).getCode());
            assertNull(delegatedResult(C2SModuleApi.HivePromotionGetOfferwallState));

            final C2SModuleError[] logout = new C2SModuleError[1];
            // A successful logout brings a null error, which is swapped for an empty one so that
            // await, which waits for non-null, can stop.
            C2SModuleSns.Logout(new C2SModuleArgument(), (arg, error) -> logout[0] = error == null ? new C2SModuleError() : error);
            assertNull(ModuleTestSupport.await(() -> logout[0]).getCode());
        }
    }
}
