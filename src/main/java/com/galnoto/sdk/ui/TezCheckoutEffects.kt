/*
 * Shared checkout feedback helpers. Every animation helper first checks animationsEnabled and does
 * nothing when the system has animations turned off. The haptic helpers use the newer
 * confirm/reject constants on API 30+ and generic ones below. pulse returns its running animator
 * so the caller can later pass it, with the view, to stopPulse.
 */
package com.galnoto.sdk.ui

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.provider.Settings
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

/** Honors the system "remove animations" setting — every effect gates on this. */
internal fun animationsEnabled(ctx: Context): Boolean =
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        // On API 26+ this reports false when the animator duration scale is zero.
        ValueAnimator.areAnimatorsEnabled()
    } else {
        Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f
    }

internal fun hapticSuccess(v: View) {
    v.performHapticFeedback(
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
            HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY,
    )
}

internal fun hapticReject(v: View) {
    v.performHapticFeedback(
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
            HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS,
    )
}

/** Quick horizontal shake. */
internal fun shake(v: View) {
    if (!animationsEnabled(v.context)) return
    val d = v.resources.displayMetrics.density
    ObjectAnimator
        .ofFloat(
            v, View.TRANSLATION_X,
            0f, -12 * d, 12 * d, -8 * d, 8 * d, -4 * d, 4 * d, 0f,
        )
        .apply { duration = 450 }
        .start()
}

/**
 * Gently pulses [v] (scale 1 → [to] and back) until the returned animator is stopped with
 * [stopPulse]. Gated on the system animations setting.
 */
internal fun pulse(v: View, to: Float = 1.12f, periodMs: Long = 700): Animator? {
    if (!animationsEnabled(v.context)) return null
    return ObjectAnimator
        .ofPropertyValuesHolder(
            v,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, to),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, to),
        )
        .apply {
            duration = periodMs
            // INFINITE with REVERSE means one period grows to `to` and the next shrinks back, so a
            // full cycle is 2 × periodMs (1.4 s by default).
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
}

internal fun stopPulse(anim: Animator?, v: View?) {
    // Cancelling leaves the view at whatever scale it had mid-pulse, so the scale is reset to 1
    // explicitly.
    anim?.cancel()
    v?.scaleX = 1f
    v?.scaleY = 1f
}
