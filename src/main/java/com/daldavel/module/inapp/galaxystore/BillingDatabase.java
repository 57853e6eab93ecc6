package com.daldavel.module.inapp.galaxystore;

import android.content.Context;

import com.daldavel.module.inapp.InAppDatabase;

/**
 * Galaxy Store purchases: id, pid, uid, purchase JSON, consume JSON, additionalInfo, and the
 * server's verification answer.
 */
public class BillingDatabase extends InAppDatabase {
    public BillingDatabase(Context context) {
        // id is the primary key, so a purchase with an existing id replaces that row.
        super(context, "inapp_galaxystore.db", "id", "pid", "uid", "purchase", "consume", "additional_info", "verify_response");
    }

    /**
     * The argument order must match the column list above.
     */
    public void updatePurchase(String id, String pid, String uid, String transaction, String consumeResult, String additionalInfo, String verifyResponse) {
        putPurchase(id, pid, uid, transaction, consumeResult, additionalInfo, verifyResponse);
    }
}
