/*
 * Tracks one checkout request at a time and makes sure the merchant hears at most one outcome for
 * it. Each Request keeps the merchant callback, and its public callback sends every outcome
 * through a synchronized take that clears the stored target and, if this request is still current,
 * clears current too.
 */
package com.galnoto.sdk

import android.os.SystemClock
import com.galnoto.sdk.interfaces.TezPaymentCallback
import com.galnoto.sdk.models.CheckoutSettings
import com.galnoto.sdk.models.PaymentData

/** One in-flight checkout request, together with the checkout settings loaded for it. */
object TezSession {
    /** How long after it started a request still counts as fresh. */
    private const val STALE_AFTER_MS = 15 * 60 * 1000L

    @Volatile
    var current: Request? = null

    /** Holds the merchant's callback slot; single-owner — whoever [take]s it first fires. */
    class Request(
        val baseUrl: String,
        val userToken: String,
        val orderId: String,
        val paymentData: PaymentData,
        merchantCallback: TezPaymentCallback
    ) {
        @Volatile
        var settings: CheckoutSettings? = null

        /**
         * elapsedRealtime is monotonic, so wall-clock changes cannot shift staleness; 900000 ms
         * gives fifteen minutes.
         */
        private val startedAt: Long = SystemClock.elapsedRealtime()
        private var target: TezPaymentCallback? = merchantCallback

        val isFinished: Boolean get() = target == null

        val isStale: Boolean
            get() = SystemClock.elapsedRealtime() - startedAt > STALE_AFTER_MS

        @Synchronized
        private fun take(): TezPaymentCallback? {
            val t = target
            target = null
            // The identity check keeps a newer request that has replaced this one from being
            // cleared.
            if (current === this) current = null
            return t
        }

        /** The only path back to the merchant; each request delivers at most one outcome. */
        val callback: TezPaymentCallback = object : TezPaymentCallback {
            override fun onPaymentSuccess(orderId: String, utr: String) {
                // Only the first outcome reaches the merchant; later calls get null from take and
                // do nothing.
                take()?.onPaymentSuccess(orderId, utr)
            }

            override fun onPaymentFailed(orderId: String, reason: String) {
                take()?.onPaymentFailed(orderId, reason)
            }

            override fun onPaymentPending(orderId: String) {
                take()?.onPaymentPending(orderId)
            }
        }
    }
}
