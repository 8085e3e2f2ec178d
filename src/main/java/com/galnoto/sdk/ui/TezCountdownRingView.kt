/*
 * Draws a circular countdown: a full track circle with an arc on top whose sweep is the remaining
 * fraction, starting at twelve o'clock and going clockwise. animateTo, reset and stop all cancel
 * the single current animator first, so only one animation updates fraction at a time. onDraw
 * simply paints whatever fraction holds, and detaching from the window cancels any running
 * animation.
 */
package com.galnoto.sdk.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * Countdown ring: an arc drawn over a full track circle. `animateTo` interpolates with
 * `LINEAR` (smooth, no tick jumps).
 */
internal class TezCountdownRingView(
    context: Context,
) : View(context) {
    /**
     * A 5 dp stroke shared by both paints; it also sets how far the drawing rect is inset.
     */
    private val stroke = 5f * resources.displayMetrics.density
    private val trackPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = stroke
        }
    private val arcPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = stroke
            strokeCap = Paint.Cap.ROUND
        }
    private val rect = RectF()

    /** Remaining fill, 0..1 (1 = full circle). */
    private var fraction = 1f
    private var animator: ValueAnimator? = null

    fun setColors(
        arcColor: Int,
        trackColor: Int,
    ) {
        arcPaint.color = arcColor
        trackPaint.color = trackColor
        invalidate()
    }

    /** Recolors the arc; a running animation keeps going. */
    fun setArcColor(color: Int) {
        arcPaint.color = color
        invalidate()
    }

    /**
     * Animates from the current fraction to [target] (clamped to 0..1) over [durationMs]. Jumps
     * straight to the target when system animations are off.
     */
    fun animateTo(
        target: Float,
        durationMs: Long,
    ) {
        animator?.cancel()
        val clampedTarget = target.coerceIn(0f, 1f)
        if (!animationsEnabled(context)) {
            fraction = clampedTarget
            invalidate()
            return
        }
        animator =
            ValueAnimator
                .ofFloat(fraction, clampedTarget)
                .apply {
                    duration = durationMs
                    interpolator = LinearInterpolator()
                    addUpdateListener {
                        fraction = it.animatedValue as Float
                        invalidate()
                    }
                    start()
                }
    }

    fun reset() {
        animator?.cancel()
        fraction = 1f
        invalidate()
    }

    fun stop() {
        animator?.cancel()
    }

    override fun onDraw(canvas: Canvas) {
        // Fits the largest centered square and insets it by half the stroke so the stroke is not
        // clipped. For a 100×80 view with a 10 px stroke: d = 80, left = 15, top = 5, rect = (15,
        // 5, 85, 75).
        val d = minOf(width, height).toFloat()
        val left = (width - d) / 2f + stroke / 2f
        val top = (height - d) / 2f + stroke / 2f
        rect.set(left, top, left + d - stroke, top + d - stroke)
        canvas.drawArc(rect, 0f, 360f, false, trackPaint)
        // −90° is twelve o'clock, and the sweep is 360 × fraction. For example, 0.25 sweeps 90° to
        // three o'clock. Nothing is drawn at zero.
        if (fraction > 0f) canvas.drawArc(rect, -90f, 360f * fraction, false, arcPaint)
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        super.onDetachedFromWindow()
    }
}
