package com.daldavel.module.inapp.onestore;

import android.content.Context;

import com.daldavel.module.inapp.InAppDatabase;

/**
 * OneStore purchases: id, pid, quantity, uid, receipt or transaction, state, the three error or
 * receipt fields, the server's verification answer, and additionalInfo.
 */
public class BillingDatabase extends InAppDatabase {
    public BillingDatabase(Context context) {
        // Quantity is stored as text like every column; callers convert it on read.
        super(context, "inapp_onestore.db", "id", "pid", "quantity", "uid", "receipt", "state", "field1", "field2", "field3", "verify_response", "additional_info");
    }

    /**
     * Arguments must follow the column order given to super.
     */
    public void updatePurchase(String id, String pid, String quantity, String uid, String receipt, String state,
                               String field1, String field2, String field3, String verifyResponse, String additionalInfo) {
        putPurchase(id, pid, quantity, uid, receipt, state, field1, field2, field3, verifyResponse, additionalInfo);
    }
}
