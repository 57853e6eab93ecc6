/*
 * Each call maps the module's enums to the SDK's enums by constant name and then calls
 * PromotionImpl. The SDK's listeners are wrapped so that their results come back as the module's
 * types. Lists from the SDK are copied into wrapper objects, and banner info is joined into a
 * single JSON array string. The static init must run before the other calls use the SDK's
 * promotion state.
 */
package com.daldavel.module.hivepromotion;

import android.app.Activity;

import com.daldavel.module.view.util.PromotionUAShareDialog;
import com.galvivo.ResultAPI;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.promotion.PromotionImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The game modules' promotion API (the older, v1 form) over the SDK's Promotion: the same calls
 * with the module's own types, which map one to one by name onto the SDK's.
 */
public class Promotion {

    /**
     * These enums are converted to and from the SDK's with valueOf(name()), so a constant with no
     * SDK counterpart of the same name throws IllegalArgumentException when it is converted.
     */
    public enum PromotionViewType { BANNERLEGACY, BANNER, NEWS, NOTICE }

    public enum PromotionCustomType { VIEW, BOARD, SPOT, DIRECT }

    public enum OfferwallState { ENABLED, DISABLED, UNKNOWN }

    public enum PromotionViewResultType { OPENED, CLOSED, START_PLAYBACK, FINISH_PLAYBACK, NEED_TO_EXIT, GOBACK }

    /**
     * The event codes that a view's result is reported with to the game: each view's CLOSED code
     * is its OPEN code + 1, and the more-games view reports exit as its OPEN code + 2.
     */
    public enum PromotionWebviewNativeResult {
        /**
         * For example, the news view opens as 2 and closes as 3, and a custom board opens as 8 and
         * closes as 9; playback and go-back codes start at 21, after the more-games codes.
         */
        BANNER_OPEN(0), NEWS_OPEN(2), NOTICE_OPEN(4), CUSTOM_VIEW_OPEN(6), CUSTOM_BOARD_OPEN(8),
        SPOT_OPEN(10), DIRECT_OPEN(12), OFFERWALL_OPEN(14), REVIEW_OPEN(16), MORE_GAMES_OPEN(18),
        START_PLAYBACK(21), FINISH_PLAYBACK(22),
        NEWS_GOBACK(23), NOTICE_GOBACK(24), CUSTOM_VIEW_GOBACK(25), CUSTOM_BOARD_GOBACK(26),
        SPOT_GOBACK(27), DIRECT_GOBACK(28), OFFERWALL_GOBACK(29);

        private final int value;

        PromotionWebviewNativeResult(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public interface PromotionViewListener {
        void onPromotionView(ResultAPI result, PromotionViewResultType type);
    }

    public interface PromotionViewInfoListener {
        void onReceiveInfo(ResultAPI result, ArrayList<PromotionViewInfo> viewInfo);
    }

    public interface PromotionBadgeInfoListener {
        void onReceiveInfo(ResultAPI result, ArrayList<PromotionBadge> badgeInfo);
    }

    public interface GetBannerInfoListener {
        void onGetBannerInfoData(ResultAPI result, String jsonString);
    }

    public interface AppInvitationDataListener {
        void onAppInvitationData(ResultAPI result, AppInvitationData data);
    }

    /**
     * Wraps the SDK's view info and delegates its JSON form to it.
     */
    public static class PromotionViewInfo {
        private final com.galvivo.Promotion.PromotionViewInfo info;

        PromotionViewInfo(com.galvivo.Promotion.PromotionViewInfo info) {
            this.info = info;
        }

        public JSONObject toJSON() {
            return info.toJSON();
        }
    }

    /**
     * Wraps the SDK's badge and delegates its JSON form to it.
     */
    public static class PromotionBadge {
        private final com.galvivo.Promotion.PromotionBadge badge;

        PromotionBadge(com.galvivo.Promotion.PromotionBadge badge) {
            this.badge = badge;
        }

        public JSONObject toJSON() {
            return badge.toJSON();
        }
    }

    /** One banner of getBannerInfo's list, read from the server's banner JSON. */
    public static class BannerInfoData {
        private final com.galvivo.Promotion.PromotionBanner banner;

        public BannerInfoData(JSONObject json) {
            // The SDK's banner type does the parsing.
            banner = new com.galvivo.Promotion.PromotionBanner(json);
        }

        public JSONObject toJSON() {
            return banner.toJSON();
        }
    }

    public static class AppInvitationData {
        private final com.galvivo.Promotion.AppInvitationData data;

        AppInvitationData(com.galvivo.Promotion.AppInvitationData data) {
            this.data = data;
        }

        @Override
        public String toString() {
            // Only the four invite fields are written. If a put throws, the stack trace is printed
            // and whatever JSON was built so far is returned.
            JSONObject json = new JSONObject();
            try {
                json.put("inviteMessage", data.getInviteMessage());
                json.put("inviteCommonLink", data.getInviteCommonLink());
                json.put("inviteHivemsgLink", data.getInviteHivemsgLink());
                json.put("inviteFacebookLink", data.getInviteFacebookLink());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }
    }

    private static com.galvivo.Promotion.PromotionViewListener viewListener(final PromotionViewListener listener) {
        return new com.galvivo.Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(ResultAPI result, com.galvivo.Promotion.PromotionViewResultType type) {
                // With a null listener the SDK's result is dropped; otherwise the result type is
                // translated by name.
                if (listener != null) {
                    listener.onPromotionView(result, PromotionViewResultType.valueOf(type.name()));
                }
            }
        };
    }

    private static com.galvivo.Promotion.PromotionCustomType customType(PromotionCustomType type) {
        // A null type stays null rather than failing in valueOf.
        return type == null ? null : com.galvivo.Promotion.PromotionCustomType.valueOf(type.name());
    }

    /** Starts the SDK's promotion: the offerwall state and the banner details are fetched. */
    public static void init(Activity activity) {
        PromotionImpl.INSTANCE.initialize();
    }

    public static void showPromotion(PromotionViewType type, boolean isForced, String placement, PromotionViewListener listener) {
        // The view type is translated by name, so BANNERLEGACY must exist on the SDK side.
        PromotionImpl.showPromotion(com.galvivo.Promotion.PromotionViewType.valueOf(type.name()), isForced, null, viewListener(listener));
    }

    public static void showCustomContents(PromotionCustomType type, String contentKey, String placement, PromotionViewListener listener) {
        PromotionImpl.showCustomContents(customType(type), contentKey, false, viewListener(listener));
    }

    public static OfferwallState getOfferwallState() {
        // Translated by name, like the other enums.
        return OfferwallState.valueOf(PromotionImpl.INSTANCE.getOfferwallState().name());
    }

    public static void showOfferwall(String placement, PromotionViewListener listener) {
        PromotionImpl.showOfferwall(viewListener(listener));
    }

    public static void showReview(String placement, PromotionViewListener listener) {
        PromotionImpl.showReview(viewListener(listener));
    }

    public static void showNativeReview(String placement, PromotionViewListener listener) {
        // Only the SDK call is made; nothing is reported to the listener.
        PromotionImpl.showNativeReview();
    }

    public static void showExit(String placement, PromotionViewListener listener) {
        PromotionImpl.showExit(viewListener(listener));
    }

    public static void getViewInfo(PromotionCustomType type, String contentKey, String placement, final PromotionViewInfoListener listener) {
        PromotionImpl.INSTANCE.getViewInfo(customType(type), contentKey, new com.galvivo.Promotion.PromotionViewInfoListener() {
            @Override
            public void onReceiveInfo(ResultAPI result, ArrayList<com.galvivo.Promotion.PromotionViewInfo> viewInfo) {
                // A null list from the SDK becomes an empty list, so the listener always receives
                // a list. The listener itself is called without a null check, so it must be
                // non-null.
                ArrayList<PromotionViewInfo> list = new ArrayList<>();
                if (viewInfo != null) {
                    for (com.galvivo.Promotion.PromotionViewInfo info : viewInfo) {
                        list.add(new PromotionViewInfo(info));
                    }
                }
                listener.onReceiveInfo(result, list);
            }
        });
    }

    public static void getBadgeInfo(String placement, final PromotionBadgeInfoListener listener) {
        PromotionImpl.INSTANCE.getBadgeInfo(new com.galvivo.Promotion.PromotionBadgeInfoListener() {
            @Override
            public void onReceiveInfo(ResultAPI result, ArrayList<com.galvivo.Promotion.PromotionBadge> badgeInfo) {
                // Same null-to-empty handling as getViewInfo, and the listener again must be
                // non-null.
                ArrayList<PromotionBadge> list = new ArrayList<>();
                if (badgeInfo != null) {
                    for (com.galvivo.Promotion.PromotionBadge badge : badgeInfo) {
                        list.add(new PromotionBadge(badge));
                    }
                }
                listener.onReceiveInfo(result, list);
            }
        });
    }

    /** The banners come back as a JSON array of the server's banner objects (null on failure). */
    public static void getBannerInfo(String campaignType, String bannerType, String uid, final GetBannerInfoListener listener) {
        PromotionImpl.INSTANCE.getBannerInfoString(campaignType, bannerType, new com.galvivo.Promotion.PromotionBannerInfoListener() {
            @Override
            public void onReceiveInfo(ResultAPI result, ArrayList<com.galvivo.Promotion.PromotionBanner> bannerInfoList) {
                String json = null;
                if (bannerInfoList != null) {
                    JSONArray array = new JSONArray();
                    for (com.galvivo.Promotion.PromotionBanner banner : bannerInfoList) {
                        // The banner's original server JSON is used instead of toJSON, so the
                        // caller gets the server's field layout. An empty list gives "[]", while a
                        // null list leaves json null.
                        array.put(banner.getOriginBannerJsonObj());
                    }
                    json = array.toString();
                }
                listener.onGetBannerInfoData(result, json);
            }
        });
    }

    public static void getAppInvitationData(String placement, String category, final AppInvitationDataListener listener) {
        PromotionImpl.INSTANCE.getAppInvitationData(new com.galvivo.Promotion.AppInvitationDataListener() {
            @Override
            public void onAppInvitationData(ResultAPI result, com.galvivo.Promotion.AppInvitationData data) {
                // Null data is passed on as null; any other data is wrapped.
                listener.onAppInvitationData(result, data == null ? null : new AppInvitationData(data));
            }
        });
    }

    public static void showUAShare(String message, String referrerCode, PromotionUAShareDialog.PromotionShareListener listener) {
        // The share listener is the view package's own type and is handed to the SDK as is.
        PromotionImpl.INSTANCE.showUAShare(message, referrerCode, listener);
    }

    public static void setAdditionalInfo(String additionalInfo) {
        PromotionImpl.INSTANCE.setAdditionalInfo(additionalInfo);
    }

    public static void updatePromotionData() {
        // Refreshing promotion data is a new navigation request to the SDK.
        PromotionImpl.INSTANCE.requestNavigation();
    }

    public static String getVersion() {
        // Returns the SDK's module version from its configuration, not a version of this class.
        return ConfigurationImpl.INSTANCE.getModuleVersion();
    }
}
