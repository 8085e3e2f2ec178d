/*
 * The payment sheet. It keeps the current request, shows the order and runs the payment window on
 * a countdown ring, then hands the payment to a UPI app and turns the app's answer into one
 * outcome for the merchant. However it closes, it tells the host activity, except across a
 * configuration change.
 */
package com.galnoto.sdk.ui

import android.animation.Animator
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.galnoto.sdk.R
import com.galnoto.sdk.TezSession
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Holds the request in onCreate and fills its views in onViewCreated, where the payment-window
 * timer also starts. The timer can end the sheet, and so can an answer from the UPI app; whichever
 * way it closes, onDismiss tells the host unless the activity is only being recreated.
 */
internal class TezCheckoutBottomSheet : BottomSheetDialogFragment() {

    /**
     * The shared request, read from TezSession.current in onCreate; its settings, paymentData and
     * callback feed every later step.
     */
    private lateinit var request: TezSession.Request
    private lateinit var ring: TezCountdownRingView
    private lateinit var payButton: Button
    private lateinit var status: TextView
    /**
     * Set by each successful pay() and stopped when the answer arrives or the view goes.
     */
    private var pulseAnim: Animator? = null
    /**
     * The window timer; succeed() cancels it so it can neither recolour the ring nor dismiss the
     * sheet during the confetti.
     */
    private var paymentWindow: Job? = null

    /** The UPI app answers with an extra "response" of key=value pairs joined by '&'. */
    private val upiLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // A cancelled result has no data, so backing out of the UPI app arrives here as null.
            onUpiAnswer(it.data?.getStringExtra("response"))
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored with no request (the process was restarted): the host closes, and so does this.
        request = TezSession.current ?: return dismissAllowingStateLoss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.tez_sheet_checkout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Precondition: the settings have loaded before the sheet is shown; the !! throws
        // otherwise.
        val settings = request.settings!!
        view.findViewById<TextView>(R.id.tez_merchant)!!.text = settings.merchantName
        view.findViewById<TextView>(R.id.tez_amount)!!.text =
            getString(R.string.tez_amount, request.paymentData.amount)
        view.findViewById<TextView>(R.id.tez_description)!!.text = request.paymentData.description
        status = view.findViewById(R.id.tez_status)!!
        payButton = view.findViewById(R.id.tez_pay)!!
        payButton.setOnClickListener { pay() }
        ring = TezCountdownRingView(requireContext())
        view.findViewById<ViewGroup>(R.id.tez_ring_container)!!.addView(ring, MATCH, MATCH)

        // Multiplying by a Long avoids Int overflow: 120 s gives 120000 ms.
        val windowMs = settings.timeoutSeconds * 1000L
        ring.setColors(color(R.color.tez_accent), color(R.color.tez_track))
        ring.animateTo(0f, windowMs)
        // The timer runs in the view's scope, so it lives on while the UPI app covers the screen
        // but dies with the view. For 120 s the ring turns to the warning colour at 90 s and the
        // sheet closes at 120 s. For a 20 s window the first delay is negative and returns at
        // once, so the warning colour shows immediately and the sheet closes after 20 s.
        paymentWindow = viewLifecycleOwner.lifecycleScope.launch {
            delay(windowMs - WARN_BEFORE_END_MS)
            ring.setArcColor(color(R.color.tez_warning))
            delay(minOf(windowMs, WARN_BEFORE_END_MS))
            // The window is over: the host reports pending once the sheet has closed.
            dismissAllowingStateLoss()
        }
    }

    private fun pay() {
        val settings = request.settings!!
        val data = request.paymentData
        // Locale.US keeps the decimal point a dot whatever the device locale, so 249.5 becomes
        // "249.50". The order id goes out as the transaction reference tr.
        val uri = Uri.Builder().scheme("upi").authority("pay")
            .appendQueryParameter("pa", settings.upiId)
            .appendQueryParameter("pn", settings.merchantName)
            .appendQueryParameter("am", String.format(Locale.US, "%.2f", data.amount))
            .appendQueryParameter("cu", "INR")
            .appendQueryParameter("tr", request.orderId)
            .appendQueryParameter("tn", data.description)
            .build()
        // Throws ActivityNotFoundException when no app handles upi: links. The waiting status and
        // the pulse are set only after a launch succeeds.
        try {
            upiLauncher.launch(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            reject(R.string.tez_no_upi_app)
            return
        }
        status.setText(R.string.tez_waiting)
        pulseAnim = pulse(ring)
    }

    private fun onUpiAnswer(response: String?) {
        stopPulse(pulseAnim, ring)
        // No answer: the customer backed out of the UPI app, and may try again.
        if (response.isNullOrBlank()) return reject(R.string.tez_try_again)
        // Keys are lowercased and each value is whatever follows the first '=', so
        // "Status=SUCCESS" maps status to "SUCCESS". A pair without '=' gets an empty value, and
        // with a repeated key the last pair wins.
        val fields = response.split('&').associate {
            it.substringBefore('=').lowercase(Locale.ROOT) to it.substringAfter('=', "")
        }
        // A missing status becomes "" and falls into the failure branch.
        val outcome = fields["status"].orEmpty().uppercase(Locale.ROOT)
        when (outcome) {
            "SUCCESS" -> succeed(fields["approvalrefno"].orEmpty().ifBlank { fields["txnid"].orEmpty() })
            "SUBMITTED" -> {
                request.callback.onPaymentPending(request.orderId)
                dismissAllowingStateLoss()
            }
            else -> {
                // Null keeps the status text as it is and only gives haptic and shake feedback.
                // The reason then reads, for example, "The UPI app reported FAILURE".
                reject(null)
                request.callback.onPaymentFailed(request.orderId, getString(R.string.tez_failed_reason, outcome))
                dismissAllowingStateLoss()
            }
        }
    }

    /**
     * The UTR is the approval reference, or the transaction id when that is blank:
     * "ApprovalRefNo=&txnId=T3" gives T3.
     */
    private fun succeed(utr: String) {
        paymentWindow?.cancel()
        ring.stop()
        hapticSuccess(payButton)
        // The confetti is drawn on the dialog's decor view, starting from the top centre of the
        // Pay button in window coordinates.
        val host = requireDialog().window!!.decorView
        val at = IntArray(2).also { payButton.getLocationInWindow(it) }
        val colors = intArrayOf(R.color.tez_accent, R.color.tez_success, R.color.tez_warning, R.color.tez_highlight)
        ConfettiDrawable.burst(host, at[0] + payButton.width / 2f, at[1].toFloat(), colors.map(::color).toIntArray())
        // The merchant hears about the success at once. Only the dismissal waits for the burst to
        // finish.
        request.callback.onPaymentSuccess(request.orderId, utr)
        viewLifecycleOwner.lifecycleScope.launch {
            delay(CONFETTI_MS)
            dismissAllowingStateLoss()
        }
    }

    private fun reject(statusText: Int?) {
        hapticReject(payButton)
        shake(payButton)
        statusText?.let(status::setText)
    }

    private fun color(id: Int) = ContextCompat.getColor(requireContext(), id)

    override fun onDestroyView() {
        stopPulse(pulseAnim, null)
        super.onDestroyView()
    }

    /**
     * During a rotation the sheet is dismissed together with the old activity; telling the host
     * then would close the checkout that the recreated activity carries on.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as? TezCheckoutActivity)?.takeUnless { it.isChangingConfigurations }?.onSheetClosed()
    }

    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        /**
         * How long before the window ends the ring switches to the warning colour.
         */
        const val WARN_BEFORE_END_MS = 30_000L
        /** How long ConfettiDrawable's burst lasts. */
        const val CONFETTI_MS = 1_500L
    }
}
