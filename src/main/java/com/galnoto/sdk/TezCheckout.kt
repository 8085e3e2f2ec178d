package com.galnoto.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.galnoto.sdk.interfaces.TezPaymentCallback
import com.galnoto.sdk.models.PaymentData
import com.galnoto.sdk.ui.TezCheckoutActivity

/** The merchant's entry point: one call starts a UPI checkout for an order. */
object TezCheckout {
    /**
     * Starts checkout for [orderId]; [callback] hears exactly one outcome. While another request is
     * live (not finished and not stale) the new one is refused at once through [callback].
     */
    @JvmStatic
    fun start(
        context: Context,
        baseUrl: String,
        userToken: String,
        orderId: String,
        paymentData: PaymentData,
        callback: TezPaymentCallback,
    ) {
        val live = TezSession.current
        if (live != null && !live.isFinished && !live.isStale) {
            callback.onPaymentFailed(orderId, "A payment is already in progress")
            return
        }
        TezSession.current = TezSession.Request(baseUrl, userToken, orderId, paymentData, callback)
        val intent = Intent(context, TezCheckoutActivity::class.java)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
