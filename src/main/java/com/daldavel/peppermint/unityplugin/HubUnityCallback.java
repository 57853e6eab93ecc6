/*
 * Passes Peppermint results back to Unity: run turns the JSONObject into a string and calls the
 * UnitySendMessage method that HubUnityController caches by reflection, aimed at the game object
 * and method name fixed at construction.
 */
package com.daldavel.peppermint.unityplugin;

import com.daldavel.peppermint.PeppermintCallback;
import com.galvivo.analytics.logger.LoggerImpl;

import org.json.JSONObject;

// for C# Interface
class HubUnityCallback implements PeppermintCallback {
    private String _callbackName;
    private String _gameObjectName;

    private void sendMessageToUnity(String tag, String gameObjectName, String callbackName, String jsonString) {
        LoggerImpl.INSTANCE.i("HubUnityController, sendMessageToUnity (" + tag + ")");

        // If the cache is null, because the controller was never built or its lookup failed, the
        // message is silently dropped.
        if (HubUnityController.method_unitySendMessage != null) {
            try {
                // 유니티 콜백 함수로 전달한다.
                HubUnityController.method_unitySendMessage.invoke(null, gameObjectName, callbackName, jsonString);
            } catch (Exception e) {
                LoggerImpl.INSTANCE.i("HubUnityController, sendMessageToUnity exception (" + tag + ") : " + e.toString());
            }
        }
    }

    public HubUnityCallback(String gameObjectName, String callbackName) {
        _gameObjectName = gameObjectName;
        _callbackName = callbackName;
    }

    @Override
    public void run(JSONObject object) {
        // A null result reaches Unity as an empty string rather than the text "null".
        String result = "";
        if (object != null) {
            result = object.toString();
        }

        sendMessageToUnity("HubUnityCallback.run", _gameObjectName, _callbackName, result);
    }
}
