package com.daldavel.module.useracquisition;

import com.galvivo.Promotion;

import org.json.JSONException;

/**
 * One user-acquisition (invitation) campaign of UAData, read from its JSON as the SDK's
 * promotion reads it.
 */
public class Campaign extends Promotion.AppInvitationCampaign {

    public Campaign(String json) throws JSONException {
        // The superclass does the parsing, and its JSONException passes to the caller.
        super(json);
    }
}
