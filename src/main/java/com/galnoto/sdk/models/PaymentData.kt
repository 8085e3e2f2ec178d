package com.galnoto.sdk.models

/** What the merchant asks the customer to pay: [amount] in rupees, and what it is for. */
data class PaymentData(val amount: Double, val description: String)
