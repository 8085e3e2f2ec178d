/*
 * These tests drive the payment sheet through a UPI round trip. open waits for the sheet. pay taps
 * the button and captures the intent the sheet started for a result. answer hands the UPI app's
 * reply to the activity as the platform would, then runs the looper. The cases cover a success
 * with its UTR, each kind of answer, backing out and trying again, no UPI app installed, and the
 * payment window ending while the UPI app is in front.
 */
package com.galnoto.sdk.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.galnoto.sdk.CheckoutTestBase
import com.galnoto.sdk.ORDER
import com.galnoto.sdk.RecordingCallback
import com.galnoto.sdk.R
import com.galnoto.sdk.sheet
import com.galnoto.sdk.startCheckout
import com.galnoto.sdk.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TezCheckoutBottomSheetTest : CheckoutTestBase() {
    private val mainLooper get() = shadowOf(Looper.getMainLooper())

    private fun open(merchant: RecordingCallback = callback) =
        startCheckout(server, merchant).also { c -> waitUntil("the sheet") { c.sheet != null } }

    /** Taps Pay; returns the intent handed to the UPI app. */
    private fun pay(checkout: ActivityController<TezCheckoutActivity>): Intent? {
        checkout.sheet!!.requireView().findViewById<Button>(R.id.tez_pay)!!.performClick()
        // Null when the tap launched nothing, as happens when no UPI app is found.
        return shadowOf(checkout.get()).nextStartedActivityForResult?.intent
    }

    /** The UPI app's answer, delivered to the activity as the platform does; null when backed out of. */
    private fun answer(checkout: ActivityController<TezCheckoutActivity>, upi: Intent, response: String?) {
        val data = response?.let { Intent().putExtra("response", it) }
        // A null response is sent as RESULT_CANCELED with no data, which the sheet treats as
        // backing out.
        shadowOf(checkout.get()).receiveResult(upi, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        mainLooper.idle()
    }

    private fun status(checkout: ActivityController<TezCheckoutActivity>) =
        checkout.sheet!!.requireView().findViewById<TextView>(R.id.tez_status)!!.text.toString()

    @Test
    fun successReachesTheMerchantOnceWithItsUtr() {
        val checkout = open()
        val upi = pay(checkout)!!
        assertEquals(Intent.ACTION_VIEW, upi.action)
        // Encoded as a URI: '@' becomes %40, spaces become %20, and 249.5 becomes 249.50.
        assertEquals("upi://pay?pa=shop%40upi&pn=Corner%20Shop&am=249.50&cu=INR&tr=ORD-1&tn=Two%20notebooks", upi.dataString)
        assertEquals("Waiting for payment…", status(checkout))

        // The keys come in mixed case, and ApprovalRefNo is preferred over txnId as the UTR.
        answer(checkout, upi, "txnId=T9&responseCode=00&Status=SUCCESS&ApprovalRefNo=UTR42")
        assertEquals(listOf("success $ORDER UTR42"), callback.outcomes)
        // 1500 ms is the confetti delay, after which the sheet is gone and the host is finishing.
        mainLooper.idleFor(Duration.ofMillis(1500))
        assertNull(checkout.sheet)
        assertTrue(checkout.get().isFinishing)
        checkout.pause().stop().destroy()
        assertEquals(1, callback.outcomes.size)
    }

    @Test
    fun eachAnswerEndsTheCheckoutWithItsOutcome() {
        // In the last case the status is lowercase and the ApprovalRefNo is empty, so the UTR
        // falls back to txnId T3.
        val cases = mapOf(
            "Status=FAILURE&txnId=T1" to "failed $ORDER The UPI app reported FAILURE",
            "Status=SUBMITTED&txnId=T2" to "pending $ORDER",
            "status=success&txnId=T3&ApprovalRefNo=" to "success $ORDER T3",
        )
        for ((response, outcome) in cases) {
            val merchant = RecordingCallback()
            val checkout = open(merchant)
            answer(checkout, pay(checkout)!!, response)
            // Lets a success finish its confetti delay; the other answers have already dismissed
            // the sheet.
            mainLooper.idleFor(Duration.ofMillis(1500))
            assertTrue(response, checkout.get().isFinishing)
            checkout.pause().stop().destroy()
            // Each assertion carries the response, which names the case that failed.
            assertEquals(response, listOf(outcome), merchant.outcomes)
        }
    }

    @Test
    fun backingOutOfTheUpiAppLetsTheCustomerTryAgain() {
        val checkout = open()
        answer(checkout, pay(checkout)!!, null)
        assertEquals("Payment not completed. Try again.", status(checkout))
        // Backing out keeps the screen open, so the second Pay below starts a fresh UPI launch.
        assertFalse(checkout.get().isFinishing)

        answer(checkout, pay(checkout)!!, "Status=SUCCESS&ApprovalRefNo=UTR7")
        assertEquals(listOf("success $ORDER UTR7"), callback.outcomes)
    }

    @Test
    fun noUpiAppSaysSoAndKeepsTheSheet() {
        val checkout = open()
        // With activity checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        pay(checkout)
        assertEquals("No UPI app found", status(checkout))
        assertNotNull(checkout.sheet)
        assertEquals(emptyList<String>(), callback.outcomes)
    }

    @Test
    fun windowEndingBehindTheUpiAppClosesAndReportsPending() {
        val checkout = open()
        pay(checkout)
        // The state is saved before stop, as when the UPI app covers the screen, so the timer's
        // dismissal comes after the state has been saved.
        checkout.pause().saveInstanceState(Bundle()).stop()
        // The order's window is 120 s, so at 119 s the screen is still open and one more second
        // closes it.
        mainLooper.idleFor(Duration.ofSeconds(119))
        assertFalse(checkout.get().isFinishing)

        mainLooper.idleFor(Duration.ofSeconds(1))
        assertTrue(checkout.get().isFinishing)
        checkout.destroy()
        // The timer's close reaches the merchant as a single pending outcome.
        assertEquals(listOf("pending $ORDER"), callback.outcomes)
    }
}
