package com.daldavel.module.mercury;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * State that the Mercury views leave for Mercury, by key (30: the view was closed by the page's
 * "goback"), and the texts of the views' borders.
 */
public class MercuryData {
    /**
     * Shared between Mercury and its views; each access is synchronized.
     */
    private static final Map<Integer, String> data = new HashMap<>();

    public static synchronized void set(int key, String value) {
        data.put(key, value);
    }

    public static synchronized String get(int key) {
        return data.get(key);
    }

    /** The text at index of the string array mercury_dialog_border_text (0: "don't show today"). */
    public static CharSequence getDialogBorderText(int index) {
        Context context = Mercury.getMercuryContext();
        int id = context.getResources().getIdentifier("mercury_dialog_border_text", "array", context.getPackageName());
        // Requires a constructed Mercury. It throws if the array resource is missing (id 0) or the
        // index is out of range.
        return context.getResources().getTextArray(id)[index];
    }
}
