/*
 * A JSONObject that stamps common identifiers onto itself when built, and can add viewer-id fields
 * on request. Each constructor first fills the object through the superclass and then calls
 * putCommonIdentifier. The identifier keys are therefore written last and replace any same-named
 * keys from the source.
 */
package com.galvivo.v1.base;

import android.text.TextUtils;

import com.daldavel.module.manager.ModuleManager;
import com.galvivo.v1.ConfigurationV1;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 생성 시 CI(common identifier)를 추가하는 JSONObject 입니다.
 */
public class JSONObjectCI extends JSONObject {

    public JSONObjectCI() {
        super();
        putCommonIdentifier(this);
    }

    public JSONObjectCI(Map copyFrom) {
        super(copyFrom);
        putCommonIdentifier(this);
    }

    public JSONObjectCI(JSONTokener x) throws JSONException {
        super(x);
        putCommonIdentifier(this);
    }

    public JSONObjectCI(String json) throws JSONException {
        super(json);
        putCommonIdentifier(this);
    }

    public JSONObjectCI(JSONObject jo, String[] names) throws JSONException {
        super(jo, names);
        putCommonIdentifier(this);
    }

    /**
     * Both constants write under the key vid. They differ only in how the switch in
     * put(JSONObject, KEY[]) treats them.
     */
    public enum KEY {
        VID("vid"),
        VID_SOCIAL("vid");

        private String mValue;

        KEY(String mValue) {
            this.mValue = mValue;
        }

        public String getValue() {
            return mValue;
        }

    }


    @Override
    public JSONObjectCI put(String name, Object value) throws JSONException {
        // JSONObject.put removes a key when given null. Mapping null to NULL keeps the key present
        // with a JSON null value.
        super.put(name, value != null ? value : NULL);
        return this;
    }

    public JSONObjectCI put(KEY[] option) throws JSONException {
        // The static put returns the object it was given, so the cast back to JSONObjectCI holds.
        JSONObjectCI returnObj = (JSONObjectCI) put(this, option);
        return returnObj;
    }

    public static JSONObject put(JSONObject obj, KEY[] option) throws JSONException {

        // Options are applied in order. An empty array leaves the object unchanged, and a repeated
        // option just rewrites the same values.
        for (KEY type: option) {
            switch (type) {
                // VID writes both the id and vid_type, and only when the id from module data is
                // non-empty. Otherwise neither key is touched.
                case VID:
                    String vid = ModuleManager.getDatas(ConfigurationV1.getContext()).getVID();
                    if (!TextUtils.isEmpty(vid)) {
                        obj.put(type.getValue(), vid);
                        obj.put("vid_type", "v1");
                    }
                    break;
                // VID_SOCIAL reads the same id but writes only vid_type, leaving any existing vid
                // key as it is.
                case VID_SOCIAL:
                    String social_vid = ModuleManager.getDatas(ConfigurationV1.getContext()).getVID();
                    if (!TextUtils.isEmpty(social_vid)) {
                        obj.put("vid_type", "v1");
                    }
                    break;
                default:
                    break;
            }
        }
        return obj;
    }

    //Common Identifier 추가
    public static JSONObject putCommonIdentifier(JSONObject obj) {

        // A null object is returned as null without touching module data.
        if (obj == null)
            return null;

        try {
            obj.put("sdk_version", ConfigurationV1.getHiveSDKVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This runs after sdk_version is set. It passes the object to the module data for
        // ConfigurationV1.getContext(), which is the latest activity if one was set, else the
        // stored non-activity context.
        ModuleManager.getDatas(ConfigurationV1.getContext()).addNetworkDataFromJson(obj);
        return obj;
    }

}
