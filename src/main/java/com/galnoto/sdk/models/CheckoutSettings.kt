package com.galnoto.sdk.models

/** The merchant server's settings for one order: the payee and the payment window. */
data class CheckoutSettings(val merchantName: String, val upiId: String, val timeoutSeconds: Int)
