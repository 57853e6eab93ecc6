package com.daldavel.wrapper;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.widget.TextView;

import com.daldavel.wrapper.kernel.CWrapperActivity;
import com.daldavel.wrapper.kernel.CWrapperData;

/**
 * The screen facts that native code and the W* classes read (static getters), set up on the GL
 * thread when the renderer starts (initialize, setDisplay, setPixel), and the way back to native
 * code for the notice banner.
 */
public class WrapperJinterface {
	/**
	 * Created eagerly. The sizes are static, so every caller sees the same values whichever
	 * instance set them.
	 */
	private static WrapperJinterface wrapperJinterface = new WrapperJinterface();

	/** The GL view's size in pixels. */
	private static int realScreenWidth, realScreenHeight;
	/** The part of the view the game draws in; the game fills the view. */
	private static int screenWidth, screenHeight;
	/** The size the game started with; its coordinates are scaled from it when the view changes. */
	private static int originSourceWidth, originSourceHeight;

	/** Handed to nativeInit: the screen's width and height in pixels. */
	private int[] pixel = new int[2];

	/** The text view sizes that native code reports at pre-init. */
	private int textViewHeight, textViewMaxHeight, textViewAdditionalLines;
	private boolean textViewMultiLine;
	private TextView textView;

	public static WrapperJinterface getInstance() {
		return wrapperJinterface;
	}

	public static int GetRealScreenWidth() { return realScreenWidth; }
	public static int GetRealScreenHeight() { return realScreenHeight; }
	public static int GetScreenWidth() { return screenWidth; }
	public static int GetScreenHeight() { return screenHeight; }
	public static int GetOriginSourceWidth() { return originSourceWidth; }
	public static int GetOriginSourceHeight() { return originSourceHeight; }

	/** Textures survive a pause only while the GL view keeps its EGL context. */
	public static boolean GetTexStoreEnable() {
		GLSurfaceView view = CWrapperActivity.mGLSurfaceView;
		return view != null && view.getPreserveEGLContextOnPause();
	}

	/** The notice banner's result (Notice's POST_NOTICE_* codes), on the GL thread. */
	public static native void resultPostNotice(int result);

	public void initialize() {
		CWrapperData data = CWrapperData.getInstance();
		// This is the reference for CFunction's scale. Calling initialize again resets it to the
		// current display size, which makes the scale 1.
		originSourceWidth = data.getDisplayWidth();
		originSourceHeight = data.getDisplayHeight();
	}

	public void setDisplay() {
		CWrapperData data = CWrapperData.getInstance();
		// Real and drawn sizes are always equal here, since the game fills the view.
		realScreenWidth = screenWidth = data.getDisplayWidth();
		realScreenHeight = screenHeight = data.getDisplayHeight();
	}

	public void setTextViewHeight(int height, int maxHeight, boolean multiLine) {
		textViewHeight = height;
		textViewMaxHeight = maxHeight;
		textViewMultiLine = multiLine;
	}

	public void setTextViewAdditionalLine() {
		textViewAdditionalLines++;
	}

	public void initTextView(Activity activity) {
		textView = new TextView(activity);
		textView.setSingleLine(!textViewMultiLine);
		// Each setTextViewAdditionalLine call adds one line's height. For example, height 40 after
		// 2 calls gives a minimum of 120.
		textView.setMinHeight(textViewHeight * (1 + textViewAdditionalLines));
		textView.setMaxHeight(textViewMaxHeight);
	}

	public void setPixel() {
		// Copies what setDisplay set, so call it after setDisplay; otherwise nativeInit reads
		// zeros.
		pixel[0] = realScreenWidth;
		pixel[1] = realScreenHeight;
	}

	public int[] getPixel() {
		// The same array every time, holding whatever setPixel last wrote.
		return pixel;
	}
}
