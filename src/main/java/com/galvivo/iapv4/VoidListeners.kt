package com.galvivo.iapv4

import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.ResultAPI

/**
 * Wrappers that mark a call as void: IAPV4Impl recognises them by type and sends no purchase log
 * for them; the result goes to the wrapped listener unchanged.
 */
internal class VoidPurchaseListener(private val listener: IAPV4PurchaseListener) : IAPV4PurchaseListener {
    /**
     * The flag does not change forwarding; every result reaches the wrapped listener either way.
     */
    var isVoid = false

    override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4Receipt?) {
        // Forwards result and receipt as they are, so the caller sees what it would without the
        // wrapper.
        listener.onIAPV4Purchase(result, iapV4Receipt)
    }
}

/**
 * The same pass-through as VoidPurchaseListener, for restore results.
 */
internal class VoidRestoreListener(private val listener: IAPV4RestoreListener) : IAPV4RestoreListener {
    var isVoid = false

    override fun onIAPV4Restore(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4Receipt>?) {
        listener.onIAPV4Restore(result, iapv4ReceiptList)
    }
}

/**
 * The same pass-through, for transaction finish results.
 */
internal class VoidTransactionFinishListener(private val listener: IAPV4TransactionFinishListener) : IAPV4TransactionFinishListener {
    var isVoid = false

    override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) {
        listener.onIAPV4TransactionFinish(result, marketPid)
    }
}
