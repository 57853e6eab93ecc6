/*
 * Shows a full-screen dialog that the user cannot cancel, asking for an LDAP ID and password, and
 * passes them to OTACertification.getInstance().login when Login is pressed. The constructor fixes
 * the theme and cancel behavior. onCreate builds every view in code inside one RelativeLayout and
 * positions them with the integer IDs declared at the top. onClick reads both inputs at click
 * time. autoLoginProcess only fills the two inputs, and those are created in onCreate, so it must
 * run after the dialog has been created or the fields are still null.
 */
package com.daldavel.module.otacertification;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The dialog is its own click listener, so onClick tells views apart by their IDs.
 */
public class OTAView extends Dialog implements View.OnClickListener, Constants {
    /**
     * View IDs have three uses: setId, RelativeLayout rules that place siblings, and the
     * comparison in onClick. They must stay distinct within the layout.
     */
    final static int ID_TEXT_TITLE = 1;
    final static int ID_LOGIN_BTN = 2;
    final static int ID_LOGOUT_BTN = 3;
    final static int ID_TEXT_INPUT_ID = 4;
    final static int ID_TEXT_INPUT_PW = 5;
    final static int ID_TEXT_ID = 6;
    final static int ID_TEXT_PW = 7;
    
    /**
     * Context from the constructor, used to create every child view and to look up the window
     * service.
     */
    Context 		mContext 		= null;
    TextView		mOTATitle       = null;				
	Button			mLoginBtn		= null;
	EditText        mID_TextInput   = null;
	EditText        mPW_TextInput   = null;
	TextView        mID_Text       = null;
	TextView        mPW_Text       = null;
    
    public OTAView(Context context) {
        // The fullscreen no-title theme makes the dialog cover the whole display.
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        Log.d("OTACertification", "OTAView called");
        mContext = context;
        // The back key and taps outside do not close the dialog, so it stays up until code
        // dismisses it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("OTACertification", "OTAView-onCreate called");

        WindowManager wmgr = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wmgr.getDefaultDisplay().getSize(size);
        
        // color fills the root, the title and the labels so they blend into the background; color2
        // marks the Login button.
        int color = Color.argb(255, 47, 168, 228 ); 
        int color2 = Color.argb(255, 10, 78, 108); 
       
		// Outer RelativeLayout
		RelativeLayout roReleativeLayout 		= new RelativeLayout(mContext);
		roReleativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		
		roReleativeLayout.setBackgroundColor( color );

        // Title TextView        
		mOTATitle 						= new TextView(mContext);
		mOTATitle.setId(ID_TEXT_TITLE);
		mOTATitle.setText("DaldaVel OTA Login");
		mOTATitle.setTextSize(25);
		mOTATitle.setTextColor(Color.WHITE);
		mOTATitle.setBackgroundColor(color);

		RelativeLayout.LayoutParams layoutParamsTitle 	= new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		layoutParamsTitle.addRule( RelativeLayout.ALIGN_PARENT_TOP);
		layoutParamsTitle.addRule( RelativeLayout.CENTER_HORIZONTAL);
		// Margins here and below are in pixels.
		layoutParamsTitle.setMargins(0,50,0,0);
		mOTATitle.setLayoutParams(layoutParamsTitle);
		
		roReleativeLayout.addView(mOTATitle);
		  
        mID_Text 						= new TextView(mContext);
        mID_Text.setId(ID_TEXT_ID);
        mID_Text.setText("LDAP ID :");
        mID_Text.setTextSize(14);
        // measure(0, 0) measures with an unspecified spec, so getMeasuredWidth later gives the
        // label's natural text width before any layout pass.
        mID_Text.measure(0, 0); 
        mID_Text.setTextColor(Color.WHITE);
        mID_Text.setBackgroundColor(color);

        RelativeLayout.LayoutParams layoutParamsID_Txt	= new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
                
		// The label sits below the title and bottom-aligns with the ID input, which is added
		// later; RelativeLayout resolves rules by ID regardless of add order.
		layoutParamsID_Txt.addRule( RelativeLayout.BELOW, ID_TEXT_TITLE );
		layoutParamsID_Txt.addRule( RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParamsID_Txt.addRule( RelativeLayout.ALIGN_BOTTOM, ID_TEXT_INPUT_ID);
		
		layoutParamsID_Txt.setMargins(50,50,0,0);
		mID_Text.setLayoutParams(layoutParamsID_Txt);
		
		roReleativeLayout.addView(mID_Text);
		
        mPW_Text 						= new TextView(mContext);
        mPW_Text.setId(ID_TEXT_PW);
        mPW_Text.setText("LDAP PW :");
        mPW_Text.setTextSize(14);
        mPW_Text.measure(0, 0);
        
        mPW_Text.setTextColor(Color.WHITE);
        mPW_Text.setBackgroundColor(color);

        RelativeLayout.LayoutParams layoutParamsPW_Txt	= new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
                
		// The password label stacks under the ID label and lines up with the bottom edge of its
		// own field.
		layoutParamsPW_Txt.addRule( RelativeLayout.BELOW, ID_TEXT_ID );
		layoutParamsPW_Txt.addRule( RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParamsPW_Txt.addRule( RelativeLayout.ALIGN_BOTTOM, ID_TEXT_INPUT_PW);
				
		layoutParamsPW_Txt.setMargins(50,50,0,0);
		mPW_Text.setLayoutParams(layoutParamsPW_Txt);
		
		roReleativeLayout.addView(mPW_Text);
		
		// Both labels take the wider one's width, so the inputs placed RIGHT_OF them start at the
		// same x. For example, measured widths of 120 and 134 give both labels 134.
		int maxWidth;
				
		maxWidth = mID_Text.getMeasuredWidth();		
		if(mPW_Text.getMeasuredWidth() > maxWidth) {
			maxWidth = mPW_Text.getMeasuredWidth();
		}
		
		mID_Text.setWidth(maxWidth);
		mPW_Text.setWidth(maxWidth);
		
		
		mID_TextInput 					= new EditText(mContext);
		mID_TextInput.setId(ID_TEXT_INPUT_ID);
		mID_TextInput.setSingleLine();
		mID_TextInput.setEms(20);
		mID_TextInput.setTextColor(Color.BLACK);
		mID_TextInput.setBackgroundColor(Color.WHITE);
		 
		RelativeLayout.LayoutParams layoutParamsID_TxtInput	= new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// Anchored to both its label and the parent's right edge, the field spans the space
		// between them minus the 50 px side margins.
		layoutParamsID_TxtInput.addRule( RelativeLayout.RIGHT_OF, ID_TEXT_ID);
		layoutParamsID_TxtInput.addRule( RelativeLayout.ALIGN_PARENT_RIGHT);
		// Same BELOW target as the ID label, so the label and the field start on the same row.
		layoutParamsID_TxtInput.addRule( RelativeLayout.BELOW, ID_TEXT_TITLE);
		layoutParamsID_TxtInput.setMargins(50,50,50,0);
		mID_TextInput.setLayoutParams(layoutParamsID_TxtInput);
		
		roReleativeLayout.addView(mID_TextInput);
						
		mPW_TextInput 					= new EditText(mContext);
		mPW_TextInput.setId(ID_TEXT_INPUT_PW);
		mPW_TextInput.setSingleLine();
		mPW_TextInput.setEms(20);
		mPW_TextInput.setInputType(129);
		mPW_TextInput.setTextColor(Color.BLACK);
		mPW_TextInput.setBackgroundColor(Color.WHITE);
		 
		RelativeLayout.LayoutParams layoutParamsPW_TxtInput	= new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		layoutParamsPW_TxtInput.addRule( RelativeLayout.RIGHT_OF, ID_TEXT_PW);
		layoutParamsPW_TxtInput.addRule( RelativeLayout.ALIGN_PARENT_RIGHT);
		// Stacks under the ID input; the password label follows it through its ALIGN_BOTTOM rule.
		layoutParamsPW_TxtInput.addRule( RelativeLayout.BELOW, ID_TEXT_INPUT_ID);
		layoutParamsPW_TxtInput.setMargins(50,50,50,0);
		mPW_TextInput.setLayoutParams(layoutParamsPW_TxtInput);
		
		roReleativeLayout.addView(mPW_TextInput);
		 		
		//Login Button
		mLoginBtn 						= new Button(mContext);
		mLoginBtn.setId(ID_LOGIN_BTN);
		// Clicks go to onClick, which matches ID_LOGIN_BTN.
		mLoginBtn.setOnClickListener(this);
		mLoginBtn.setText("Login");
		mLoginBtn.setTextSize(20);
		mLoginBtn.setTextColor(Color.WHITE);
		mLoginBtn.setBackgroundColor(color2);

		RelativeLayout.LayoutParams layoutParamsLogin 	= new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

		layoutParamsLogin.addRule( RelativeLayout.BELOW, ID_TEXT_INPUT_PW);
		layoutParamsLogin.addRule( RelativeLayout.CENTER_HORIZONTAL);
		layoutParamsLogin.setMargins(0,50,0,0);
		
		mLoginBtn.setLayoutParams(layoutParamsLogin);
		roReleativeLayout.addView(mLoginBtn);

		// The whole view tree is attached in this one call, so no input exists until onCreate has
		// run.
		addContentView(roReleativeLayout, new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));      
    }
    
    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's ID; the logout branch only logs.
        int id = v.getId();
        if(id == ID_LOGIN_BTN) {
        	Log.d("OTACertification", "onClick - login");
        	
        	// Text is read at click time and passed on as is, empty strings included, with no
        	// checks here.
        	String strLDAP_ID = mID_TextInput.getText().toString();
        	String strLDAP_PW = mPW_TextInput.getText().toString();
        	
        	OTACertification.getInstance().login( strLDAP_ID, strLDAP_PW );
        }
        else if(id == ID_LOGOUT_BTN) {
        	Log.d("OTACertification", "onClick - logout");
        }
    }
        
    /**
     * Pre-fills both fields without submitting anything, so login still waits for a Login click.
     */
    public void autoLoginProcess( String sID, String sPW )
    { 
    	mID_TextInput.setText(sID);
    	mPW_TextInput.setText(sPW);
    }
}
