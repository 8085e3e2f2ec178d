/*
 * These tests check checkout from TezCheckout.start through the host activity: the settings load
 * and the sheet appears, a recreated activity does not fetch again, a load outlives rotation and a
 * trip to the background, a server refusal is handled, a second start is refused while the first
 * is live, and a close without an outcome is handled. Each test uses the base class's server with
 * one order and a recording callback. startCheckout starts from the application context. waitUntil
 * pumps the main looper while the fetch runs on its own thread.
 */
package com.galnoto.sdk

import android.content.Intent
import android.os.Looper
import android.view.View
import com.galnoto.sdk.models.PaymentData
import com.galnoto.sdk.ui.TezCheckoutActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class TezCheckoutTest : CheckoutTestBase() {
    @Test
    fun startLoadsSettingsAndShowsTheSheet() {
        val checkout = startCheckout(server, callback)
        val activity = checkout.get()
        val request = TezSession.current!!
        assertEquals(ORDER, request.orderId)
        // The application context is not an Activity, so start adds NEW_TASK.
        assertTrue(activity.intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // System back is swallowed while the settings load.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)

        waitUntil("the sheet") { checkout.sheet != null }
        assertEquals("shop@upi", request.settings!!.upiId)
        // Once the sheet is up, the loader is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tez_loader_root)!!.visibility)
        assertEquals(emptyList<String>(), callback.outcomes)
    }

    @Test
    fun recreatedActivityShowsTheSheetWithoutASecondFetch() {
        val checkout = startCheckout(server, callback)
        waitUntil("the sheet") { checkout.sheet != null }
        val old = checkout.get()
        checkout.recreate()
        shadowOf(Looper.getMainLooper()).idle()

        // A finish during the change would close the screen on a device.
        assertFalse(old.isFinishing)
        assertNotNull(checkout.sheet)
        assertFalse(checkout.get().isFinishing)
        // The recreated activity reuses request.settings, so the server has counted only one
        // request.
        assertEquals(1, server.requests.get())
        assertEquals(emptyList<String>(), callback.outcomes)
    }

    @Test
    fun settingsLoadOutlivesRotationAndWaitsForTheScreenToReturn() {
        // The gate holds back the server's answer, so the load is still running through the
        // recreation and the stop.
        server.gate = CountDownLatch(1)
        val checkout = startCheckout(server, callback)
        val request = TezSession.current!!
        // Rotated, then sent to the background, while the settings load.
        checkout.recreate().pause().stop()
        server.gate!!.countDown()
        waitUntil("the settings") { request.settings != null }
        // The settings arrived while the screen was stopped, so no sheet appears until it starts
        // again.
        assertEquals(null, checkout.sheet)
        checkout.start().resume()
        waitUntil("the sheet") { checkout.sheet != null }
        assertEquals(emptyList<String>(), callback.outcomes)
    }

    @Test
    fun settingsErrorToastsReportsFailedAndCloses() {
        // The token does not match the order, so the server answers 401; its message becomes both
        // the toast and the failure reason.
        val checkout = startCheckout(server, callback, token = "someone-else")
        waitUntil("the failure") { callback.outcomes.isNotEmpty() }

        assertEquals(listOf("failed $ORDER Not authorised for this order"), callback.outcomes)
        assertEquals("Not authorised for this order", ShadowToast.getTextOfLatestToast())
        assertTrue(checkout.get().isFinishing)
        // Destroying the finished activity must not add a second outcome.
        checkout.pause().stop().destroy()
        assertEquals(1, callback.outcomes.size)
    }

    @Test
    fun liveRequestRefusesASecondStartAndAStaleOneIsReplaced() {
        startCheckout(server, callback)
        val first = TezSession.current
        val second = RecordingCallback()
        val app = RuntimeEnvironment.getApplication()
        TezCheckout.start(app, server.baseUrl, TOKEN, "ORD-2", PaymentData(10.0, "Pen"), second)
        assertEquals(listOf("failed ORD-2 A payment is already in progress"), second.outcomes)
        assertSame(first, TezSession.current)

        // Sixteen minutes on the looper clock make the first request stale, so the next start
        // replaces it and opens the screen again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16))
        TezCheckout.start(app, server.baseUrl, TOKEN, "ORD-3", PaymentData(10.0, "Pen"), second)
        assertEquals("ORD-3", TezSession.current!!.orderId)
        assertEquals(TezCheckoutActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // The second callback still holds only the earlier refusal.
        assertEquals(1, second.outcomes.size)
    }

    @Test
    fun closingWithoutAnOutcomeReportsPendingOnceAndNothingAfter() {
        val checkout = startCheckout(server, callback)
        waitUntil("the sheet") { checkout.sheet != null }
        val request = TezSession.current!!
        // Destroying the screen with no outcome reports pending once and clears the session; a
        // success arriving afterwards is not recorded.
        checkout.pause().stop().destroy()
        request.callback.onPaymentSuccess(ORDER, "late")

        assertEquals(listOf("pending $ORDER"), callback.outcomes)
        assertEquals(null, TezSession.current)
    }
}
