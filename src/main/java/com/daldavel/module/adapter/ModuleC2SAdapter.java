/*
 * Copies settings kept by an older storage layout into the current property store once, then
 * records that the copy is done. A single eagerly built instance is handed out through
 * getInstance, and the overriding migrateSdkv1PropData delegates to a private routine that runs
 * three blocks in fixed order: module data properties, then active-user properties, then push
 * properties. Each block loads its source, reads keys one by one, and writes only non-empty
 * values, translating some flag values on the way. A failure in the first or second block returns
 * false without setting the completion flag, so a later call starts over. A failure in the push
 * block is swallowed and the flag is still written.
 */
package com.daldavel.module.adapter;

import android.text.TextUtils;
import android.util.Log;

import com.daldavel.module.activeuser.ActiveUserProperties;
import com.daldavel.module.manager.ModuleDataProperties;
import com.daldavel.module.push.PropertyUtil;
import com.prilerex.hivecore.PropertyManager;
import com.galvivo.HiveActivity;
import com.galvivo.auth.AuthKeys;
import com.galvivo.base.Property;
import com.galvivo.push.PushKeys;
import com.galvivo.social.SocialKeys;

import org.json.JSONObject;

/**
 * Keeps no state beyond the shared instance; every migrated value is written through
 * Property.Companion.getINSTANCE(), except the analytics id, which goes through PropertyManager.
 */
public class ModuleC2SAdapter extends LegacyModuleApater {

    /**
     * Created when the class is initialized, so getInstance never returns null and needs no
     * locking or lazy check.
     */
    private static ModuleC2SAdapter instance = new ModuleC2SAdapter();

    /**
     * Every caller receives this same object, so there is one migration entry point for all
     * callers.
     */
    public static ModuleC2SAdapter getInstance() {
        return instance;
    }

    @Override
    public boolean migrateSdkv1PropData() {

        // The result is true when the migration was already marked done or has just reached its
        // end, and false only when the module data or active-user block threw.
        return internalMigrateSdkv1PropData();
    }

    /**
     *  sdk v1이력있는 client를 위해서 데이터 마이그레이션 작업실행
     *
     **/
    private boolean internalMigrateSdkv1PropData() {

        // Each step below logs its own name just before reading its key, so the last message in
        // the log shows which key was being read when a block stopped.
        Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData");

        // Hive Property MIGRATION_COMPLETION 값이 비어있으면 마이그레이션 실행
        if (TextUtils.isEmpty(Property.Companion.getINSTANCE().getValue(AuthKeys.INSTANCE.getMIGRATION_COMPLETION()))) {
            // Module data block: any exception here, including one raised while setting the
            // context or loading, returns false before the completion flag is written. The next
            // call then runs the whole migration again and rewrites values already copied.
            try {

                // The recent activity is handed in and the properties are loaded before any
                // getProperty call below reads from ModuleDataProperties.
                ModuleDataProperties.setContext(HiveActivity.INSTANCE.getRecentActivity());
                ModuleDataProperties.loadProperties();

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, commonAnalyticsId");
                String commonAnalyticsId = ModuleDataProperties.getProperty("common.analytics_id");
                if (!TextUtils.isEmpty(commonAnalyticsId)) {

                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ModuleManager - Analytic Id : " + commonAnalyticsId);
                    // The analytics id is the only value sent to a separate store: the
                    // hivecoreconfig.dat instance of PropertyManager, under
                    // coreconfig.hive_analytics_id, instead of Property.
                    PropertyManager.INSTANCE.getInstance("hivecoreconfig.dat")
                            .set("coreconfig.hive_analytics_id", commonAnalyticsId);
                }
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, referrerData");
                String referrerData = ModuleDataProperties.getProperty("referrerData");
                if (!TextUtils.isEmpty(referrerData)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ModuleManager - referrer : " + referrerData);
                    // This writes auth.referrer, but the active-user block writes the same key
                    // later from its own referrer entry, so when both sources hold a value the
                    // active-user one is what remains.
                    Property.Companion.getINSTANCE().setValue("auth.referrer", referrerData, Property.PropertySaveOption.SaveEmptyString);
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, cookieTypePropData");
                String cookieTypePropData = ModuleDataProperties.getProperty("cookieTypePropData");
                if (!TextUtils.isEmpty(cookieTypePropData)) {
                    // The JSON parse has its own try, so malformed cookie data only skips these
                    // two keys; the rest of the block still runs and the method does not return
                    // false because of it.
                    try {
                        JSONObject jsonObject = new JSONObject(cookieTypePropData);
                        // has() guards each key so an absent key leaves its target untouched;
                        // optString then yields the value as text, so a stored number 42 is saved
                        // as "42".
                        if (jsonObject.has("peppermint")) {
                            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ModuleManager(cookieTypePropData) - peppermint");
                            Property.Companion.getINSTANCE().setValue(SocialKeys.INSTANCE.getPEPPERMINT(), jsonObject.optString("peppermint"), Property.PropertySaveOption.SaveEmptyString);
                        }
                        if (jsonObject.has("peppermint_guest")) {
                            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ModuleManager(cookieTypePropData) - peppermint_guest");
                            Property.Companion.getINSTANCE().setValue(SocialKeys.INSTANCE.getPEPPERMINT_GUEST(), jsonObject.optString("peppermint_guest"), Property.PropertySaveOption.SaveEmptyString);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, cookieTypePropDataFromPeppermint");
                String cookieTypePropDataForPeppermint = ModuleDataProperties.getProperty("cookieTypePropDataForPeppermint");
                if (!TextUtils.isEmpty(cookieTypePropDataForPeppermint)) {
                    // These target the same two social keys as the previous source; because this
                    // runs second, a value found here replaces one just written from
                    // cookieTypePropData.
                    try {
                        JSONObject jsonObject = new JSONObject(cookieTypePropDataForPeppermint);
                        if (jsonObject.has("peppermint")) {
                            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ModuleManager(cookieTypePropDataForPeppermint) - peppermint");
                            Property.Companion.getINSTANCE().setValue(SocialKeys.INSTANCE.getPEPPERMINT(), jsonObject.optString("peppermint"), Property.PropertySaveOption.SaveEmptyString);
                        }
                        if (jsonObject.has("peppermint_guest")) {
                            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ModuleManager(cookieTypePropDataForPeppermint) - peppermint_guest");
                            Property.Companion.getINSTANCE().setValue(SocialKeys.INSTANCE.getPEPPERMINT_GUEST(), jsonObject.optString("peppermint_guest"), Property.PropertySaveOption.SaveEmptyString);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, didData");
                String didData = ModuleDataProperties.getProperty("did_data");
                if (!TextUtils.isEmpty(didData)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ModuleManager - DID : " + didData);
                    // The DID copied here is replaced later if the active-user source returns a
                    // non-empty DID through getDIDProperty.
                    Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getDID(), didData, Property.PropertySaveOption.SaveEmptyString);
                }
            } catch (Exception e) {
                e.printStackTrace();

                return false;
            }

            // Active-user block: it loads with the recent activity's application context. Any
            // exception returns false, leaving the values from the first block already written but
            // the completion flag unset.
            try {

                ActiveUserProperties.loadProperties(HiveActivity.INSTANCE.getRecentActivity().getApplicationContext());

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, agreementVersion");
                String agreementVersion = ActiveUserProperties.getProperty("agreement_version");
                if (!TextUtils.isEmpty(agreementVersion)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementVersion : " + agreementVersion);
                    Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getAGREEMENT_VERSION(), agreementVersion, Property.PropertySaveOption.SaveEmptyString);
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, agreementVersionData");
                String agreementVersionData = ActiveUserProperties.getProperty("agreement_version_data");
                if (!TextUtils.isEmpty(agreementVersionData)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementVersionData : " + agreementVersionData);
                    Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getAGREEMENT_SCHEME_DATA(), agreementVersionData, Property.PropertySaveOption.SaveEmptyString);
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, agreementSmsProperty");
                String agreementSmsProperty = ActiveUserProperties.getProperty("agreement_sms_property");
                if (!TextUtils.isEmpty(agreementSmsProperty)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementSmsProperty : " + agreementSmsProperty);
                    Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getAGREEMENT_EX_STATE(), agreementSmsProperty, Property.PropertySaveOption.SaveEmptyString);
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, agreementExSchemeData");
                String agreementExSchemeData = ActiveUserProperties.getProperty("agreement_ex_scheme_data");
                if (!TextUtils.isEmpty(agreementExSchemeData)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementExSchemeData : " + agreementExSchemeData);
                    Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getAGREEMENT_EX_SCHEME_DATA(), agreementExSchemeData, Property.PropertySaveOption.SaveEmptyString);
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, sendreferrer");
                String sendReferrer = ActiveUserProperties.getProperty("send_referrer");
                if (!TextUtils.isEmpty(sendReferrer)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - sendreferrer : " + sendReferrer);
                    // Only the exact string "Y" sets the sent flag to "true"; "N", lowercase "y"
                    // or anything else writes nothing and leaves the key as it was.
                    if (sendReferrer.equals("Y")) {
                        Property.Companion.getINSTANCE().setValue("auth.is_sent_referrer", "true", Property.PropertySaveOption.SaveEmptyString);
                    }
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, referrerActiveUser");
                String referrer = ActiveUserProperties.getProperty("referrer");
                if (!TextUtils.isEmpty(referrer)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - referrerActiveUser : " + referrer);
                    // Runs after the module data referrer was written, so a non-empty value here
                    // replaces it under auth.referrer.
                    Property.Companion.getINSTANCE().setValue("auth.referrer", referrer, Property.PropertySaveOption.SaveEmptyString);
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, userinfoAgreePrivacy");
                String userinfoAgreePrivacy = ActiveUserProperties.getProperty("userinfo_agree_privacy");
                if (!TextUtils.isEmpty(userinfoAgreePrivacy)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - userinfoAgreePrivacy : " + userinfoAgreePrivacy);
                    // Two source values map to state constants: "AGREE" becomes the agree value
                    // and "COMPLETED" the completed value. Any other non-empty value, such as
                    // "agree" or "DENY", writes nothing.
                    if (userinfoAgreePrivacy.equals("AGREE")) {
                        Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getAGREEMENT_PRIVACY_STATE(),
                                AuthKeys.INSTANCE.getAGREEMENT_PRIVACY_VALUE_AGREE(), Property.PropertySaveOption.SaveEmptyString);
                    } else if (userinfoAgreePrivacy.equals("COMPLETED")) {
                        Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getAGREEMENT_PRIVACY_STATE(),
                                AuthKeys.INSTANCE.getAGREEMENT_PRIVACY_VALUE_COMPLETED(), Property.PropertySaveOption.SaveEmptyString);
                    }
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, downloadcheckAppVer");
                String downloadcheckAppVer = ActiveUserProperties.getProperty("downloadcheck_app_ver");
                if (!TextUtils.isEmpty(downloadcheckAppVer)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - downloadcheckAppVer : " + downloadcheckAppVer);
                    Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getDOWNLOAD_CHECK_APP_VERSION(), downloadcheckAppVer, Property.PropertySaveOption.SaveEmptyString);
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, migrateSdkv1PropData");
                // This reads the agreement log source key. Only the two
                // agreement_log values listed below write anything.
                String agreementLogProperty = ActiveUserProperties.getProperty("agreement_log_property");
                if (!TextUtils.isEmpty(agreementLogProperty)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementLogProperty : " + agreementLogProperty);
                    // Matching is exact and case-sensitive, so a value such as
                    // "AGREEMENT_LOG_SENDING" falls through both branches.
                    if (agreementLogProperty.equals("agreement_log_sending")) {
                        Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getAGREEMENT_LOG_PROPERTY(),
                                AuthKeys.INSTANCE.getAGREEMENT_LOG_VALUE_SENDING(), Property.PropertySaveOption.SaveEmptyString);
                    } else if (agreementLogProperty.equals("agreement_log_completed")) {
                        Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getAGREEMENT_LOG_PROPERTY(),
                                AuthKeys.INSTANCE.getAGREEMENT_LOG_VALUE_COMPLETED(), Property.PropertySaveOption.SaveEmptyString);
                    }
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, permissionCheck");
                String permissionCheck = ActiveUserProperties.getProperty("permission_check");
                if (!TextUtils.isEmpty(permissionCheck)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - permissionCheck : " + permissionCheck);
                    // Writes the literal "true" whenever the source entry is non-empty, whatever
                    // its content; the source text itself is only logged.
                    Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getPERMISSION_VIEW_PAGE_SHOWN(), "true", Property.PropertySaveOption.SaveEmptyString);
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, checkPermissionData");
                String checkPermissionData = ActiveUserProperties.getProperty("check_permission_data");
                // Unlike permission_check, the content matters here: only the exact value
                // check_permission_checked sets the flag, and any other value leaves it unwritten.
                if (!TextUtils.isEmpty(checkPermissionData) && checkPermissionData.equals("check_permission_checked")) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - checkPermissionData : " + checkPermissionData);
                    Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getIS_CHECKED_PERMISSION(), "true", Property.PropertySaveOption.SaveEmptyString);
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, agreementCountryVersionWithVid");
                String agreementCountryVersionWithVid = ActiveUserProperties.getProperty("agreement_country_version_with_vid");
                if (!TextUtils.isEmpty(agreementCountryVersionWithVid)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementCountryVersionWithVid : " + agreementCountryVersionWithVid);
                    Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getAGREEMENT_COUNTRY_VERSION_WITH_VID(), agreementCountryVersionWithVid, Property.PropertySaveOption.SaveEmptyString);
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, permissionViewDataShown");
                String permissionViewDataShown = ActiveUserProperties.getProperty("permission_view_data_shown");
                if (!TextUtils.isEmpty(permissionViewDataShown)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - permissionViewDataShown : " + permissionViewDataShown);
                    // As with permission_check, any non-empty source value becomes the literal
                    // "true".
                    Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getPERMISSION_VIEW_DATA_SHOWN(), "true", Property.PropertySaveOption.SaveEmptyString);
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, auDidData");
                // The DID is read through getDIDProperty with a context rather than getProperty. A
                // non-empty result overwrites the DID copied from module data, so this source wins
                // when both exist.
                String didProperty = ActiveUserProperties.getDIDProperty(HiveActivity.INSTANCE.getRecentActivity().getApplicationContext(), "did_data");
                if (!TextUtils.isEmpty(didProperty)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - DID : " + didProperty);
                    Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getDID(), didProperty, Property.PropertySaveOption.SaveEmptyString);
                }

            } catch (Exception e) {

                e.printStackTrace();

                return false;
            }


            // Push block: unlike the two blocks above, its catch does not return. A failure here
            // still reaches the completion write, and keys after the failing step are not copied
            // on any later call.
            try {

                PropertyUtil pPropertyUtil = PropertyUtil.getInstance(HiveActivity.INSTANCE.getRecentActivity().getApplicationContext());
                pPropertyUtil.loadProperty();

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, fcmRegistrationId");
                // Both registration ids are copied unchanged, with no translation of their
                // content.
                String fcmRegistrationId = pPropertyUtil.getProperty("FCM_REG_ID");
                if (!TextUtils.isEmpty(fcmRegistrationId)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - fcmRegistrationId : " + fcmRegistrationId);
                    Property.Companion.getINSTANCE().setValue(PushKeys.INSTANCE.getREGID_FCM(), fcmRegistrationId, Property.PropertySaveOption.SaveEmptyString);
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, amazonRegistrationId");
                String amazonRegistrationId = pPropertyUtil.getProperty("AmazonPushRegId");
                if (!TextUtils.isEmpty(amazonRegistrationId)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - amazonRegistrationId : " + amazonRegistrationId);
                    Property.Companion.getINSTANCE().setValue(PushKeys.INSTANCE.getREGID_AMAZON(), amazonRegistrationId, Property.PropertySaveOption.SaveEmptyString);
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, usePush");
                String usePush = pPropertyUtil.getProperty("isPush");
                if (!TextUtils.isEmpty(usePush)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - usePush : " + usePush);
                    // "0" and "2" both map to "0"; any other non-empty value, for example "1" or
                    // "5", maps to "1". Sound and vibration below follow the same rule.
                    if (usePush.equals("0") || usePush.equals("2")) {
                        Property.Companion.getINSTANCE().setValue(PushKeys.INSTANCE.getUSE_PUSH(), "0", Property.PropertySaveOption.SaveEmptyString);
                    } else {
                        Property.Companion.getINSTANCE().setValue(PushKeys.INSTANCE.getUSE_PUSH(), "1", Property.PropertySaveOption.SaveEmptyString);
                    }
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, push sound");
                String pushSound = pPropertyUtil.getProperty("isSound");
                if (!TextUtils.isEmpty(pushSound)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - usePushSound : " + pushSound);
                    if (pushSound.equals("0") || pushSound.equals("2")) {
                        Property.Companion.getINSTANCE().setValue(PushKeys.INSTANCE.getUSE_SOUND(), "0", Property.PropertySaveOption.SaveEmptyString);
                    } else {
                        Property.Companion.getINSTANCE().setValue(PushKeys.INSTANCE.getUSE_SOUND(), "1", Property.PropertySaveOption.SaveEmptyString);
                    }
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, push vib");
                String pushVib = pPropertyUtil.getProperty("isVib");
                if (!TextUtils.isEmpty(pushVib)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - usePushVib : " + pushVib);
                    if (pushVib.equals("0") || pushVib.equals("2")) {
                        Property.Companion.getINSTANCE().setValue(PushKeys.INSTANCE.getUSE_VIB(), "0", Property.PropertySaveOption.SaveEmptyString);
                    } else {
                        Property.Companion.getINSTANCE().setValue(PushKeys.INSTANCE.getUSE_VIB(), "1", Property.PropertySaveOption.SaveEmptyString);
                    }
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, pushNotice");
                String pushNotice = pPropertyUtil.getProperty("isAgreeNotice");
                if (!TextUtils.isEmpty(pushNotice)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - pushNotice : " + pushNotice);
                    // Only "1" gives "true"; every other non-empty value, such as "0" or "2",
                    // gives "false". Here an unknown value means off, whereas in the 0/2 rule
                    // above an unknown value means on.
                    if (pushNotice.equals("1")) {
                        Property.Companion.getINSTANCE().setValue(PushKeys.INSTANCE.getIS_AGREE_NOTICE(), "true", Property.PropertySaveOption.SaveEmptyString);
                    } else {
                        Property.Companion.getINSTANCE().setValue(PushKeys.INSTANCE.getIS_AGREE_NOTICE(), "false", Property.PropertySaveOption.SaveEmptyString);
                    }
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, pushNight");
                String pushNight = pPropertyUtil.getProperty("isAgreeNight");
                if (!TextUtils.isEmpty(pushNight)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - pushNight : " + pushNight);
                    if (pushNight.equals("1")) {
                        Property.Companion.getINSTANCE().setValue(PushKeys.INSTANCE.getIS_AGREE_NIGHT(), "true", Property.PropertySaveOption.SaveEmptyString);
                    } else {
                        Property.Companion.getINSTANCE().setValue(PushKeys.INSTANCE.getIS_AGREE_NIGHT(), "false", Property.PropertySaveOption.SaveEmptyString);
                    }
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, localOperation");
                String localOperation = pPropertyUtil.getProperty("isOperation");
                if (!TextUtils.isEmpty(localOperation)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - localOperation : " + localOperation);
                    // The local and remote running flags are copied verbatim, with no mapping to
                    // "true"/"false" or "0"/"1".
                    Property.Companion.getINSTANCE().setValue(PushKeys.INSTANCE.getIS_LOCAL_ENABLED_ON_RUNNING(), localOperation, Property.PropertySaveOption.SaveEmptyString);
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, remoteOperation");
                String remoteOperation = pPropertyUtil.getProperty("isGCMOperation");
                if (!TextUtils.isEmpty(remoteOperation)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - remoteOperation : " + remoteOperation);
                    Property.Companion.getINSTANCE().setValue(PushKeys.INSTANCE.getIS_REMOTE_ENABLED_ON_RUNNING(), remoteOperation, Property.PropertySaveOption.SaveEmptyString);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 모든 마이그레이션 완료 상태값으로 true 설정 저장
            Property.Companion.getINSTANCE().setValue(AuthKeys.INSTANCE.getMIGRATION_COMPLETION(), "true", Property.PropertySaveOption.SaveEmptyString);

        } else {

            // Any non-empty completion value counts as done, not only "true", so the routine
            // returns without loading or reading any source.
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, already completed migration");
            return true;
        }

        Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, sdk v1 migration process over");

        // Also reached when the push block failed, because that failure does not change the
        // result.
        return true;
    }
}
