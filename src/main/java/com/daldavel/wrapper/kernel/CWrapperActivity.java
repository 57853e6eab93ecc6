/*
 * Runs the game screen. onCreate fills the shared wrapper data, builds the GL view with its
 * renderer, sensors, notice and protection helpers, and publishes the activity and view in static
 * fields for other classes. The lifecycle methods then start and stop the renderer and the
 * accelerometer. Each method that builds, shows or hides a view posts that work with
 * runOnUiThread, so the view changes run on the UI thread whichever thread calls. The Uic* methods
 * are a thin layer over CTextInput: they look a control up by id and forward one property,
 * answering -1, or null for the array and text results, when the id is unknown.
 */
package com.daldavel.wrapper.kernel;

import android.app.Activity;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common.R;
import com.daldavel.wrapper.GyroManager;
import com.daldavel.wrapper.WrapperActivity;
import com.daldavel.wrapper.WrapperProtection;
import com.daldavel.wrapper.WrapperRenderer;
import com.daldavel.wrapper.module.Notice;
import com.daldavel.wrapper.ui.CTextInput;
import com.daldavel.wrapper.ui.CTextInputLayout;

import java.io.UnsupportedEncodingException;

/**
 * The game's activity: the screen of R.layout.main with the GL view, the W* game loop
 * (WrapperRenderer) on the activity's lifecycle, input, sensors, sound, and the views native code
 * drives through the WrapperActivity methods; the text-input controls are ui.CTextInput's.
 */
public class CWrapperActivity extends WrapperActivity {
	/** The running game activity, for the modules and the C* helpers. */
	public static Activity mActivity = null;
	/** The game's GL view, the same view as wrapperView. */
	public static GLSurfaceView mGLSurfaceView = null;

	/**
	 * Holds the text-input controls by id. It is built last in onCreate from the TextInputLayout
	 * layer, so the Uic* methods need onCreate to have run.
	 */
	private CTextInput mTextInput = null;
	/** Set once the GL view has a surface: from then on the renderer runs the native game. */
	private boolean mSurfaceCreated = false;

	/**
	 * Non-null only while the background image is in DeviceLayout; initializeBackgroundImage and
	 * dismissBackgroundImage both use it as their guard.
	 */
	private View mBackgroundView = null;
	/**
	 * Created together with mProgressText, but initializeDownloadView tests only this field to
	 * know whether the download view already exists.
	 */
	private ProgressBar mProgressBar = null;
	private TextView mProgressText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, so CFunction.getActivity and other readers of this field find the activity
		// during the rest of setup.
		mActivity = this;

		// The shared data is filled before the GL view and renderer are created below.
		wrapperData.setPackageName(getPackageName());
		wrapperData.setUserDir(getFilesDir().getAbsolutePath());
		wrapperData.setApkFilePath(getPackageCodePath());
		wrapperData.setAssetManager(getAssets());
		soundManager.setActivity(this);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Makes the hardware volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(R.layout.main);
		wrapperView = mGLSurfaceView = new GLSurfaceView(this);
		// Keeps the EGL context across pauses; WrapperJinterface.GetTexStoreEnable reads this flag
		// to report whether textures survive a pause.
		wrapperView.setPreserveEGLContextOnPause(true);
		// Only surfaceCreated does anything here: it sets the flag that onPause and onDestroy
		// test.
		wrapperView.getHolder().addCallback(new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder holder) { mSurfaceCreated = true; }
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
			public void surfaceDestroyed(SurfaceHolder holder) { }
		});
		((FrameLayout) findViewById(R.id.GLViewLayout)).addView(wrapperView);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometer_sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		gyroManager = new GyroManager(getResources().getConfiguration().orientation, getWindowManager().getDefaultDisplay().getRotation());
		wrapperEventHandler.initialize(IsMultiTouch);
		// The renderer and the notice both take the GL view, so they are built only after it
		// exists.
		wrapperRenderer = new WrapperRenderer(wrapperView, this);
		wrapperNotice = new Notice(this, wrapperView);
		wrapperProtection = new WrapperProtection(this);
		mTextInput = new CTextInput((FrameLayout) findViewById(R.id.TextInputLayout));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The running flag is set before the renderer resumes, and onPause clears it only after
		// the renderer has paused.
		wrapperData.setAppRunning(true);
		wrapperRenderer.onResume();
		gyroManager.onResume();
		// On a device without an accelerometer, getDefaultSensor returned null. gyroManager is
		// still resumed but gets no accelerometer events.
		if (accelerometer_sensor != null) {
			sensorManager.registerListener(gyroManager, accelerometer_sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Sensor delivery stops first, before the renderer pauses.
		sensorManager.unregisterListener(gyroManager);
		// The renderer's pause waits for native init, which runs on the GL thread once there is a
		// surface; without one nothing native runs yet.
		if (mSurfaceCreated) {
			wrapperRenderer.onPause();
		}
		wrapperData.setAppRunning(false);
	}

	@Override
	public void onDestroy() {
		// Uses the same surface guard as onPause; the renderer is torn down before the activity's
		// own destroy runs.
		if (mSurfaceCreated) {
			wrapperRenderer.onDestroy();
		}
		super.onDestroy();
	}

	/** Keys go to the game; the back key is the game's alone. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		wrapperEventHandler.getKeyDown(keyCode);
		// For the back key the || short-circuits, so super never sees it and Activity's default
		// back handling, which would finish the activity, does not run. Every other key still goes
		// to super after the game has seen it.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		wrapperEventHandler.getKeyUp(keyCode);
		// Same rule on key up, where Activity's default handling would otherwise act on the back
		// key.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyUp(keyCode, event);
	}

	/* Views that native code drives */

	public void initializeBackgroundImage() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Checked and set on the UI thread, so repeated calls add only one image: the
				// launcher icon, centred on black.
				if (mBackgroundView != null) return;
				ImageView image = new ImageView(CWrapperActivity.this);
				image.setImageResource(R.drawable.ic_launcher);
				image.setScaleType(ImageView.ScaleType.CENTER);
				image.setBackgroundColor(Color.BLACK);
				mBackgroundView = image;
				// above the game's layers, below the progress layer
				((FrameLayout) findViewById(R.id.DeviceLayout)).addView(image, 1);
			}
		});
	}

	/** The background and skin come from the game's JSON data, which has no part here. */
	public void setBackgroundImageProperty(int jsonID) {
	}

	public void setSkinProperty(int jsonID) {
	}

	public void dismissBackgroundImage() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Does nothing when no image is shown. Clearing the field afterwards lets
				// initializeBackgroundImage add a fresh image.
				if (mBackgroundView == null) return;
				((FrameLayout) findViewById(R.id.DeviceLayout)).removeView(mBackgroundView);
				mBackgroundView = null;
			}
		});
	}

	/** The download view: a progress bar with its text in the progress layer, hidden until shown. */
	public void initializeDownloadView() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Builds the view only once: later calls find the bar and return, which is why
				// InitializeProgressStatus and ProgressBarStatus can call this every time.
				if (mProgressBar != null) return;
				LinearLayout box = new LinearLayout(CWrapperActivity.this);
				box.setOrientation(LinearLayout.VERTICAL);
				box.setGravity(Gravity.CENTER);
				mProgressText = new TextView(CWrapperActivity.this);
				mProgressText.setTextColor(Color.WHITE);
				mProgressBar = new ProgressBar(CWrapperActivity.this, null, android.R.attr.progressBarStyleHorizontal);
				box.addView(mProgressText);
				box.addView(mProgressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				FrameLayout layer = (FrameLayout) findViewById(R.id.ProgressBarLayout);
				layer.addView(box);
				layer.setVisibility(View.GONE);
			}
		});
	}

	public void showDownloadView(final boolean nFlag) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Toggles the whole progress layer, so the button from InitializeExitButton shows
				// and hides with it.
				findViewById(R.id.ProgressBarLayout).setVisibility(nFlag ? View.VISIBLE : View.GONE);
			}
		});
	}

	public void InitializeProgressStatus(final String pText) {
		// Both steps go through runOnUiThread, which runs at once on the UI thread and otherwise
		// posts in call order. So the views exist by the time the next runnable sets the text.
		initializeDownloadView();
		runOnUiThread(new Runnable() {
			public void run() {
				mProgressText.setText(pText);
				mProgressBar.setProgress(0);
			}
		});
	}

	public void ProgressBarStatus(final int value, final int nTotal) {
		initializeDownloadView();
		runOnUiThread(new Runnable() {
			public void run() {
				// Max is set before progress because setProgress clamps to the current max. With
				// the default max of 100, setting value 150 of 200 first would leave the bar at
				// 100.
				mProgressBar.setMax(nTotal);
				mProgressBar.setProgress(value);
			}
		});
	}

	/** A button in the progress layer that ends the game. */
	public void InitializeExitButton() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Each call adds one more button; it is visible only while the progress layer is
				// shown.
				Button exit = new Button(CWrapperActivity.this);
				exit.setText("Exit");
				exit.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// finish ends this activity, which then passes through onPause and
						// onDestroy above.
						finish();
					}
				});
				((FrameLayout) findViewById(R.id.ProgressBarLayout)).addView(exit,
						new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
			}
		});
	}

	/** While the text-input controls are up, touches and keys are held back from the game. */
	public void showInputControls(final boolean nFlag) {
		// The event handler's flag changes at once on the calling thread; the layer's visibility
		// follows when the UI thread runs the post.
		wrapperEventHandler.setShowInputControls(nFlag);
		runOnUiThread(new Runnable() {
			public void run() {
				// INVISIBLE rather than GONE keeps the layer laid out, so the controls keep their
				// frames while hidden.
				findViewById(R.id.TextInputLayout).setVisibility(nFlag ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}

	/** The keyboard type (UicSetTextInputProperty_KEYBOARD_TYPE's codes) of the focused control. */
	public void setEditTextInputType(int nFlag) {
		// Applies the type to every focused control; ids that were never created give null and are
		// skipped.
		for (int id = 0; id < MAX_NUM_OF_EDITTEXT; id++) {
			CTextInputLayout input = mTextInput.get(id);
			if (input != null && input.getPropertyFocus()) {
				input.setPropertyKeyboardType(nFlag);
			}
		}
	}

	/* Text-input controls: ids 0 to MAX_NUM_OF_EDITTEXT - 1; each call returns -1 for an unknown id */

	public int UicCreateTextInput(int controlID, int x, int y, int width, int height, int maxLine) {
		if (controlID < 0 || controlID >= MAX_NUM_OF_EDITTEXT) {
			return -1;
		}
		// The frame is passed as {x, y, width, height}. A maxLine above 1 asks for multi-line (1),
		// so maxLine 3 gives 1 and maxLine 0 or 1 gives 0. The result is returned as
		// CTextInput.create gives it.
		return mTextInput.create(controlID, new int[] { x, y, width, height }, maxLine > 1 ? 1 : 0);
	}

	public int UicDestroyTextInput(int controlID) {
		// Unlike create, this method leaves the id range check to CTextInput.destroy.
		return mTextInput.destroy(controlID);
	}

	public int UicSetTextInputProperty_FOCUS(int controlID, boolean focus) {
		// Every setter below has this shape: look the control up, return -1 if it is absent,
		// otherwise forward the value and return 0.
		CTextInputLayout input = mTextInput.get(controlID);
		if (input == null) return -1;
		input.setPropertyFocus(focus);
		return 0;
	}

	public int UicGetTextInputProperty_FOCUS(int controlID) {
		CTextInputLayout input = mTextInput.get(controlID);
		if (input == null) return -1;
		// Three possible results: 1 focused, 0 not focused, -1 unknown id.
		return input.getPropertyFocus() ? 1 : 0;
	}

	public int UicSetTextInputProperty_FRAME(int controlID, int[] frame) {
		CTextInputLayout input = mTextInput.get(controlID);
		if (input == null) return -1;
		input.setPropertyFrame(frame);
		return 0;
	}

	public int[] UicGetTextInputProperty_FRAME(int controlID) {
		CTextInputLayout input = mTextInput.get(controlID);
		// Because the result is an array, an unknown id is marked by null rather than -1.
		return input == null ? null : input.getPropertyFrame();
	}

	public int UicSetTextInputProperty_BACK_COLOR(int controlID, int color) {
		CTextInputLayout input = mTextInput.get(controlID);
		if (input == null) return -1;
		input.setPropertyBackColor(color);
		return 0;
	}

	public int UicGetTextInputProperty_BACK_COLOR(int controlID) {
		CTextInputLayout input = mTextInput.get(controlID);
		// -1 is also the int of opaque white (0xFFFFFFFF), so this result alone does not tell an
		// unknown id from a white background.
		return input == null ? -1 : input.getPropertyBackColor();
	}

	public int UicSetTextInputProperty_TEXT_COLOR(int controlID, int color) {
		CTextInputLayout input = mTextInput.get(controlID);
		if (input == null) return -1;
		input.setPropertyTextColor(color);
		return 0;
	}

	public int UicGetTextInputProperty_TEXT_COLOR(int controlID) {
		CTextInputLayout input = mTextInput.get(controlID);
		// As with the back colour, -1 may also be a white text colour.
		return input == null ? -1 : input.getPropertyTextColor();
	}

	public int UicSetTextInputProperty_TEXT_SIZE(int controlID, int size) {
		CTextInputLayout input = mTextInput.get(controlID);
		if (input == null) return -1;
		input.setPropertyTextSize(size);
		return 0;
	}

	public int UicGetTextInputProperty_TEXT_SIZE(int controlID) {
		CTextInputLayout input = mTextInput.get(controlID);
		return input == null ? -1 : input.getPropertyTextSize();
	}

	public int UicSetTextInputProperty_SECURE(int controlID, boolean secure) {
		CTextInputLayout input = mTextInput.get(controlID);
		if (input == null) return -1;
		input.setPropertySecure(secure);
		return 0;
	}

	public int UicGetTextInputProperty_SECURE(int controlID) {
		CTextInputLayout input = mTextInput.get(controlID);
		if (input == null) return -1;
		return input.getPropertySecure() ? 1 : 0;
	}

	public int UicSetTextInputProperty_KEYBOARD_TYPE(int controlID, int type) {
		CTextInputLayout input = mTextInput.get(controlID);
		if (input == null) return -1;
		input.setPropertyKeyboardType(type);
		return 0;
	}

	public int UicGetTextInputProperty_KEYBOARD_TYPE(int controlID) {
		CTextInputLayout input = mTextInput.get(controlID);
		return input == null ? -1 : input.getPropertyKeyboardType();
	}

	public int UicSetTextInputProperty_KEYBOARD_CAPITALIZATION(int controlID, int type) {
		CTextInputLayout input = mTextInput.get(controlID);
		if (input == null) return -1;
		input.setPropertyAutoCapitalizationType(type);
		return 0;
	}

	public int UicGetTextInputProperty_KEYBOARD_CAPITALIZATION(int controlID) {
		CTextInputLayout input = mTextInput.get(controlID);
		return input == null ? -1 : input.getPropertyAutoCapitalizationType();
	}

	public int UicSetTextInputProperty_RETURN_KEY_TYPE(int controlID, int type) {
		CTextInputLayout input = mTextInput.get(controlID);
		if (input == null) return -1;
		input.setPropertyReturnKeyType(type);
		return 0;
	}

	public int UicGetTextInputProperty_RETURN_KEY_TYPE(int controlID) {
		CTextInputLayout input = mTextInput.get(controlID);
		return input == null ? -1 : input.getPropertyReturnKeyType();
	}

	public int UicSetTextInputProperty_TEXT(int controlID, String text) {
		CTextInputLayout input = mTextInput.get(controlID);
		if (input == null) return -1;
		input.setPropertyText(text);
		return 0;
	}

	/** The text as bytes in TextEncodingType, as native code reads strings. */
	public Object UicGetTextInputProperty_TEXT(int controlID) {
		CTextInputLayout input = mTextInput.get(controlID);
		// Null for an unknown id, and also when encode cannot use the charset.
		return input == null ? null : encode(input.getPropertyText());
	}

	public int UicSetTextInputProperty_PLACEHOLDER(int controlID, String Hint) {
		CTextInputLayout input = mTextInput.get(controlID);
		if (input == null) return -1;
		input.setPropertyPlaceHolder(Hint);
		return 0;
	}

	public Object UicGetTextInputProperty_PLACEHOLDER(int controlID) {
		CTextInputLayout input = mTextInput.get(controlID);
		return input == null ? null : encode(input.getPropertyPlaceHolder());
	}

	public int UicSetTextInputProperty_MAX_TEXT_LENGTH(int controlID, int length) {
		CTextInputLayout input = mTextInput.get(controlID);
		if (input == null) return -1;
		input.setPropertyMaxTextLength(length);
		return 0;
	}

	public int UicGetTextInputProperty_MAX_TEXT_LENGTH(int controlID) {
		CTextInputLayout input = mTextInput.get(controlID);
		return input == null ? -1 : input.getPropertyMaxTextLength();
	}

	public int UicGetTextInputProperty_TEXT_LENGTH(int controlID) {
		CTextInputLayout input = mTextInput.get(controlID);
		return input == null ? -1 : input.getPropertyTextLength();
	}

	public int UicSetTextInputProperty_TEXT_ALIGNMENT_HORIZONTAL(int controlID, int alignment) {
		CTextInputLayout input = mTextInput.get(controlID);
		if (input == null) return -1;
		input.setPropertyTextAlignmentHorizontal(alignment);
		return 0;
	}

	public int UicGetTextInputProperty_TEXT_ALIGNMENT_HORIZONTAL(int controlID) {
		CTextInputLayout input = mTextInput.get(controlID);
		return input == null ? -1 : input.getPropertyTextAlignmentHorizontal();
	}

	public int UicSetTextInputProperty_TEXT_ALIGNMENT_VERTICAL(int controlID, int alignment) {
		CTextInputLayout input = mTextInput.get(controlID);
		if (input == null) return -1;
		input.setPropertyTextAlignmentVertical(alignment);
		return 0;
	}

	public int UicGetTextInputProperty_TEXT_ALIGNMENT_VERTICAL(int controlID) {
		CTextInputLayout input = mTextInput.get(controlID);
		return input == null ? -1 : input.getPropertyTextAlignmentVertical();
	}

	private Object encode(String text) {
		try {
			// TextEncodingType is a charset name held by the base class; the byte[] that getBytes
			// returns is handed back as an Object.
			return text.getBytes(TextEncodingType);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// An unsupported charset name gives null, the same result callers see for an unknown
			// id.
			return null;
		}
	}
}
