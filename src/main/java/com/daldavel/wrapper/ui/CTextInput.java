package com.daldavel.wrapper.ui;

import android.util.SparseArray;
import android.widget.FrameLayout;

/**
 * The native game's text-input controls, one CTextInputLayout per handle, attached to the given
 * layout. Each control's events (0 = focus gained, 1 = focus lost, 2 = text changed, 3 = return
 * key) go to native code.
 */
public class CTextInput {

	public interface ITextInputCallback {
		void onResult(int handle, int event);
	}

	private final FrameLayout mParent;
	private final SparseArray<CTextInputLayout> mInputs = new SparseArray<CTextInputLayout>();
	/**
	 * One callback serves every control; the handle passed along tells native code which control
	 * sent the event.
	 */
	private final ITextInputCallback mCallback = new ITextInputCallback() {
		@Override
		public void onResult(int handle, int event) {
			nativeTextInputResult(handle, event);
		}
	};

	public CTextInput(FrameLayout parent) {
		mParent = parent;
	}

	/** textType 0 is a single line, 1 several lines. Returns -1 when the handle is taken. */
	public int create(int handle, int[] frame, int textType) {
		// A taken handle is refused, not replaced, so the existing control is never left attached
		// with no entry to destroy it through.
		if (mInputs.get(handle) != null) {
			return -1;
		}
		mInputs.put(handle, new CTextInputLayout(handle, mParent, mCallback, frame, textType));
		return 0;
	}

	public int destroy(int handle) {
		CTextInputLayout input = get(handle);
		if (input == null) {
			return -1;
		}
		// Torn down before the entry is removed; only then can the handle be created again.
		input.destroy();
		mInputs.remove(handle);
		return 0;
	}

	/** The control of that handle, or null. */
	public CTextInputLayout get(int handle) {
		return mInputs.get(handle);
	}

	private static native void nativeTextInputResult(int handle, int event);
}
