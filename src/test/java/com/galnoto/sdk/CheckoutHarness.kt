package com.galnoto.sdk

import android.animation.ValueAnimator
import android.os.Looper
import com.galnoto.sdk.interfaces.TezPaymentCallback
import com.galnoto.sdk.models.PaymentData
import com.galnoto.sdk.stubs.SettingsServer
import com.galnoto.sdk.ui.TezCheckoutActivity
import com.galnoto.sdk.ui.TezCheckoutBottomSheet
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

const val TOKEN = "user-token"
const val ORDER = "ORD-1"

/** Each test gets a settings server holding one order, and a merchant callback. */
abstract class CheckoutTestBase {
    protected val server = SettingsServer()
    protected val callback = RecordingCallback()

    @Before
    fun addOrder() = server.addOrder(TOKEN, ORDER, "Corner Shop", "shop@upi", 120)

    @After
    fun end() {
        TezSession.current = null
        server.close()
    }
}

/** Records every outcome that reaches the merchant, in order. */
class RecordingCallback : TezPaymentCallback {
    val outcomes = mutableListOf<String>()
    override fun onPaymentSuccess(orderId: String, utr: String) { outcomes += "success $orderId $utr" }
    override fun onPaymentFailed(orderId: String, reason: String) { outcomes += "failed $orderId $reason" }
    override fun onPaymentPending(orderId: String) { outcomes += "pending $orderId" }
}

/** Starts checkout as a merchant app does, then opens the screen that the start asked for. */
internal fun startCheckout(
    server: SettingsServer,
    callback: TezPaymentCallback,
    token: String = TOKEN,
    orderId: String = ORDER,
): ActivityController<TezCheckoutActivity> {
    // As on a test device, system animations are off: Robolectric would otherwise run the ring's
    // whole animation at once, and its clock with it.
    ValueAnimator.setDurationScale(0f)
    val app = RuntimeEnvironment.getApplication()
    TezCheckout.start(app, server.baseUrl, token, orderId, PaymentData(249.5, "Two notebooks"), callback)
    return Robolectric.buildActivity(TezCheckoutActivity::class.java, shadowOf(app).nextStartedActivity).setup()
}

internal val ActivityController<TezCheckoutActivity>.sheet: TezCheckoutBottomSheet?
    get() = get().supportFragmentManager.findFragmentByTag("TezCheckout") as TezCheckoutBottomSheet?

/** Runs the main looper until [condition] holds, while the settings fetch runs on its own thread. */
internal fun waitUntil(what: String, condition: () -> Boolean) {
    repeat(500) {
        if (condition()) return
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
    throw AssertionError("timed out waiting for $what")
}
