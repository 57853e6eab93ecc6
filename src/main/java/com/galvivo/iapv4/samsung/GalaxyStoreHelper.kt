/*
 * Wraps the Samsung IapHelper singleton to fetch product details, start payments, list owned
 * products and consume items, each answering through a Kotlin callback that always receives a
 * non-null ErrorVo. The constructor sets test or production mode from Configuration.zone before
 * any request can be made. Every request turns a missing library error into a fresh ErrorVo with a
 * null payload. consumeItem chains an owned-list query into a consume call, and disposeIapHelper
 * releases the helper when the caller is done.
 */
package com.galvivo.iapv4.samsung

import android.content.Context
import com.prilerex.hivecore.Configuration
import com.samsung.android.sdk.iap.lib.helper.HelperDefine
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo
import com.samsung.android.sdk.iap.lib.vo.ErrorVo
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo

class GalaxyStoreHelper
constructor(context: Context) {
    // Library helper obtained in init; internal, so other classes in the module can reach it
    // directly.
    internal val iapHelper: IapHelper

    /**
     * methods of Samsung in-app billing library
     */
    init {
        iapHelper = IapHelper.getInstance(context)
        iapHelper.setShowErrorDialog(true)
        // TEST and SANDBOX both map to the library's test mode; every other zone uses production.
        if (Configuration.zone == Configuration.ZoneType.TEST || Configuration.zone == Configuration.ZoneType.SANDBOX) {
            iapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_TEST)
        } else {
            iapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION)
        }
    }


    // productIds is passed through unchanged as one string. When the library reports no ErrorVo,
    // the caller gets a new ErrorVo and a null list, and any list that came with it is dropped.
    fun getProductsDetails(productIds: String, callback: (ErrorVo, ArrayList<ProductVo>?) -> Unit) {
        iapHelper.getProductsDetails(productIds) { errorVo: ErrorVo?, productList: ArrayList<ProductVo>? ->
            if (null != errorVo) {
                callback(errorVo, productList)
            } else {
                callback(ErrorVo(), null)
            }
        }
    }

    /**
     * @param passThroughParam 결제 성공 후에 전달받을 custom paramter, OnPaymentListener#onSuccess의 PurchaseVo#passThroughParam
     */
    fun purchaseItem(
        itemId: String,
        passThroughParam: String = "",
        callback: (ErrorVo, PurchaseVo?) -> Unit
    ) {
        // A false return from startPayment means the request was not started, so the callback
        // fires at once with an empty ErrorVo; the callback can therefore run either immediately
        // or later from the library listener.
        if (!iapHelper.startPayment(itemId, passThroughParam) { errorVo: ErrorVo?, purchaseVo: PurchaseVo? ->
                if (null !== errorVo) {
                    callback(errorVo, purchaseVo)
                } else {
                    callback(ErrorVo(), null)
                }
            }) {
            callback(ErrorVo(), null)
        }
    }

    fun getConsumableOwnedList(callback: (ErrorVo, ArrayList<OwnedProductVo>?) -> Unit) {
        getOwnedList(IapHelper.PRODUCT_TYPE_ITEM, callback)
    }

    fun getSubscriptionOwnedList(callback: (ErrorVo, ArrayList<OwnedProductVo>?) -> Unit) {
        getOwnedList(IapHelper.PRODUCT_TYPE_SUBSCRIPTION, callback)
    }

    /**
     * @param productType: item(관리형:비소모+소모), subscription, all
     */
    fun getOwnedList(productType: String, callback: (ErrorVo, ArrayList<OwnedProductVo>?) -> Unit) {
        // Same fallback as purchaseItem: a false return triggers the callback immediately with an
        // empty ErrorVo and a null list.
        if (!iapHelper.getOwnedList(productType) { errorVo, items ->
                if (null != errorVo) {
                    callback(errorVo, items)
                } else {
                    callback(ErrorVo(), null)
                }
            }) {
            callback(ErrorVo(), null)
        }
    }

    fun consumeItem(
        marketPid: String,
        callback: (ErrorVo, OwnedProductVo?) -> Unit
    ) {
        // Queries all product types and ignores the owned-list error, so a failure there only
        // shows up as a null or non-matching list.
        getOwnedList(IapHelper.PRODUCT_TYPE_ALL) { _, itemList: ArrayList<OwnedProductVo>? ->
            val consumeItem: List<OwnedProductVo>? = itemList?.filter { it.itemId == marketPid }
            // No owned entry with this itemId ends with an empty ErrorVo and a null item. If
            // several entries match, only the first is used below.
            if (consumeItem.isNullOrEmpty()) {
                callback(ErrorVo(), null)
            } else if (consumeItem[0].type == IapHelper.PRODUCT_TYPE_SUBSCRIPTION) { // subscription
                // Subscriptions are not consumed; the owned item is returned with error code 0 set
                // explicitly and no consume call is made.
                val vo = ErrorVo().also { it.setError(0, "") }
                callback(vo, consumeItem[0])
            } else {
                val purchaseId =
                    consumeItem[0].purchaseId // payment() callback 의 purchaseVo.mPurchaseId 또는 Owned 목록의 mPurchaseId 값
                if (!iapHelper.consumePurchasedItems(
                        purchaseId
                    ) { errorVo, consumeList: ArrayList<ConsumeVo>? ->
                        if (null != errorVo) {
                            // Success needs both a no-error code and a statusCode of 0 on the
                            // first ConsumeVo; only then is the owned item, not the ConsumeVo,
                            // handed back.
                            if (errorVo.errorCode == IapHelper.IAP_ERROR_NONE && consumeList?.get(0)?.let { it.statusCode == 0 } == true
                            ) { // consume success
                                callback(errorVo, consumeItem[0])
                            } else {
                                callback(errorVo, null)
                            }
                        } else {
                            callback(ErrorVo(), null)
                        }
                    }) {
                    callback(ErrorVo(), null)
                }
            }
        }
    }

    /***
     * Samsung In-App Billing release method
     */
    fun disposeIapHelper() {
        iapHelper.dispose()
    }
}
