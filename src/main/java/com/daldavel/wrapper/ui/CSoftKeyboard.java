package com.daldavel.wrapper.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.daldavel.wrapper.function.CFunction;

/**
 * Shows and hides the soft keyboard for the text-input controls.
 */
public class CSoftKeyboard {
	private static CSoftKeyboard softKeyboard = new CSoftKeyboard();

	public static CSoftKeyboard getInstance() {
		return softKeyboard;
	}

	private InputMethodManager getInputMethodManager() {
		return (InputMethodManager) CFunction.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public void showKeyboard(View view) {
		getInputMethodManager().showSoftInput(view, 0);
	}

	public void hideKeyboard(View view) {
		// The view must still be attached: a detached view has no window token to hide against.
		getInputMethodManager().hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** Hides it whoever showed it, e.g. when the focused control goes away. */
	public void hideKeyboardForcedly() {
		// The decor view's token is the window's own, so this works without knowing which view
		// asked for the keyboard.
		View window = CFunction.getActivity().getWindow().getDecorView();
		getInputMethodManager().hideSoftInputFromWindow(window.getWindowToken(), 0);
	}
}
