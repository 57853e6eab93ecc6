/*
 * Collects shared constants: a log tag, a version string built from its parts, the permissions
 * needed, a network timeout, gateway addresses and API names. Every gateway field is computed when
 * Gateway is initialized, by passing a hex-digit string to
 * ModuleManager.getInstance().getUrlFromEncoding. The first access to any Gateway field therefore
 * calls into ModuleManager. GATEWAY_TARGET_SERVER and GATEWAY_PROMOTION_SERVER pick the live
 * variants by aliasing them.
 */
package com.daldavel.module.useracquisition;

import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.util.VersionEx;

public interface Constants  {
    static final String TAG = "UserAcquisition";
    static final int VERSION_MAJOR = 1;
    static final int VERSION_MINOR = 1;
    static final int VERSION_BUILD = 0;
    static final String STATUS = null;    
    static final int REVISION = 0;
    /**
     * Built once at interface initialization from the numeric parts, with STATUS passed as null.
     */
    static final String Version = new VersionEx(VERSION_MAJOR, VERSION_MINOR, VERSION_BUILD, STATUS, REVISION).toString();
    static final String PERMISSION[] = {"android.permission.INTERNET"};
    
    static interface Network {
    	/**
    	 * 15 * 1000 = 15000.
    	 */
    	public static final int TIMEOUT = 15 * 1000;
        static interface Gateway {  
        	static final String GATEWAY_LIVE_SERVER = ModuleManager.getInstance().getUrlFromEncoding("68747470733a2f2f70726f6d6f74696f6e2e7170796f752e636e2f75612f");
        	static final String GATEWAY_STAGING_SERVER = ModuleManager.getInstance().getUrlFromEncoding("687474703a2f2f746573742d70726f6d6f74696f6e2e7170796f752e636e2f75612f");
        	static final String GATEWAY_SANDBOX_SERVER = ModuleManager.getInstance().getUrlFromEncoding("68747470733a2f2f73616e64626f782d70726f6d6f74696f6e2e7170796f752e636e2f75612f");
           
            /**
             * Aliases the live address; the staging and sandbox fields become the target only if
             * this assignment is changed.
             */
            static final String GATEWAY_TARGET_SERVER     = GATEWAY_LIVE_SERVER;
            
        	static final String GATEWAY_LIVE_SERVER_PROMOTION = ModuleManager.getInstance().getUrlFromEncoding("68747470733a2f2f70726f6d6f74696f6e2e7170796f752e636e");
        	static final String GATEWAY_STAGING_SERVER_PROMOTION = ModuleManager.getInstance().getUrlFromEncoding("687474703a2f2f746573742d70726f6d6f74696f6e2e7170796f752e636e");
        	static final String GATEWAY_SANDBOX_SERVER_PROMOTION = ModuleManager.getInstance().getUrlFromEncoding("68747470733a2f2f73616e64626f782d70726f6d6f74696f6e2e7170796f752e636e");
        	static final String GATEWAY_DEV_SERVER_PROMOTION = ModuleManager.getInstance().getUrlFromEncoding("687474703a2f2f6465762d70726f6d6f74696f6e2e7170796f752e636e");
        
            /**
             * Same aliasing for the promotion host, with staging, sandbox and dev as alternatives.
             */
            static final String GATEWAY_PROMOTION_SERVER     = GATEWAY_LIVE_SERVER_PROMOTION;
            /**
             * The API path goes through the same getUrlFromEncoding call as the hosts.
             */
            static final String SUBPATH_API_INIT             = ModuleManager.getInstance().getUrlFromEncoding("2f6170692f696e6974");
                
            /**
             * Each constant carries the lowercase name returned by getValue, "user" or
             * "companion".
             */
            public static enum REQUEST_NETWORK_API {
                REQUEST_USER("user"),
                REQUEST_COMPANION("companion");
            
                private String value;
                
                private REQUEST_NETWORK_API(String value) {
                    setValue(value);
                }
            
                public String getValue() {
                    return this.value;
                }
                
                /**
                 * The setter is private and called only from the constructor, so each constant's
                 * value never changes after creation.
                 */
                private void setValue(String value) {
                    this.value = value;
                }
            }         
        }
    }
}
