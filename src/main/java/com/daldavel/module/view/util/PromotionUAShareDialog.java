package com.daldavel.module.view.util;

/**
 * The UA share screen of the game modules; the SDK's promotion shows it (Promotion.showUAShare).
 */
public class PromotionUAShareDialog {

    /** Told the outcome of a share. */
    public interface PromotionShareListener extends com.galvivo.Promotion.PromotionShareListener {
    }
}
