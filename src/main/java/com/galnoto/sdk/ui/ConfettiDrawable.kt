/*
 * Animates a one-shot confetti burst. burst first checks that animations are on and the host has
 * been laid out. It then builds a drawable whose 56 pieces get their launch velocity, spin, size
 * and colour at random once, in the constructor, and adds it to the host's overlay. A linear
 * ValueAnimator drives the shared elapsed time t, and draw works out every piece's position from t
 * alone rather than stepping any state. The drawable is removed from the overlay when the animator
 * ends or is cancelled.
 */
package com.galnoto.sdk.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Zero-dependency confetti: a few dozen small squares/dots burst outward under gravity, all
 * animated together on one timer. Drawn in the host's overlay and removed when the animation ends.
 */
internal class ConfettiDrawable private constructor(
    private val originX: Float,
    private val originY: Float,
    colors: IntArray,
    private val density: Float,
) : Drawable() {

    /**
     * One confetti piece's fixed launch parameters; its position and angle at any moment are
     * computed in draw from these and t.
     */
    private class Piece(
        val vx: Float, // px/s
        val vy: Float, // px/s
        val rot: Float,
        val spin: Float, // deg/s
        val w: Float,
        val h: Float,
        val color: Int,
        val round: Boolean,
    )

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pieces: List<Piece>
    /**
     * Lifetime in seconds. It is both the animator's end value and the time at which the fade
     * reaches zero alpha.
     */
    private val life = 1.5f
    /**
     * Downward acceleration in px/s², scaled by density so the arc looks the same on any screen.
     * It is positive because screen y grows downward.
     */
    private val gravity = 1500f * density
    private var t = 0f // seconds, driven by animator

    init {
        val rnd = Random(System.nanoTime())
        pieces = List(56) {
            // The angle spans −165° to −15°. With y pointing down, sine is negative across this
            // whole span, so every piece starts moving up, fanned over a 150° cone. For example,
            // nextDouble 0.5 gives −90°, straight up.
            val angle = Math.toRadians(-165.0 + rnd.nextDouble() * 150.0) // mostly upward cone
            // Launch speed of 380–1000 dp/s, converted to px/s.
            val speed = (380f + rnd.nextFloat() * 620f) * density
            val vx = (cos(angle) * speed).toFloat()
            val vy = (sin(angle) * speed).toFloat() // negative = up
            Piece(
                vx = vx,
                vy = vy,
                rot = rnd.nextFloat() * 360f,
                spin = (rnd.nextFloat() - 0.5f) * 720f,
                w = (4f + rnd.nextFloat() * 4f) * density,
                h = (7f + rnd.nextFloat() * 6f) * density,
                color = colors[rnd.nextInt(colors.size)],
                round = rnd.nextInt(4) == 0,
            )
        }
    }

    override fun draw(canvas: Canvas) {
        // Alpha falls with the square of normalized time, so pieces stay nearly opaque early and
        // fade quickly at the end. At t = 0.75 s, (0.5)² = 0.25 gives alpha 191; at t = 1.5 s
        // alpha is 0.
        val alpha = (255f * (1f - (t / life) * (t / life))).toInt().coerceIn(0, 255)
        for (p in pieces) {
            val x = originX + p.vx * t
            // Closed-form projectile position, so each frame depends only on t and dropped frames
            // add no error.
            val y = originY + p.vy * t + 0.5f * gravity * t * t
            paint.color = p.color
            paint.alpha = alpha
            // save and restore keep each piece's translate and rotate from carrying over to the
            // next piece.
            canvas.save()
            canvas.translate(x, y)
            canvas.rotate(p.rot + p.spin * t)
            if (p.round) {
                // Dots use only the width, as the diameter.
                canvas.drawCircle(0f, 0f, p.w / 2f, paint)
            } else {
                canvas.drawRect(-p.w / 2f, -p.h / 2f, p.w / 2f, p.h / 2f, paint)
            }
            canvas.restore()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
    /**
     * The fade is computed from t in draw, so external alpha and colour-filter requests are
     * ignored.
     */
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}

    companion object {
        /** Bursts confetti near (`x`, `y`) in [host]. Fire-and-forget. */
        fun burst(host: View, x: Float, y: Float, colors: IntArray) {
            // A zero width means the host is not laid out yet and the bounds would be empty, so
            // the burst is skipped.
            if (!animationsEnabled(host.context) || host.width == 0) return
            val drawable = ConfettiDrawable(x, y, colors, host.resources.displayMetrics.density)
            drawable.setBounds(0, 0, host.width, host.height)
            host.overlay.add(drawable)

            // The animated value runs linearly from 0 to life over life × 1000 ms, so it equals
            // the seconds elapsed.
            ValueAnimator.ofFloat(0f, drawable.life).apply {
                duration = (drawable.life * 1000).toLong()
                interpolator = LinearInterpolator()
                addUpdateListener {
                    drawable.t = it.animatedValue as Float
                    drawable.invalidateSelf()
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        host.overlay.remove(drawable)
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        host.overlay.remove(drawable)
                    }
                })
                start()
            }
        }
    }
}
