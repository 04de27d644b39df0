/*
 * Shared interpolator curves and static helpers that run ViewPropertyAnimator entries, exits,
 * pulses, crossfades and thumb moves on single views or on a container's children. Every helper
 * asks DesignSettings.isReduceMotion for the view's context. When it is set, the helper drops
 * translation and scale offsets, shortens the duration to about 120 ms, or skips the animation and
 * applies the end state or callback at once. Most helpers cancel the view's running animation
 * before setting start values, so a newer call replaces an older one instead of racing it.
 * animate() picks an exit or an entry from the AnimationType.
 */
package app.ui3

import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.view.animation.PathInterpolator
import android.widget.TextView
import app.overlay.AnimatorCallbackAdapter
import app.tasks2.ActionRunnable
import app.func.Task
import app.ui.ActionRunner as ErrorDetails
import app.util.DesignSettings
import kotlin.jvm.internal.Ref

object Animations {

    /**
     * Cubic Bezier control points (0.4, 0) and (0.2, 1); crossfade uses it for its fade-out, and
     * interpolator and scaleInterpolator point at this same instance.
     */
    @JvmField val STANDARD_INTERPOLATOR = PathInterpolator(0.4f, 0.0f, 0.2f, 1f)
    /**
     * Starts fast and eases into the target; every entry and exit helper here uses it.
     */
    @JvmField val DECELERATE_INTERPOLATOR = PathInterpolator(0.2f, 0.0f, 0.0f, 1f)
    @JvmField val EXPRESSIVE_STANDARD_INTERPOLATOR = PathInterpolator(0.32f, 0.72f, 0f, 1f)
    /**
     * Tension 1.15 lets the value pass the target slightly and settle back; pulseText,
     * animateThumb and overshoot entries use it.
     */
    @JvmField val OVERSHOOT_INTERPOLATOR = OvershootInterpolator(1.15f)
    /** The emphasized curve (a quick start, a long settle), for a tick that pops. */
    @JvmField val emphasized = EXPRESSIVE_STANDARD_INTERPOLATOR
    /** The curves under the names the step pages, press release and sheets use. */
    @JvmField val interpolator = STANDARD_INTERPOLATOR
    @JvmField val scaleInterpolator = STANDARD_INTERPOLATOR
    @JvmField val slideInterpolator = DECELERATE_INTERPOLATOR

    /**
     * Only the first 8 children animate, and any later ones keep their current state. Child i
     * waits i × 32 ms, so child 3 starts at 96 ms and child 7 at 224 ms. With reduced motion they
     * all start together.
     */
    @JvmStatic fun staggerChildren(box: ViewGroup) {
        val ctx = box.context
        val reduce = DesignSettings.isReduceMotion(ctx)
        val count = minOf(box.childCount, 8)
        for (i in 0 until count) {
            val child = box.getChildAt(i)
            val delay = if (reduce) 0L else i * 32L
            animateIn(child, delay)
        }
    }

    /**
     * Alpha 0 and the 8 dp offset are set immediately, so the view stays hidden through delayMs
     * and does not flash in its final place first.
     */
    @JvmStatic fun animateIn(view: View, delayMs: Long) {
        val ctx = view.context
        val reduce = DesignSettings.isReduceMotion(ctx)
        // Cancelling first stops an older animation from writing alpha or translation over the
        // start values set below.
        view.animate().cancel()
        
        // Fade and slide in
        val dy = (if (reduce) 0f else 1f) * DesignSettings.dpToPixelsFloat(ctx, 8)
        view.alpha = 0f
        view.translationY = dy
        
        view.animate()
            .alpha(1f)
            .translationY(0f)
            .setStartDelay(delayMs)
            .setDuration(if (reduce) 120L else 250L)
            .setInterpolator(DECELERATE_INTERPOLATOR)
            .withEndAction(ResetRunnable(view, 0))
            .start()
    }

    /**
     * tx and ty are in dp and give the exit offset. The view fades to alpha 0 while moving there
     * over type.durationMs.
     */
    @JvmStatic fun animateOut(
        v: View,
        type: AnimationType,
        tx: Float = 0f,
        ty: Float = 0f,
        onEnd: () -> Unit
    ) {
        val ctx = v.context
        val reduce = DesignSettings.isReduceMotion(ctx)
        // A detached view gets onEnd straight away, and none of its properties change.
        if (!v.isAttachedToWindow) {
            onEnd()
            return
        }

        // Example: tx = 12 dp at density 2 gives 24 px, but 0 under reduced motion, which leaves a
        // plain fade.
        val px = if (reduce) 0f else 1f
        val xPx = px * DesignSettings.dpToPixelsFloat(ctx, tx)
        val yPx = px * DesignSettings.dpToPixelsFloat(ctx, ty)

        v.animate().cancel()

        // done starts false and goes with onEnd into finish, which is the callback given to the
        // listener adapter below.
        val done = Ref.BooleanRef()
        val finish = ErrorDetails(done, 28, Task<Unit> { onEnd() })

        val interp = DECELERATE_INTERPOLATOR

        v.animate()
            .alpha(0f)
            .translationX(xPx)
            .translationY(yPx)
            .setDuration(if (reduce) 120L else type.durationMs)
            .setInterpolator(interp)
            .setListener(AnimatorCallbackAdapter(v, 1, finish))
            .start()
    }

    /**
     * The view jumps to alpha 0, an offset of tx/ty dp and scale sc, then returns to full opacity,
     * no offset and scale 1. With sc = 0.9 it grows from 90 %. Under reduced motion the offset and
     * scale start neutral, so it only fades.
     */
    @JvmStatic fun animateEnter(
        view: View,
        type: AnimationType,
        tx: Float = 0f,
        ty: Float = 0f,
        sc: Float = 1f,
        delayMs: Long = 0
    ) {
        val ctx = view.context
        val reduce = DesignSettings.isReduceMotion(ctx)
        view.animate().cancel()

        val px = if (reduce) 0f else 1f
        val xPx = px * DesignSettings.dpToPixelsFloat(ctx, tx)
        val yPx = px * DesignSettings.dpToPixelsFloat(ctx, ty)

        view.alpha = 0f
        view.translationX = xPx
        view.translationY = yPx
        view.scaleX = if (reduce) 1f else sc
        view.scaleY = if (reduce) 1f else sc

        val interp = DECELERATE_INTERPOLATOR

        view.animate()
            .alpha(1f)
            .translationX(0f)
            .translationY(0f)
            .scaleX(1f)
            .scaleY(1f)
            .setStartDelay(delayMs)
            .setDuration(if (reduce) 120L else type.durationMs)
            .setInterpolator(if (type.overshoot && !reduce) OVERSHOOT_INTERPOLATOR else interp)
            .withEndAction(ResetRunnable(view, 1))
            .start()
    }

    @JvmStatic fun pulse(view: View) = pulseText(view)

    /**
     * With reduced motion the view dims to 0.6 and fades back over 120 ms with no scaling.
     * Otherwise it snaps to 92 % and springs back over 180 ms. Alpha is set to 1 there because
     * that branch animates only scale.
     */
    @JvmStatic fun pulseText(view: View) {
        val ctx = view.context
        view.animate().cancel()
        if (DesignSettings.isReduceMotion(ctx)) {
            view.scaleX = 1f
            view.scaleY = 1f
            view.alpha = 0.6f
            view.animate().alpha(1f).setDuration(120L).start()
        } else {
            view.alpha = 1f
            view.scaleX = 0.92f
            view.scaleY = 0.92f
            view.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(180L)
                .setInterpolator(OVERSHOOT_INTERPOLATOR)
                .start()
        }
    }

    /**
     * The text dims to 40 % over 70 ms before the end action. With reduced motion or a detached
     * view, onEnd runs at once and alpha is left unchanged.
     */
    @JvmStatic fun fadeOutText(v: TextView, onEnd: () -> Any?) {
        val ctx = v.context
        if (DesignSettings.isReduceMotion(ctx) || !v.isAttachedToWindow) {
            onEnd()
            return
        }

        v.animate().cancel()
        v.animate()
            .alpha(0.4f)
            .setDuration(70L)
            .withEndAction(ActionRunnable(onEnd, 10, v))
            .start()
    }

    /**
     * tx and ty are absolute pixel translations with no dp conversion. Reduced motion fades the
     * thumb out over 60 ms and hands the move to MoveFadeRunnable. Otherwise the thumb slides
     * there over 260 ms with overshoot, and alpha is left as is.
     */
    @JvmStatic fun animateThumb(thumb: View, tx: Float, ty: Float) {
        thumb.animate().cancel()
        val ctx = thumb.context
        if (DesignSettings.isReduceMotion(ctx)) {
            // The cancel above has already run, so even this early return stops a fade that was in
            // progress.
            if (thumb.translationX == tx && thumb.translationY == ty) return
            thumb.animate()
                .alpha(0f)
                .setDuration(60L)
                .withEndAction(MoveFadeRunnable(thumb, tx, ty))
                .start()
        } else {
            thumb.animate()
                .translationX(tx)
                .translationY(ty)
                .setDuration(260L)
                .setInterpolator(OVERSHOOT_INTERPOLATOR)
                .start()
        }
    }

    /** Fades [view] out, applies [change], and fades it back in; with reduced motion just applies it. */
    @JvmStatic fun crossfade(view: View, change: () -> Unit) {
        if (DesignSettings.isReduceMotion(view.context)) {
            change()
            return
        }
        // change runs inside the fade-out's end action. If another animation cancels that fade,
        // change never runs and the view stays at its partial alpha.
        view.animate().cancel()
        view.animate().alpha(0f).setDuration(90L).setInterpolator(STANDARD_INTERPOLATOR).withEndAction {
            change()
            view.animate().alpha(1f).setDuration(140L).setInterpolator(DECELERATE_INTERPOLATOR).start()
        }.start()
    }

    /** Runs the preset [type] on [view]: an exit (BANNER_OUT, RAIL_CLOSE) ends with [onEnd]; an entry calls it at once. */
    @JvmStatic fun animate(view: View, type: AnimationType, onEnd: () -> Unit) {
        // Entries reached through here pass no offset or scale, so they fade in place.
        if (type == AnimationType.BANNER_OUT || type == AnimationType.RAIL_CLOSE) {
            animateOut(view, type, onEnd = onEnd)
        } else {
            animateEnter(view, type)
            onEnd()
        }
    }
}
