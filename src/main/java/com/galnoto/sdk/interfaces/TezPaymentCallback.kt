package com.galnoto.sdk.interfaces

/** Implemented by the merchant; the SDK reports exactly one outcome per checkout through it. */
interface TezPaymentCallback {
    /** The payment went through; [utr] is the bank's reference for it. */
    fun onPaymentSuccess(orderId: String, utr: String)

    fun onPaymentFailed(orderId: String, reason: String)

    /** No final answer yet: the merchant's server should confirm the order's state. */
    fun onPaymentPending(orderId: String)
}
