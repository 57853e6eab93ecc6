package com.daldavel.wrapper.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The edit field of a CTextInputLayout. Closing the keyboard with the back key also gives up the
 * focus, so the game hears that editing ended (event 1).
 */
public class CCustomEditText extends EditText {

	public CCustomEditText(Context context) {
		super(context);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Checked before the IME because a shown keyboard takes the back key itself; acting only
		// on release clears focus once per press.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && hasFocus()) {
			clearFocus();
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
