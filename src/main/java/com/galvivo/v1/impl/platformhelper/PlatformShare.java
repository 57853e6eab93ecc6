/*
 * Holds one share request, an int share type plus subject, text and media values kept in a
 * string-keyed map, laid out like the JSON in the block comment below.
 */
package com.galvivo.v1.impl.platformhelper;

import java.util.HashMap;
import java.util.Map;

/*
 * {
   "shareType":1,//分享类型
   "shareSubject":"分享标题",//分享标题
   "shareText":"分享文字",//分享文字
   "shareMedia":["xxx.png","xxx.png"]//分享媒体内容
}
 * 
 * */
public class PlatformShare {
	
	/**
	 * These are the intended values for setShareType, but the setter accepts any int and does not
	 * check against them.
	 */
	public final static int SHARE_TEXT = 1;//文本
	public final static int SHARE_MEDIA = 2;//媒体

	public final static String SHARE_TYPE = "shareType";
	public final static String DATA_SUBJECT = "shareSubject";
	public final static String DATA_TEXT = "shareText";
	public final static String DATA_MEDIA = "shareMedia";
	
	private int shareType;
	
	/**
	 * Each setter puts a value under its key and the matching getter casts it back, so a key never
	 * set reads as null.
	 */
	private Map<String, Object> shareData;
	
	public PlatformShare(){
		this.shareData = new HashMap<String, Object>();
	}
	
	public void setShareType(int type){
		shareType = type;
	}
	public int getShareType(){
		return shareType;
	}
	
	public void setSubject(String subject){
		shareData.put(DATA_SUBJECT, subject);
	}
	
	public String getSubject(){
		return (String) shareData.get(DATA_SUBJECT);
	}
	
	public void setText(String text){
		shareData.put(DATA_TEXT, text);
	}
	
	public String getText(){
		return (String) shareData.get(DATA_TEXT);
	}
	
	/**
	 * The array reference itself is stored, so later changes to the caller's array show through
	 * getMedia.
	 */
	public void setMedia(String[] media){
		shareData.put(DATA_MEDIA, media);
	}
	
	public String[] getMedia(){
		return (String[]) shareData.get(DATA_MEDIA);
	}
}
