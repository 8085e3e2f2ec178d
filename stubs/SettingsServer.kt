/*
 * Stand-in for the merchant's settings server, which can't be had here. It answers the one call
 * SettingsClient makes, GET /checkout/{orderId}/settings with "Authorization: Bearer {token}", for
 * the orders added to it, on 127.0.0.1 and a free port.
 */
package com.galnoto.sdk.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

class SettingsServer : AutoCloseable {
    private class Order(val userToken: String, val settings: JSONObject)

    private val orders = ConcurrentHashMap<String, Order>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Settings requests answered so far, whatever the answer. */
    val requests = AtomicInteger()

    /** While set, answers wait until it is counted down. */
    @Volatile
    var gate: CountDownLatch? = null

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/checkout/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    fun addOrder(userToken: String, orderId: String, merchantName: String, upiId: String, timeoutSeconds: Int) {
        val settings = JSONObject().put("merchantName", merchantName).put("upiId", upiId)
            .put("timeoutSeconds", timeoutSeconds)
        orders[orderId] = Order(userToken, settings)
    }

    private fun answer(exchange: HttpExchange) {
        requests.incrementAndGet()
        gate?.await()
        val orderId = Regex("/checkout/([^/]+)/settings").matchEntire(exchange.requestURI.path)?.groupValues?.get(1)
        val order = orderId?.let(orders::get)
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        when {
            exchange.requestMethod != "GET" || order == null -> send(exchange, 404, message("Unknown order"))
            token != order.userToken -> send(exchange, 401, message("Not authorised for this order"))
            else -> send(exchange, 200, order.settings)
        }
    }

    private fun message(text: String) = JSONObject().put("message", text)

    private fun send(exchange: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
