/*
 * Parses a JSON string into three invite links, QR code bytes and two Campaign arrays, and keeps
 * the raw text for getOriginalJson and toString. The constructor throws JSONException when
 * "invite_link", "campaigns" or either campaign array is absent. Missing links become empty
 * strings instead.
 */
package com.daldavel.module.useracquisition;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UAData{
	String mOriginalJson;
	
	String mInviteCommonLink;
	String mInviteHivemsgLink;
	String mInviteFacebookLink;
	Campaign[] mEachCampaignList;
	Campaign[] mStageCampaignList;
	/**
	 * Null when "qrcode" is missing or empty, or when decoding fails.
	 */
	byte[] mQrcode;
	
	public UAData(String originalJson) throws JSONException {
		mOriginalJson = originalJson;

		JSONObject json = new JSONObject(mOriginalJson);
		
		JSONObject inviteJson = json.getJSONObject("invite_link");
		// optString returns "" for a missing key, so these links are never null.
		mInviteCommonLink = inviteJson.optString("common");
		mInviteHivemsgLink = inviteJson.optString("hivemsg");
		mInviteFacebookLink = inviteJson.optString("facebook");
		mQrcode = hexToByteArray(inviteJson.optString("qrcode"));
		
		JSONObject campaignsJson = json.getJSONObject("campaigns");
		// optJSONArray gives null for a missing key or a non-array value, and createCampaignList
		// turns that null into a JSONException; an empty array is allowed.
		mEachCampaignList = createCampaignList(campaignsJson.optJSONArray("each"));
		mStageCampaignList = createCampaignList(campaignsJson.optJSONArray("stage"));
	}
	
	Campaign[] createCampaignList(JSONArray jsonArray) throws JSONException {
		if(jsonArray == null) {
			throw new JSONException("Invalid campaign list");
		}
		
		int itemCount = jsonArray.length();
		
		Campaign[] list = new Campaign[itemCount];
		for(int i = 0; i < itemCount; i++) {
			JSONObject obj = jsonArray.getJSONObject(i);
			
			// Each element must be an object, otherwise getJSONObject throws. It is serialized
			// back to text and handed to the Campaign constructor.
			list[i] = new Campaign(obj.toString());
		}
		
		return list;
	}
	
	byte[] hexToByteArray(String hexStr) {
		byte[] byteArray = null;
		
		if(hexStr == null || hexStr.length() == 0) {
			return byteArray;
		}
		
		// An odd-length string gets a leading zero: "abc" becomes "0abc" and decodes to 0x0A,
		// 0xBC.
		if(hexStr.length() % 2 != 0) {
			hexStr = "0" + hexStr;
		}
    	try {
			byteArray = new byte[hexStr.length() / 2];
			
			for (int i = 0, byteIndex = 0; i < hexStr.length(); i += 2, byteIndex += 1) {
				// The high nibble is shifted in first and the low nibble added by the next line.
				// For "bc": 11 << 4 = 176, cast to byte -80, plus 12 gives -68, which is 0xBC.
				byteArray[byteIndex] = (byte) (Character.digit(hexStr.charAt(i), 16) << 4);
				byteArray[byteIndex] += (byte) Character.digit(hexStr.charAt(i + 1), 16);				
			}
		} catch(Exception e) {
			byteArray = null;
		}
    	
    	return byteArray;
	}
	
	public String getInviteCommonLink() {
		return mInviteCommonLink;
	}
	
	public String getInviteHivemsgLink() {
		return mInviteHivemsgLink;
	}
	
	public String getInviteFacebookLink() {
		return mInviteFacebookLink;
	}
	
	public byte[] getQrcode() {
		return mQrcode;
	}
		
	/**
	 * Returns the stored array itself, so changes made by the caller show up in this object.
	 */
	public Campaign[] getEachCampaignList() {
		return mEachCampaignList;
	}
	
	public Campaign[] getStageCampaignList() {
		return mStageCampaignList;
	}
	
	public String getOriginalJson() {
		return mOriginalJson;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("UAData Info : ");
		sb.append(mOriginalJson);
		
		return sb.toString();
	}
}
