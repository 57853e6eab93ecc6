/*
 * setLayout reads its texts and image paths from the static MercuryPopupDialog.instance, so that
 * dialog must exist with both maps filled before it runs; the constructor only stores popupType,
 * which is used for logging. The result is a vertical, centred stack: an article panel with an
 * asset image as background and the two titles, then a row of three equal-width buttons.
 */
package com.daldavel.module.mercury;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.HashMap;

/**
 * The review / more-games popup's view: the article image with its titles over the row of three
 * buttons, from the texts and asset images of the MercuryPopupDialog that builds it. A button
 * records its index as the user's choice (see MercuryPopupDialog.getUserInput) and closes the popup.
 */
public class MercuryPopupLayout extends LinearLayout {
    private final int popupType;

    public MercuryPopupLayout(Context context, int popupType) {
        super(context);
        this.popupType = popupType;
    }

    public void setLayout() {
        // Held in a final local so every click listener uses this dialog even if
        // MercuryPopupDialog.instance changes later.
        final MercuryPopupDialog dialog = MercuryPopupDialog.instance;
        HashMap<String, MercuryPopupDialog.LayoutText> texts = dialog.getPopupLayoutText();
        HashMap<String, String> images = dialog.getPopupImgPath();
        Mercury.logger.d("Mercury", "MercuryPopupLayout::setLayout type " + popupType);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        LinearLayout article = new LinearLayout(getContext());
        article.setOrientation(VERTICAL);
        // A missing or unreadable asset gives a null drawable, so the panel has no background.
        article.setBackground(asset(images.get("articleImgPath")));
        article.addView(text(texts.get("mainTitle")));
        article.addView(text(texts.get("subTitle")));
        addView(article);

        LinearLayout buttons = new LinearLayout(getContext());
        String[] names = {"textButton1", "textButton2", "textButton3"};
        String[] paths = {"leftBtnImgPath", "centerBtnImgPath", "rightBtnImgPath"};
        for (int i = 0; i < names.length; i++) {
            // Each listener keeps its own index, so the right button records 2.
            final int selected = i;
            TextView button = text(texts.get(names[i]));
            button.setBackground(asset(images.get(paths[i])));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The choice is recorded before close, so it is already set when the dialog
                    // closes.
                    dialog.setUserSelected(selected);
                    dialog.close();
                }
            });
            // A width of 0 with weight 1 splits the row into three equal parts.
            buttons.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(buttons);
    }

    private TextView text(MercuryPopupDialog.LayoutText layoutText) {
        TextView view = new TextView(getContext());
        // A null LayoutText still yields an empty TextView with default styling, so a missing key
        // does not remove a button.
        if (layoutText != null) {
            view.setText(layoutText.getString());
            view.setTextColor(layoutText.getColor());
            view.setTextSize(layoutText.getSize());
            view.setGravity(layoutText.getGravity());
        }
        return view;
    }

    private Drawable asset(String path) {
        // try-with-resources closes the asset stream once the drawable is decoded, and also on
        // failure.
        try (InputStream in = getContext().getAssets().open(path)) {
            return Drawable.createFromStream(in, path);
        } catch (java.io.IOException e) {
            Mercury.logger.d("Mercury", "MercuryPopupLayout: no image " + path);
            return null;
        }
    }
}
