package com.galnoto.sdk.network

import com.galnoto.sdk.models.CheckoutSettings
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Loads an order's checkout settings from the merchant's server. Blocking: call it off the main thread. */
object SettingsClient {
    /**
     * GETs {baseUrl}/checkout/{orderId}/settings. Any answer but 200 throws an IOException carrying
     * the server's JSON "message", which the checkout screen shows to the customer.
     */
    fun fetchSettings(baseUrl: String, userToken: String, orderId: String): CheckoutSettings {
        val conn = URL("$baseUrl/checkout/$orderId/settings").openConnection() as HttpURLConnection
        try {
            conn.setRequestProperty("Authorization", "Bearer $userToken")
            conn.setRequestProperty("Accept", "application/json")
            val ok = conn.responseCode == HttpURLConnection.HTTP_OK
            val body = (if (ok) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (!ok) throw IOException(runCatching { JSONObject(body).optString("message") }.getOrDefault(""))
            val json = JSONObject(body)
            return CheckoutSettings(
                merchantName = json.getString("merchantName"),
                upiId = json.getString("upiId"),
                timeoutSeconds = json.getInt("timeoutSeconds"),
            )
        } finally {
            conn.disconnect()
        }
    }
}
