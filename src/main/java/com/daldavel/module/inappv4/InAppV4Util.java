package com.daldavel.module.inappv4;

import com.galvivo.HiveActivity;
import com.galvivo.IAPV4;
import com.galvivo.iapv4.lebi.LebiOnWXPay;
import com.prilerex.hivecore.Configuration;

/**
 * Shared helpers of the InAppV4 bridges (native and Unity).
 */
public class InAppV4Util {
    private static InAppV4Util instance = null;

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized InAppV4Util getInstance() {
        if (instance == null) {
            instance = new InAppV4Util();
        }
        return instance;
    }

    public String getSdkVersion() {
        return Configuration.INSTANCE.getSdkVersion();
    }

    /**
     * Registers the app with WeChat (Lebi top-ups pay through WeChat) when a WeChat app id is
     * configured.
     */
    public void setWechatPay() {
        // An empty WeChat app id means WeChat is not set up, and nothing is registered.
        if (!IAPV4.INSTANCE.getWechatAppId().isEmpty()) {
            LebiOnWXPay.INSTANCE.getIWXAPI(HiveActivity.INSTANCE.getRecentActivity());
        }
    }
}
