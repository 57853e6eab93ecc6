/*
 * Declares the base Activity that a concrete game activity extends. On construction it takes the
 * shared sound, data and other wrapper singletons, and it holds sensor, audio, notice and
 * protection fields for subclasses to fill in. It also reserves per-control tables for up to 32
 * text-input controls. Every view operation is left abstract: background and skin images, the
 * download and progress views, the exit button, and the Uic* calls that create, destroy, read and
 * write text inputs by control ID.
 */
package com.daldavel.wrapper;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.daldavel.module.manager.ModuleManager;
import com.daldavel.wrapper.module.Notice;

public abstract class WrapperActivity extends Activity {
	/**
	 * Codes for the dialog kinds: consecutive chars from 0x0010 through 0x0016, one distinct value
	 * per kind.
	 */
	static public final char Dialog_type_License = 0x0010;
	static public final char Dialog_type_sdcard_notice = 0x0011;
	static public final char Dialog_type_sdcard_error = 0x0012;
	static public final char Dialog_type_wifi_notice = 0x0013;
	static public final char Dialog_type_wifi_not_active = 0x0014;
	static public final char Dialog_type_wifi_re_check = 0x0015;
	static public final char Dialog_type_download_error = 0x0016;
	
	/**
	 * Left unset by this class; a subclass assigns the renderer and view.
	 */
	protected WrapperRenderer 		wrapperRenderer;
	protected GLSurfaceView 		wrapperView;
	protected SensorManager 		sensorManager = null;
	protected Sensor 				accelerometer_sensor = null;
	/**
	 * Stays null unless a subclass assigns it, so getGyroManager can return null.
	 */
	protected GyroManager			gyroManager = null;
	public GyroManager getGyroManager() {
		return gyroManager;
	}
	
	/**
	 * SoundManager and WrapperData each return one static instance, so every activity shares the
	 * same sound state and app data.
	 */
	protected SoundManager 			soundManager = SoundManager.getInstance();
	protected WrapperData 			wrapperData = WrapperData.getInstance();
	protected WrapperUserDefined    wrapperUserDefined = WrapperUserDefined.getInstance();
	protected WrapperJinterface     wrapperJinterface = WrapperJinterface.getInstance();
	protected AudioManager 			audioManager = null;
	protected WrapperEventHandler	wrapperEventHandler = WrapperEventHandler.getInstance();
	/**
	 * The notice and protection helpers start null for a subclass to create.
	 */
	protected Notice                wrapperNotice = null;
	protected WrapperProtection      	wrapperProtection = null;
	
	protected ModuleManager         mModuleManager = ModuleManager.getInstance();
	
	protected int previousMediaVolInGame, previousMediaVolOutOfGame;
	/**
	 * Static, so their values are shared by all instances and outlive any single activity object
	 * within the process.
	 */
	public static boolean FOCUS_CHANGED = false;
	public static boolean isGoingtostartActivity = false;
	
	protected static String resMsg; 
	/**
	 * Capacity of the text-input tables below; each per-control array has this length, so one
	 * index addresses the same control slot in all of them.
	 */
	protected final int MAX_NUM_OF_EDITTEXT = 32;
	/**
	 * The text input that currently has focus, or null.
	 */
	protected EditText g_focusededitText = null;
	protected EditText[] g_editText = new EditText[MAX_NUM_OF_EDITTEXT];
	protected TextWatcher[] g_TextWatcher = new TextWatcher[MAX_NUM_OF_EDITTEXT];
	protected String[] g_Text = new String[MAX_NUM_OF_EDITTEXT];
	protected int[] g_maxTextLength = new int[MAX_NUM_OF_EDITTEXT];
	protected FrameLayout[] g_frameLayout = new FrameLayout[MAX_NUM_OF_EDITTEXT];
	protected boolean[] g_checkflag = new boolean[MAX_NUM_OF_EDITTEXT];
	/**
	 * Rows are not allocated: each entry stays null until a frame array is stored for that slot.
	 */
	protected int[][] g_frameData = new int[MAX_NUM_OF_EDITTEXT][];
	protected int[] g_TextSize = new int[MAX_NUM_OF_EDITTEXT];
	protected int[] g_BackColor = new int[MAX_NUM_OF_EDITTEXT];
	protected int[] g_TextColor = new int[MAX_NUM_OF_EDITTEXT];
	protected int[] g_keyboardType = new int[MAX_NUM_OF_EDITTEXT];
	protected int[] g_capitalizeType = new int[MAX_NUM_OF_EDITTEXT];
	protected int[] g_userInputCB = new int[MAX_NUM_OF_EDITTEXT];
	protected boolean[] g_isSecure = new boolean[MAX_NUM_OF_EDITTEXT]; 
	protected boolean[] g_isFocus = new boolean[MAX_NUM_OF_EDITTEXT];
	/**
	 * Single flags shared by all controls, unlike the per-control arrays above.
	 */
	protected boolean g_justSecureChanged = false;
	protected boolean g_justkeyboardChanged = false;
	protected String[] g_Hint = new String[MAX_NUM_OF_EDITTEXT];	
	protected int[] g_returnKeyType = new int[MAX_NUM_OF_EDITTEXT];
	protected boolean[] g_isSingleLine = new boolean[MAX_NUM_OF_EDITTEXT];
	
	protected int ArmType = -1;
	protected String ArmID = "YOUR_ARM_ID";
	protected boolean IsMultiTouch = true;
	
	/**
	 * Name of the character encoding used for text, UTF-8 by default; it is public so it can be
	 * changed from outside.
	 */
	public String TextEncodingType = "UTF-8";
	public boolean isExitAppIfCracked = false;
	
	/**
	 * View hooks the concrete activity must supply; this class only declares them.
	 */
	public abstract void initializeBackgroundImage();
	public abstract void setBackgroundImageProperty(int jsonID);
	public abstract void dismissBackgroundImage();
	public abstract void setSkinProperty(int jsonID);
	public abstract void ProgressBarStatus(int value, int nTotal);
	public abstract void InitializeProgressStatus(String pText);
	public abstract void InitializeExitButton();
	public abstract void initializeDownloadView();
	public abstract void showDownloadView(boolean nFlag);
	public abstract void showInputControls(boolean nFlag);
	public abstract void setEditTextInputType(int nFlag);
	
	/**
	 * Text-input API: create a control with an ID, frame and line count, then set or get one
	 * property per call. Most calls return an int; the frame getter returns an int array, and the
	 * text and placeholder getters return Object.
	 */
	public abstract int UicCreateTextInput(int controlID, int x, int y, int width, int height, int maxLine);
	public abstract int UicDestroyTextInput(int controlID);
	public abstract int UicSetTextInputProperty_FOCUS(int controlID, boolean focus);
	public abstract int UicGetTextInputProperty_FOCUS(int controlID);
	public abstract int UicSetTextInputProperty_FRAME(int controlID, int[] frame);
	public abstract int[] UicGetTextInputProperty_FRAME(int controlID);
	public abstract int UicSetTextInputProperty_BACK_COLOR(int controlID, int color);
	public abstract int UicGetTextInputProperty_BACK_COLOR(int controlID);
	public abstract int UicSetTextInputProperty_TEXT_COLOR(int controlID, int color);
	public abstract int UicGetTextInputProperty_TEXT_COLOR(int controlID);
	public abstract int UicSetTextInputProperty_TEXT_SIZE(int controlID, int size);
	public abstract int UicGetTextInputProperty_TEXT_SIZE(int controlID);
	public abstract int UicSetTextInputProperty_SECURE(int controlID, boolean secure);
	public abstract int UicGetTextInputProperty_SECURE(int controlID);
	public abstract int UicSetTextInputProperty_KEYBOARD_TYPE(int controlID, int type);
	public abstract int UicGetTextInputProperty_KEYBOARD_TYPE(int controlID);
	public abstract int UicSetTextInputProperty_KEYBOARD_CAPITALIZATION(int controlID, int type);
	public abstract int UicGetTextInputProperty_KEYBOARD_CAPITALIZATION(int controlID);
	public abstract int UicSetTextInputProperty_RETURN_KEY_TYPE(int controlID, int type);
	public abstract int UicGetTextInputProperty_RETURN_KEY_TYPE(int controlID);
	
	public abstract int UicSetTextInputProperty_TEXT(int controlID, String text);
	public abstract Object UicGetTextInputProperty_TEXT(int controlID);
	public abstract int UicSetTextInputProperty_PLACEHOLDER(int controlID, String Hint);
	public abstract Object UicGetTextInputProperty_PLACEHOLDER(int controlID);
	public abstract int UicSetTextInputProperty_MAX_TEXT_LENGTH(int controlID, int length);
	public abstract int UicGetTextInputProperty_MAX_TEXT_LENGTH(int controlID);
	public abstract int UicGetTextInputProperty_TEXT_LENGTH(int controlID);
	public abstract int UicSetTextInputProperty_TEXT_ALIGNMENT_HORIZONTAL(int controlID, int alignment);
	public abstract int UicGetTextInputProperty_TEXT_ALIGNMENT_HORIZONTAL(int controlID);
	public abstract int UicSetTextInputProperty_TEXT_ALIGNMENT_VERTICAL(int controlID, int alignment);
	public abstract int UicGetTextInputProperty_TEXT_ALIGNMENT_VERTICAL(int controlID);
	
}
