/*
 * Shows one of two full-screen translucent popups, a review popup or a more-games popup, chosen by
 * the theme index. The five-text constructor builds styled text entries for that theme, then
 * Initialize stores the static context and instance and sets a MercuryPopupLayout built for the
 * theme as the content view. Callers read texts and asset image paths through getPopupLayoutText
 * and getPopupImgPath, which index by popupType and so need a theme of 0 or 1. A button index
 * stored with setUserSelected becomes a word through getUserInput, and dismiss clears
 * Mercury.isPopupOpened.
 */
package com.daldavel.module.mercury;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;

import java.util.HashMap;

public class MercuryPopupDialog extends Dialog
{
	///// MERCURY STATIC //////
	public static MercuryPopupDialog instance;
	/**
	 * Theme indexes used as array slots; MAX sizes the per-theme text arrays.
	 */
	static final int MERCURY_POPUP_NULL = -1;
	static final int MERCURY_POPUP_REVIEW = 0;
	static final int MERCURY_POPUP_MOREGAMES = 1;
	static final int MERCURY_POPUP_MAX = 2;
	//////////////////////////
	
	private MercuryPopupLayout popupLayoutReview = null;
	private MercuryPopupLayout popupLayoutMoregames = null;
	
	/**
	 * Stays -1 when Initialize gets an unknown theme; the getters index arrays with it, so they
	 * need a real theme.
	 */
	int popupType = MERCURY_POPUP_NULL;
	
	private static Context context;
	
	/**
	 * One slot per theme; the five-text constructor fills only its own theme's slot, and the
	 * two-argument constructor leaves every slot null.
	 */
	LayoutText[] ltMainTitle = new LayoutText[MERCURY_POPUP_MAX];
	LayoutText[] ltSubTitle = new LayoutText[MERCURY_POPUP_MAX];
	LayoutText[] ltTextButton1 = new LayoutText[MERCURY_POPUP_MAX];
	LayoutText[] ltTextButton2 = new LayoutText[MERCURY_POPUP_MAX];
	LayoutText[] ltTextButton3 = new LayoutText[MERCURY_POPUP_MAX];
	
	private String strUrl = null;
	/**
	 * -1 until setUserSelected runs; getUserInput uses it as a column from 0 to 2.
	 */
	private int nButtonUserSelected = -1;
	
	public int getUserSelected(){
		return nButtonUserSelected;
	}
	
	public void setUserSelected(int nSelectedUser){
		nButtonUserSelected = nSelectedUser;
	}
	
	/**
	 * The dialog style is fixed to a translucent full-screen theme; the theme argument only picks
	 * the layout.
	 */
	public MercuryPopupDialog(Context context, int theme) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		Initialize(context, theme);
	}
	
	public MercuryPopupDialog(Context context, int theme, 
			String mainTitle, String subTitle, String leftBtnText, String centerBtnText, String rightBtnText){
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		
		// Tablets get larger text, for example 36 instead of 30 for the main title and 28 instead
		// of 22 for the others.
		boolean isTablet = Mercury.instance.isTablet();
		Mercury.logger.d("Mercury","MercuryPopupDialog:: => isTablet : " + isTablet);
		ltMainTitle[theme] 	 = new LayoutText(	mainTitle, 
												Color.rgb(0x44, 0x44, 0x44), 
												isTablet ? 36 : 30);		
		ltSubTitle[theme]    = new LayoutText(	subTitle, 
												Color.rgb(0x77, 0x77, 0x77), 
												isTablet ? 28 : 22);
		
		// 0x11 is Gravity.CENTER (CENTER_VERTICAL 0x10 with CENTER_HORIZONTAL 0x01), so button
		// labels are centred.
		ltTextButton1[theme] = new LayoutText( 	leftBtnText, 
												Color.rgb(0x44, 0x44, 0x44), 
												isTablet ? 28 : 22, 0x11);
		ltTextButton2[theme] = new LayoutText( 	centerBtnText, 
												Color.rgb(0x44, 0x44, 0x44), 
												isTablet ? 28 : 22, 0x11);
		// The right button alone uses a blue text colour.
		ltTextButton3[theme] = new LayoutText( 	rightBtnText, 
												Color.rgb(0x2A, 0x84, 0xD8), 
												isTablet ? 28 : 22, 0x11);
		
		Initialize(context, theme);		
	}
	
	/**
	 * Holds the text, colour, size and gravity for one label.
	 */
	class LayoutText{
		String str;
		int 	color;
		int 	size;
		int		gravity;
		
		LayoutText(String str, int color, int size){
			// A null title is turned into an empty string; the four-argument form has no such
			// check, so button texts must not be null.
			if(str == null) str = "";
			
			this.str = new String(str);
			this.color = color;
			this.size = size;
			this.gravity = Gravity.LEFT;
		}
		
		LayoutText(String str, int color, int size, int gravity){
			this.str = new String(str);
			this.color = color;
			this.size = size;
			this.gravity = gravity;
		}
		
		public String getString(){
			return str;
		}
		
		public int getColor(){
			return color;
		}
		
		public int getSize(){
			return size;
		}
		
		public int getGravity(){
			return gravity;
		}
	}
	
	/**
	 * Must run before the dialog is shown, since it sets the content view; it also replaces the
	 * static instance, so the newest dialog wins.
	 */
	public void Initialize(Context context, int theme){
		 this.context 	= context;
		 this.instance 	= this;
		
		 Mercury.logger.d("Mercury","MercuryPopupDialog::Initialize -> instance ? " + this.instance);

		 
		switch(theme){
			case MERCURY_POPUP_REVIEW:
			{
				this.popupType = theme;
				
				popupLayoutReview = new MercuryPopupLayout(this.context, MERCURY_POPUP_REVIEW);
				popupLayoutReview.setLayout();
				this.setContentView(popupLayoutReview);
				
				Mercury.logger.d("Mercury","MercuryPopupDialog :: popupLayoutReview generated");
				
				break;
			}
			
			case MERCURY_POPUP_MOREGAMES:
			{
				this.popupType = theme;
				
				popupLayoutMoregames = new MercuryPopupLayout(this.context, MERCURY_POPUP_MOREGAMES);
				popupLayoutMoregames.setLayout();
				this.setContentView(popupLayoutMoregames);
				
				Mercury.logger.d("Mercury","MercuryPopupDialog :: popupLayoutMoregames generated");
				
				break;
			}
			
			default:
			{
				this.popupType = MERCURY_POPUP_NULL;
				
				Mercury.logger.d("Mercury","MercuryPopupDialog :: popupLayout NOT generated");
				break;
			}
				
		}		
	}
	
	public void setStrUrl(String strInput){
		strUrl = new String(strInput);
	}
	
	public String getStrUrl(){
		return strUrl;
	}
	
	/**
	 * Keys name the label slots; every value comes from the current popupType.
	 */
	public HashMap<String, LayoutText> getPopupLayoutText(){
		HashMap<String, LayoutText> layoutText = new HashMap<String, LayoutText>();
		
		layoutText.put("mainTitle", 	ltMainTitle[popupType]);
		layoutText.put("subTitle", 		ltSubTitle[popupType]);
		layoutText.put("textButton1", 	ltTextButton1[popupType]);
		layoutText.put("textButton2", 	ltTextButton2[popupType]);
		layoutText.put("textButton3", 	ltTextButton3[popupType]);
		
		return layoutText;
	}
	
	public HashMap<String, String> getPopupImgPath(){
		HashMap<String, String>imgPath = new HashMap<String, String>();
		
		// Within each array, index 0 is the review popup and index 1 the more-games popup,
		// matching the theme constants.
		String pszPhoneArticleImgPath[] =
		{
			"common/mercury/popup_box_review_phone_0_article.png",
			"common/mercury/popup_box_end_phone_0_article.png"
		};

		String pszPhoneLeftBtnImgPath[] =
		{
			"common/mercury/popup_box_review_phone_1_btn_left.png",
			"common/mercury/popup_box_end_phone_1_btn_left.png"
		};

		String pszPhoneCenterBtnImgPath[] =
		{
			"common/mercury/popup_box_review_phone_2_btn_center.png",
			"common/mercury/popup_box_end_phone_2_btn_center.png"
		};

		String pszPhoneRightBtnImgPath[] =
		{
			"common/mercury/popup_box_review_phone_3_btn_right.png",
			"common/mercury/popup_box_end_phone_3_btn_right.png"
		};

		String pszPadArticleImgPath[] =
		{
			"common/mercury/popup_box_review_pad_0_article.png",
			"common/mercury/popup_box_end_pad_0_article.png"
		};

		String pszPadLeftBtnImgPath[] =
		{
			"common/mercury/popup_box_review_pad_1_btn_left.png",
			"common/mercury/popup_box_end_pad_1_btn_left.png"
		};

		String pszPadCenterBtnImgPath[] =
		{
			"common/mercury/popup_box_review_pad_2_btn_center.png",
			"common/mercury/popup_box_end_pad_2_btn_center.png"
		};

		String pszPadRightBtnImgPath[] =
		{
			"common/mercury/popup_box_review_pad_3_btn_right.png",
			"common/mercury/popup_box_end_pad_3_btn_right.png"
		};
		
		// Outer index 0 is phone assets and 1 is pad assets.
		String pszArticleImgPath[][] = {
				pszPhoneArticleImgPath, 
				pszPadArticleImgPath
		};
			
		String pszLeftBtnImgPath[][] = {
				pszPhoneLeftBtnImgPath,
				pszPadLeftBtnImgPath
		};
			
		String pszCenterBtnImgPath[][] = {
				pszPhoneCenterBtnImgPath,
				pszPadCenterBtnImgPath
		};
			
		String pszRightBtnImgPath[][] = {
				pszPhoneRightBtnImgPath,
				pszPadRightBtnImgPath
		};
		
		boolean isTablet = Mercury.instance.isTablet();
		
		// Example: a tablet with the more-games theme takes pad row 1, column 1, giving
		// popup_box_end_pad_0_article.png.
		imgPath.put("articleImgPath",	pszArticleImgPath[isTablet ? 1 : 0][popupType]);
		imgPath.put("leftBtnImgPath", 	pszLeftBtnImgPath[isTablet ? 1 : 0][popupType]);
		imgPath.put("centerBtnImgPath", pszCenterBtnImgPath[isTablet ? 1 : 0][popupType]);
		imgPath.put("rightBtnImgPath", 	pszRightBtnImgPath[isTablet ? 1 : 0][popupType]);
	
		return imgPath;
	}
	
	/**
	 * Row is the theme, column the chosen button; for example theme 1 with button 2 returns
	 * "more". The selected index must first be set to 0, 1 or 2.
	 */
	public String getUserInput(int theme){
		final String[][] szInput = 
		{ 
			{ "next", "no", "ok" },
			{ "close", "cancel", "more" }
		};
		
		Mercury.logger.d("Mercury","MercuryPopupLayout::getUserInput => " + szInput[theme][nButtonUserSelected]);
		
		return szInput[theme][nButtonUserSelected];
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Mercury.logger.d("Mercury","MercuryPopupDialog :: onCreate ");
	}
	
	/**
	 * Goes through dismiss so the open flag is reset as well.
	 */
	public void close(){
		Mercury.logger.d("Mercury","MercuryPopupDialog.close()");
		dismiss();
	}
	
	@Override
	public void dismiss(){
		super.dismiss();
		
		// Cleared after the base dismiss so the shared flag marks that no popup is open.
		Mercury.isPopupOpened = false;
		Mercury.logger.d("Mercury","MercuryPopup dismiss()");
	}
}
