package com.daldavel.module.mercury;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.daldavel.module.ModuleTestSupport;
import com.daldavel.module.hivepromotion.Promotion.PromotionWebviewNativeResult;
import com.daldavel.module.offerwall.Offerwall;
import com.galvivo.ui.HiveUiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MercuryOfferwallTest {

    private static MercuryView findMercuryView(View view) {
        if (view instanceof MercuryView) return (MercuryView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MercuryView found = findMercuryView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void mercuryOpensTheServersViewsOverTheGameAndReportsOpenAndClose() throws Exception {
        try (ModuleTestSupport game = new ModuleTestSupport()) {
            game.startSdk();
            Mercury mercury = new Mercury(game.activity, game.view);
            final List<Integer> codes = new ArrayList<>();
            mercury.setCallBack(codes::add);
            mercury.showPromotion(1, true);
            ModuleTestSupport.await(() -> codes.isEmpty() ? null : codes);
            assertEquals(PromotionWebviewNativeResult.NEWS_OPEN.getValue(), (int) codes.get(0));

            View content = game.activity.getWindow().getDecorView();
            MercuryView shown = findMercuryView(content);
            assertNotNull(shown);
            while (shown != null) {
                mercury.shouldViewClosed(shown);
                shown = findMercuryView(content);
            }
            assertEquals(PromotionWebviewNativeResult.NEWS_OPEN.getValue() + 1, (int) codes.get(codes.size() - 1));
        }
    }

    @Test
    public void offerwallReportsItsStateAndOpensTheSdksOfferwall() throws Exception {
        try (ModuleTestSupport game = new ModuleTestSupport()) {
            game.startSdk();
            Offerwall offerwall = new Offerwall(game.activity, game.view);
            final Integer[] state = new Integer[1];
            offerwall.initialize("", false, r -> state[0] = r);
            assertNotNull(state[0]);

            offerwall.show();
            Intent started = ModuleTestSupport.await(() -> shadowOf(game.activity).getNextStartedActivity());
            assertEquals(HiveUiActivity.class.getName(), started.getComponent().getClassName());
        }
    }
}
