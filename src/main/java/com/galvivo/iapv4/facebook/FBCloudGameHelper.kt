/*
 * Wraps the cloud-gaming InAppPurchaseLibrary calls and turns each asynchronous GraphResponse into
 * a Boolean flag plus parsed FBCloudGameProduct or FBCloudGamePurchase objects, delivered through
 * a Kotlin callback rather than a return value. Every method checks the response in the same
 * order: null response, then a request error, then the expected body shape. That shape is an empty
 * JSON object for readiness and consumption, a JSON array for the catalog and owned purchases, and
 * a JSON object for a new purchase. consumePurchase chains getPurchases first to find a purchase
 * token, then consumes it. The only state held is the Context passed to every library call.
 */
package com.galvivo.iapv4.facebook

import android.content.Context
import com.facebook.FacebookRequestError
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary
import com.galvivo.analytics.logger.LoggerImpl
import org.json.JSONArray
import org.json.JSONObject

class FBCloudGameHelper(private val context: Context) {

    /**
     * Reports true only when the body is a JSON object with zero keys. For example, {} gives true,
     * while {"a":1}, an error or a missing body all give false.
     */
    fun onReady(callback: (Boolean) -> Unit) {
        InAppPurchaseLibrary.onReady(context) { graphResponse ->
            if (graphResponse == null) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper onReady() graphResponse == null")
                callback(false)
            } else if (graphResponse.error != null) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper onReady() graphResponse.error != null")
                LoggerImpl.wL("[HiveIAP] graphResponse: $graphResponse")
                callback(false)
            } else if (graphResponse.jsonObject != null) {
                val jsonObject = graphResponse.jsonObject
                // The body is re-read into a local so it can be null-checked; the branch above
                // already proved it non-null, and the length test is what decides the result.
                if (jsonObject != null && jsonObject.length() == 0) {
                    callback(true)
                } else {
                    LoggerImpl.w("[HiveIAP] FBCloudGameHelper onReady() jsonObject is not empty.")
                    callback(false)
                }
            } else {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper onReady() jsonObject is null")
                callback(false)
            }
        }
    }

    /**
     * An empty catalog counts as failure and yields (false, null), unlike getPurchases, where an
     * empty array is a success. The list is passed only together with true.
     */
    fun getCatalog(callback: (Boolean, ArrayList<FBCloudGameProduct>?) -> Unit) {
        InAppPurchaseLibrary.getCatalog(context){ graphResponse ->
            if (graphResponse == null) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper getCatalog() graphResponse == null")
                callback(false, null)
            } else if (graphResponse.error != null) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper getCatalog() graphResponse.error != null")
                LoggerImpl.w("[HiveIAP] graphResponse: $graphResponse")
                callback(false, null)
            } else if (graphResponse.jsonArray != null) {
                LoggerImpl.i("[HiveIAP] FBCloudGameHelper getCatalog() graphResponse.jsonArray != null")
                try {
                    // The fallback to an empty array only applies if the second read of jsonArray
                    // returns null; an empty array then ends in the "products is empty" failure.
                    val jsonArray = graphResponse.jsonArray ?: JSONArray()
                    val productArray = arrayListOf<FBCloudGameProduct>()

                    val length = jsonArray.length()
                    if (length > 0) {
                        for (i in 0 until length) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            val product = FBCloudGameProduct(jsonObject)
                            productArray.add(product)
                        }
                    }
                    if(productArray.isNotEmpty()) {
                        callback(true, productArray)
                    } else {
                        LoggerImpl.w("[HiveIAP] FBCloudGameHelper getCatalog() products is empty.")
                        callback(false, null)
                    }
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] FBCloudGameHelper getCatalog() Exception: ${e.message}")
                    callback(false, null)
                }
            } else {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper getCatalog() jsonArray is null")
                callback(false, null)
            }
        }
    }

    /**
     * developerPayload is passed through unchanged and may be null. Unlike onReady and getCatalog,
     * the FacebookRequestError is forwarded, so the caller can classify the failure by its
     * errorCode.
     */
    fun purchase(productId: String, developerPayload: String?, callback: (Boolean, FacebookRequestError?, FBCloudGamePurchase?) -> Unit) {
        InAppPurchaseLibrary.purchase(context, productId, developerPayload) { graphResponse ->
            if (graphResponse == null) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper purchase() graphResponse == null")
                callback(false, null, null)
            } else if (graphResponse.error != null) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper purchase() graphResponse.error != null")
                LoggerImpl.wL("[HiveIAP] graphResponse: $graphResponse")
                callback(false, graphResponse.error, null)
            } else if (graphResponse.jsonObject != null) {
                LoggerImpl.i("[HiveIAP] FBCloudGameHelper purchase() graphResponse.jsonObject != null")
                // A success needs only a non-null JSON object; its fields are not validated here,
                // and the FBCloudGamePurchase constructor parses it.
                val purchase = FBCloudGamePurchase(graphResponse.jsonObject ?: JSONObject())
                callback(true, null, purchase)
            } else {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper InAppPurchaseLibrary.purchase() else")
                callback(false, null, null)
            }
        }
    }

    /**
     * An empty array succeeds with an empty list, so callers must tell "nothing owned" apart from
     * failure by the list size, not by the flag.
     */
    fun getPurchases(callback: (Boolean, FacebookRequestError?, ArrayList<FBCloudGamePurchase>?) -> Unit) {
        InAppPurchaseLibrary.getPurchases(context) { graphResponse ->
            if (graphResponse == null) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper getPurchases() graphResponse == null")
                callback(false, null, null)
            } else if (graphResponse.error != null) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper getPurchases() graphResponse.error != null")
                LoggerImpl.wL("[HiveIAP] graphResponse: $graphResponse")
                callback(false, graphResponse.error, null)
            } else if (graphResponse.jsonArray != null) {
                LoggerImpl.i("[HiveIAP] FBCloudGameHelper getPurchases() graphResponse.jsonArray != null")
                try {
                    val jsonArray = graphResponse.jsonArray ?: JSONArray()
                    val purchaseArray = arrayListOf<FBCloudGamePurchase>()
                    val length = jsonArray.length()
                    if (length > 0) {
                        for (i in 0 until length) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            val purchase = FBCloudGamePurchase(jsonObject)
                            purchaseArray.add(purchase)
                        }
                    }
                    // Reached with an empty list when the array has zero entries; the flag is
                    // still true.
                    callback(true, null, purchaseArray)
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] FBCloudGameHelper getPurchases() graphResponse.jsonArray != null Exception ${e.message}")
                    callback(false, null, null)
                }
            } else {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper getPurchases() else")
                callback(false, null, null)
            }
        }
    }

    /**
     * Runs two library calls in sequence: it lists the owned purchases, then consumes the matching
     * one by its purchaseToken. On success the callback gets the purchase object taken from the
     * listing, not one parsed from the consume response.
     */
    fun consumePurchase(marketPid: String, callback: (Boolean, FacebookRequestError?, FBCloudGamePurchase?) -> Unit) {
        // Any listing error is dropped here, so a failed listing gives (false, null, null) with no
        // FacebookRequestError.
        getPurchases { isSuccess, _, purchases ->
            if (isSuccess) {
                // First owned purchase of the requested product
                val targetPurchase = purchases?.firstOrNull { purchase -> purchase.productID == marketPid }

                // If nothing owned matches marketPid, the result is failure with a null error. If
                // several purchases share the product ID, only the first one found is consumed per
                // call.
                if (targetPurchase == null) {
                    callback(false, null, null)
                } else {
                    InAppPurchaseLibrary.consumePurchase(context, targetPurchase.purchaseToken) { graphResponse ->
                        if (graphResponse == null) {
                            LoggerImpl.w("[HiveIAP] FBCloudGameHelper InAppPurchaseLibrary.consumePurchase() graphResponse == null")
                            callback(false, null, null)
                        } else if (graphResponse.error != null) {
                            LoggerImpl.w("[HiveIAP] FBCloudGameHelper InAppPurchaseLibrary.consumePurchase() graphResponse.error != null")
                            LoggerImpl.w("[HiveIAP] graphResponse: $graphResponse, graphResponse.error: ${graphResponse.error}")
                            callback(false, graphResponse.error, null)
                        } else if (graphResponse.jsonObject != null) {
                            val jsonObject = graphResponse.jsonObject
                            // Consumption succeeds only when the response body is an empty JSON
                            // object, the same rule onReady applies.
                            if (jsonObject != null && jsonObject.length() == 0) {
                                callback(true, null, targetPurchase)
                            } else {
                                LoggerImpl.w("[HiveIAP] FBCloudGameHelper InAppPurchaseLibrary.consumePurchase() jsonObject is not empty.")
                                callback(false, null, null)
                            }
                        } else {
                            LoggerImpl.w("[HiveIAP] FBCloudGameHelper InAppPurchaseLibrary.consumePurchase() else")
                            callback(false, null, null)
                        }
                    }
                }
            } else {
                callback(false, null, null)
            }
        }
    }

}
