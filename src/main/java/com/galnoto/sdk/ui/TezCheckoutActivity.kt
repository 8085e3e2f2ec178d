/*
 * Hosts checkout full-screen with no transition animations. onCreate leaves at once if TezSession
 * has no current request or it is already finished. Otherwise it keeps the request and either
 * shows the bottom sheet or first loads settings on an IO thread. A settings failure reports
 * onPaymentFailed and closes the screen; the sheet calls onSheetClosed when it is dismissed.
 * onDestroy reports any request that never finished as pending, except across configuration
 * changes.
 */
package com.galnoto.sdk.ui

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStarted
import com.galnoto.sdk.R
import com.galnoto.sdk.TezSession
import com.galnoto.sdk.network.SettingsClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Host `Activity` for the checkout experience. Shows a loader until the session's settings are
 * available, then hands over to [TezCheckoutBottomSheet].
 */
internal class TezCheckoutActivity : AppCompatActivity() {

    private var request: TezSession.Request? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(0, 0)

        val req = TezSession.current
        if (req == null || req.isFinished) {
            closeScreen()
            return
        }
        request = req
        setContentView(R.layout.tez_activity_checkout)

        // Swallow system back while the sheet is still loading.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() { /* consume; sheet not shown yet */ }
            },
        )

        // Settings are stored on the request, so a recreated activity skips the network fetch.
        if (req.settings != null) {
            showSheet()
        } else {
            loadSettings(req)
        }
    }

    private fun loadSettings(req: TezSession.Request) {
        lifecycleScope.launch {
            try {
                // The fetch runs on Dispatchers.IO. Storing the result and showing the sheet
                // resume in the activity's lifecycleScope; the sheet waits until the screen is
                // started, since a fragment can't be added after the state was saved.
                val settings = withContext(Dispatchers.IO) {
                    SettingsClient.fetchSettings(req.baseUrl, req.userToken, req.orderId)
                }
                req.settings = settings
                withStarted { showSheet() }
            } catch (e: Exception) {
                // Cancellation (the activity destroyed, as on rotation) is no failure to report.
                if (e is CancellationException) throw e
                // A missing or blank exception message falls back to a generic text. The same text
                // goes to both the toast and onPaymentFailed.
                val message = e.message?.takeIf { it.isNotBlank() }
                    ?: "Could not load the payment screen. Please try again."
                // Uses the application context because this activity is about to finish.
                Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
                req.callback.onPaymentFailed(req.orderId, message)
                closeScreen()
            }
        }
    }

    internal fun showSheet() {
        findViewById<View>(R.id.tez_loader_root)?.visibility = View.GONE
        // The tag check keeps a second sheet from being added when the fragment manager already
        // holds one, for example after recreation.
        if (supportFragmentManager.findFragmentByTag(SHEET_TAG) == null) {
            TezCheckoutBottomSheet().show(supportFragmentManager, SHEET_TAG)
        }
    }

    /** Called when the checkout sheet is closed. */
    fun onSheetClosed() = closeScreen()

    internal fun closeScreen() {
        // The isFinishing guard makes repeat calls harmless when both the sheet and the failure
        // path close the screen.
        if (!isFinishing) {
            finish()
            // No window animations.
            overridePendingTransition(0, 0)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closed without a terminal callback: report the order as still pending.
        if (!isChangingConfigurations) {
            request?.let { req -> if (!req.isFinished) req.callback.onPaymentPending(req.orderId) }
        }
    }

    companion object {
        private const val SHEET_TAG = "TezCheckout"
    }
}
