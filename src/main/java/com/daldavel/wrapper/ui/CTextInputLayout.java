/*
 * Wraps an Android EditText in a full-size FrameLayout added to a caller-supplied parent, and
 * keeps every property in a field so the getters answer without touching the view. Each setter
 * stores its value at once and then posts the view change through CFunction.runOnUiThread. Text
 * edits, focus changes and return-key actions reach an ITextInputCallback as the instance handle
 * plus a code: 0 focus gained, 1 focus lost, 2 text changed, 3 return pressed. destroy detaches
 * the listeners and both layouts from the view tree.
 */
package com.daldavel.wrapper.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.daldavel.wrapper.function.CFunction;

public class CTextInputLayout 
{	
	private FrameLayout		mMainLayout			= null;
	private EditText		mEditText			= null;
    private TextWatcher 	mTextWatcher		= null;
    
    private String			mText				= "";
    private int				mMaxTextLength		= 9000;
    /**
     * Codes follow the alignment setters: horizontal 3 left, 2 center, 4 right; vertical 0 top, 2
     * center, 1 bottom.
     */
    private int				mAlignmentHorizontal= 3;
    private int				mAlignmentVertical	= 2;
    private int				mFrameData[]		= new int[4];
    private int				mTextColor			= Color.BLACK;
    private int				mBackColor			= -2;
    private int				mKeyboardType		= 0;
    /**
     * 1 is the code setPropertyReturnKeyType maps to IME_ACTION_DONE, the action createLayout
     * installs.
     */
    private int				mReturnKeyType		= 1;
    private boolean			mSecure				= false;
    private boolean			mFocus				= false;
    private int 			mTextSize;
    private int 			mAutoCapitalizationType  	 = 0;
    
    /**
     * Passed as the first argument of every callback so the receiver can tell instances apart.
     */
    private int         	mHandle            	 = 0;
    private FrameLayout 	mAttachLayout        = null;
    private CTextInput.ITextInputCallback mTextInputCallback  = null;
    private int 			mTextType;
    private String 			mPlaceHolder         = "";
    
    /**
     * A single slot reused by every setPropertyMaxTextLength call; setFilters replaces the view's
     * filter list, so only the latest length limit is active.
     */
    private InputFilter[] 	mFilterArray;
    
    private boolean 		mKeyboardAlawysShow	 = false;

	public CTextInputLayout(final int handle, FrameLayout parent, CTextInput.ITextInputCallback callback, int[] value, int textType) 
	{
		mHandle = handle;
		mAttachLayout = parent;
		mTextInputCallback = callback;
        mFilterArray = new InputFilter[1];

        // The smaller component of the converted 13x13 point becomes the pixel text size; if the
        // conversion gave (26, 20), mTextSize would be 20.
        Point displaysize = CFunction.convertOriginaltoDisplay(new Point(13, 13));

        if(displaysize.x < displaysize.y){
        	mTextSize = displaysize.x;        	
        }
        else{
        	mTextSize = displaysize.y;   
        }
        
		createLayout(value, textType);

        return;
	}
	
	/**
	 * Builds the view in three posted runnables that rely on running in the order posted: create
	 * and attach, then configure and add listeners, then show.
	 */
	private void createLayout(final int[] frameData, final int textType)
	{		
		mFrameData = frameData;		
		mTextType = textType;
		
		CFunction.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				Activity activity = CFunction.getActivity();	
				mMainLayout = new FrameLayout(activity);
				mMainLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				
				// The field is assigned inside the first runnable, so the second runnable and
				// every setter's runnable depend on this one having run.
				mEditText = new CCustomEditText(activity);
				setVisibility(false);
				mMainLayout.addView(mEditText);
				// frameData needs at least four entries; they go to setControlByPX in order.
				CFunction.setControlByPX(mMainLayout, mEditText, frameData[0], frameData[1], frameData[2], frameData[3]);
				mAttachLayout.addView(mMainLayout);
			}
		});
				
		CFunction.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{			
				// The size is in pixels, matching setPropertyTextSize.
				mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                
				// Starts with the Done action and no full-screen extract editor;
				// setPropertyReturnKeyType later swaps only the action bits.
				mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
            	
                // Text type 0 is single-line and 1 multi-line; any other value keeps the
                // EditText's default input type.
                switch(textType){
                case 0:       		
                	mEditText.setInputType(InputType.TYPE_CLASS_TEXT);		
            		break;
            
                case 1:       		
                	mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);     		
            		break;
                }

				mTextWatcher  = new TextWatcher() 
				{	
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) 
					{	
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) 
					{	
					}	
					
					@Override
					public void afterTextChanged(Editable s) 
					{							
						String newText = mEditText.getText().toString();
						
						// oldText is the cached mText; setPropertyText updates that cache before
						// its setText runs, so a programmatic change produces equal strings and
						// sends no code 2, while a user edit differs and is reported.
						String oldText = null;
						try
						{
							oldText = getPropertyText();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						
						if(oldText != null && !oldText.equals(newText)){	
							mText = newText;	
							mTextInputCallback.onResult(mHandle, 2);
						}
							
					}
				};
            	
				mEditText.addTextChangedListener(mTextWatcher);
                
                mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
				{					
					@Override
					public void onFocusChange(View v, boolean hasFocus) 
					{
						// Keeps mFocus in step with the real focus, including changes not made
						// through setPropertyFocus.
						mFocus = hasFocus;					
						mTextInputCallback.onResult(mHandle, (mFocus) ? 0 : 1);	
					}
				});
                
                mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() 
        		{			
        			@Override
        			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) 
        			{
        				// Any of these four actions counts as return; returning true consumes the
        				// action so the IME's own handling is skipped.
        				if(actionId==EditorInfo.IME_ACTION_DONE || actionId==EditorInfo.IME_ACTION_GO 
        						|| actionId==EditorInfo.IME_ACTION_SEND || actionId==EditorInfo.IME_ACTION_NEXT) 
        				{
        					requestReturnEvent();
        					return true;
        				}
        				return false;
        			}
        		});
			}
		});
		
		CFunction.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				setVisibility(true);
			}
		});
	}
	
	public void destroy(){	
		CFunction.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// clearFocus runs while the focus listener is still attached, so the callback
				// still receives code 1 during destroy.
				if(mFocus){
					mFocus = false;	
					mEditText.clearFocus();				
					CSoftKeyboard.getInstance().hideKeyboardForcedly();
				}
				
				// Listeners come off before the views are removed, so no further callbacks arrive
				// for this handle.
				mEditText.setOnFocusChangeListener(null);
				mEditText.removeTextChangedListener(mTextWatcher);
				mEditText.setOnEditorActionListener(null);
				mMainLayout.removeView(mEditText);	
				mAttachLayout.removeView(mMainLayout);
			}
		});
	}	
	
	/* Property */
	public void setPropertyText(final String text)
	{
		mText = text;
		CFunction.runOnUiThread(new Runnable()
		{			
			@Override
			public void run() 
			{
				mEditText.setText(text);
				// Moves the caret to the end of the new text.
				mEditText.setSelection(mEditText.length());
			}
		});
	}
	
	public void setPropertyMaxTextLength(final int maxTextLength)
	{		
		mMaxTextLength = maxTextLength;
		CFunction.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{			
				// A fresh LengthFilter per call; the limit applies to later input in the view.
				mFilterArray[0] = new InputFilter.LengthFilter(maxTextLength);                		
				mEditText.setFilters(mFilterArray);
			}	
		});	
	}
	
	public void setPropertyTextAlignmentHorizontal(final int alignment)
	{
		mAlignmentHorizontal = alignment;
		CFunction.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// An unknown code returns here with the view untouched, although
				// mAlignmentHorizontal already holds it.
				int gravity = 0;
				
				switch(alignment)
				{
				case 3:
					gravity = Gravity.LEFT;
					break;
					
				case 2:
					gravity = Gravity.CENTER_HORIZONTAL;
					break;
					
				case 4:
					gravity = Gravity.RIGHT;
					break;
					
				default:
					return;
				}
				
		        // Only the horizontal bits are replaced: gravity TOP|LEFT (0x33) with code 4 masks
		        // to 0x30, then ORs RIGHT (0x05) to give 0x35.
		        int _value = mEditText.getGravity();
		        int _gravity = _value & ~Gravity.HORIZONTAL_GRAVITY_MASK;
		        _gravity |= gravity;

		        mEditText.setGravity(_gravity);
			}
		});
	}
	
	public void setPropertyTextAlignmentVertical(final int alignment)
	{
		mAlignmentVertical = alignment;
		CFunction.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				int gravity = 0;
				
				switch(alignment)
				{
				case 0:
					gravity = Gravity.TOP;
					break;
					
				case 2:
					gravity = Gravity.CENTER_VERTICAL;
					break;
					
				case 1:
					gravity = Gravity.BOTTOM;
					break;
					
				default:
					return;
				}
				
		        // Only the vertical bits are replaced, so the horizontal alignment survives;
		        // CENTER_VERTICAL (0x10) over TOP|LEFT (0x33) gives 0x13.
		        int _value = mEditText.getGravity();
		        int _gravity = _value & ~Gravity.VERTICAL_GRAVITY_MASK;
		        _gravity |= gravity;

		        mEditText.setGravity(_gravity);
			}
		});
	}
	
	public void setPropertyFrame(final int[] frameData)
	{
		// Keeps the caller's array itself, so later writes by the caller show up in
		// getPropertyFrame.
		mFrameData = frameData;
		CFunction.runOnUiThread(new Runnable()
		{			
			@Override
			public void run() 
			{
				CFunction.setControlByPX(mMainLayout, mEditText, frameData[0], frameData[1], frameData[2], frameData[3]);
			}
		});
	}
	
	public void setPropertyTextColor(final int textColor){

		mTextColor = textColor;
		CFunction.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				mEditText.setTextColor(textColor);
			}
		});
	}
	
	public void setPropertyBackColor(final int backColor)
	{		
		mBackColor = backColor;
		CFunction.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{	
				// Padding is zeroed on every call, before the solid color replaces the background.
				mEditText.setPadding(0, 0,0, 0);		
				mEditText.setBackgroundColor(backColor);	
			}
		});
	}
	
    public void setPropertyKeyboardType(final int keyboardType){
    	
        mKeyboardType = keyboardType;
        
        CFunction.runOnUiThread(new Runnable(){

            @Override
            public void run() {
            	
                // Codes 0 and 4 mean plain text, 1 URI, 2 email, 3 number; each case returns early
                // when the view already has that class and variation.
                int type = mEditText.getInputType();
                int kind = (type & InputType.TYPE_MASK_CLASS);
                int variation = (type & InputType.TYPE_MASK_VARIATION);
                
                // The class is switched while the flag bits are kept
                switch(keyboardType)
                {
                case 0:
                case 4:
                	
                	if(kind == InputType.TYPE_CLASS_TEXT){
                		if(variation == InputType.TYPE_NULL){
                			break;
                		}
                	}
                	else{
                		type = (type & ~InputType.TYPE_MASK_CLASS) | InputType.TYPE_CLASS_TEXT;
                	}
                	
                	// For plain text the variation is cleared; e.g. an email-text type becomes
                	// TYPE_CLASS_TEXT with its flags kept.
                	type = type & ~InputType.TYPE_MASK_VARIATION;
                	
        			mEditText.setInputType(type);				
        			break;
        			
                case 1:
                	
                	if(kind == InputType.TYPE_CLASS_TEXT){
                		if(variation == InputType.TYPE_TEXT_VARIATION_URI){
                			break;
                		}
                	}
                	else{
                		type = (type & ~InputType.TYPE_MASK_CLASS) | InputType.TYPE_CLASS_TEXT;
                	}
                	
                	// From TYPE_CLASS_TEXT|TYPE_TEXT_FLAG_MULTI_LINE, this yields the same bits
                	// with the URI variation added.
                	type = (type & ~InputType.TYPE_MASK_VARIATION) | InputType.TYPE_TEXT_VARIATION_URI;
                
        			mEditText.setInputType(type);				
        			break;
        			
                case 2:
                	
                	if(kind == InputType.TYPE_CLASS_TEXT){
                		if(variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS){
                			break;
                		}
                	}
                	else{
                		type = (type & ~InputType.TYPE_MASK_CLASS) | InputType.TYPE_CLASS_TEXT;
                	}
                	
                	type = (type & ~InputType.TYPE_MASK_VARIATION) | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                
        			mEditText.setInputType(type);				
        			break;
        			
                case 3:
                	
                	if(kind == InputType.TYPE_CLASS_NUMBER){
                		break;
                	}
                	
                	type = (type & ~InputType.TYPE_MASK_CLASS) | InputType.TYPE_CLASS_NUMBER;
                	// Switching to number clears any text variation such as password or email.
                	type = type & ~InputType.TYPE_MASK_VARIATION;
                
        			mEditText.setInputType(type);				
        			break;

        		default:
                	break;
                }
            }
            
        });
        
    }
	
    public void setPropertyReturnKeyType(final int returnKeyType){

    	mReturnKeyType = returnKeyType;
        CFunction.runOnUiThread(new Runnable(){

			@Override
			public void run()
			{
				int imeType = 0;
				switch(returnKeyType){
				case 0:
					imeType = EditorInfo.IME_ACTION_GO;
					break;
					
				case 1:
					imeType = EditorInfo.IME_ACTION_DONE;
					break;
					
				case 3:
					imeType = EditorInfo.IME_ACTION_SEND;
					break;
					
				case 4:
					imeType = EditorInfo.IME_ACTION_NEXT;
					break;

				default:
					// Code 2 and unknown codes leave the IME options unchanged, though
					// mReturnKeyType already holds them.
					return;
				}
				
				// Clears only the action bits, so IME_FLAG_NO_EXTRACT_UI from createLayout is
				// kept.
				int option = (mEditText.getImeOptions() & ~EditorInfo.IME_MASK_ACTION);
				
				option |= imeType;
				
                mEditText.setImeOptions(option);
				
			}
        });

    }
    
    public void setPropertySecure(final boolean secure)
    {    	
        mSecure = secure;
        CFunction.runOnUiThread(new Runnable(){

            @Override
            public void run(){
            	
            	int type = mEditText.getInputType();         	
            	// Tests only the bits of TYPE_TEXT_VARIATION_PASSWORD in the current type.
            	boolean passwordMask = ((type & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD);
            	
            	if(secure && !passwordMask){          		
            		// Secure mode goes through keyboard type 4, which also sets mKeyboardType to
            		// 4, then ORs the password variation into the type the view has now.
            		setPropertyKeyboardType(4);            		
            		mEditText.setInputType(mEditText.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD);      		
            	}
            	else if(!secure && passwordMask){            		
            		// Turning secure off removes just the password bits and leaves the keyboard
            		// type as it is.
            		mEditText.setInputType(type & ~InputType.TYPE_TEXT_VARIATION_PASSWORD);
            	}        	
            }
        });
    }
    
    public void setPropertyFocus(final boolean focus)
    {
        // Set before the view changes; the focus listener then sets it again from the real focus
        // event.
        mFocus = focus;
        CFunction.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				// The keyboard is shown or hidden only when focus actually changes, so repeated
				// calls with the same value do nothing.
				if(focus && !mEditText.hasFocus()){				
					mEditText.requestFocus();
					CSoftKeyboard.getInstance().showKeyboard(mEditText);				
				}
				else if(!focus && mEditText.hasFocus())
				{
					mEditText.clearFocus();
					CSoftKeyboard.getInstance().hideKeyboard(mEditText);
				}		
			}
		});        
    }
    
    public void setPropertyTextSize(final int textSize)
    {
    	mTextSize = textSize;
        CFunction.runOnUiThread(new Runnable(){

            @Override
            public void run(){	
            	// Like the constructor's call, this one sets the size in pixels.
            	mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        });
    }
    
    public void setPropertyAutoCapitalizationType(final int autoCapitalizationType){
    	
    	mAutoCapitalizationType = autoCapitalizationType;
    	
        CFunction.runOnUiThread(new Runnable(){

            @Override
            public void run(){
        		int type = mEditText.getInputType();	
        		int kind = type & InputType.TYPE_MASK_CLASS;
        		
        		// Only text-class input takes capitalization flags; for number input the value is
        		// stored but the view is unchanged.
        		if(kind != InputType.TYPE_CLASS_TEXT){
        			return;        			
        		}
        		
        		switch(autoCapitalizationType){
				case 0:
					
	        		// 0 clears the capitalization flags and adds TextKeyListener's type. Earlier
	        		// variation, multi-line and password bits are kept.
	        		type = type & ~(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
	        		mEditText.setInputType(type | TextKeyListener.getInstance().getInputType());
					break;
					
				// 1 clears the same three flags without adding TextKeyListener's bits; codes other
				// than 0 and 1 change nothing.
				case 1:

					type = type & ~(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
	        		mEditText.setInputType(type);
					break;
					
					default:
						break;
        		}		
            }
        });
    }
    
    public void setPropertyPlaceHolder(final String placeHolder)
    {
    	mPlaceHolder = placeHolder;
        CFunction.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				mEditText.setHint(placeHolder);	
			}
		});
    }  

    public void setPropertyKeyboardAlwaysShow(boolean keyboardAlwaysShow)
    {
    	// Stored only; requestReturnEvent reads it to decide whether return drops focus.
    	mKeyboardAlawysShow = keyboardAlwaysShow;
    }

    public void setVisibility(final boolean visible) 
    {	
    	CFunction.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{	
				if(visible){
					mEditText.setVisibility(View.VISIBLE);			
				}
				else{	
					// INVISIBLE keeps the view's layout space, so the frame set by setControlByPX
					// is kept while hidden.
					mEditText.setVisibility(View.INVISIBLE);			
				}	
			}
		});	
    }
    
	/* Getter */
	public String getPropertyText()
	{
		// The cached text, updated by setPropertyText and by user edits through the text watcher.
		return mText;
	}
	
	public int getPropertyTextLength()
	{	
		return mText == null ? 0 : mText.length();
	}
	
	public int getPropertyTextBytes()
	{
        // getBytes uses the platform default charset, UTF-8 on Android, so "aé" gives length 2 but
        // 3 bytes.
        return mText == null ? 0 : mText.getBytes().length;
	}
	
	public int getPropertyMaxTextLength() 
	{	
		return mMaxTextLength;
	}
	
	public int getPropertyTextAlignmentHorizontal()
	{
		return mAlignmentHorizontal;
	}

	public int getPropertyTextAlignmentVertical()
	{
		return mAlignmentVertical;
	}

	public int[] getPropertyFrame()
	{
		return mFrameData;
	}
	
	public int getPropertyTextColor()
	{
		return mTextColor;
	}
	
	public int getPropertyBackColor()
	{ 	
		return mBackColor;
	}
	
	public int getPropertyKeyboardType()
	{	
		return mKeyboardType;
	}
	
	public int getPropertyReturnKeyType()
	{	
		return mReturnKeyType;
	}
	
	public boolean getPropertySecure() 
	{	
		return mSecure;
	}
	
	public boolean getPropertyFocus() 
	{	
		// Reflects the last setPropertyFocus call or focus event, whichever came later.
		return mFocus;
	}
	
	public int getPropertyTextSize()
	{	
		// A pixel size, as applied by the constructor and setPropertyTextSize.
		return mTextSize;
	}
	

	public int getPropertyAutoCapitalizationType()
	{	
		return mAutoCapitalizationType;
	}
	
	public String getPropertyPlaceHolder()
	{	
		return mPlaceHolder;
	}
	
	public boolean getPropertyKeyboardAlwaysShow()
    {
    	return mKeyboardAlawysShow;
    }
	
	public int getPropertyTextType()
	{
		return mTextType;
	}
	
	/**
	 * Sends code 3 first; unless the keyboard is set to stay shown, focus is then cleared, and the
	 * focus listener follows with code 1.
	 */
	public void requestReturnEvent(){		
		mTextInputCallback.onResult(mHandle, 3);
		
		if(!mKeyboardAlawysShow){
			setPropertyFocus(false);
		}
	}

}
