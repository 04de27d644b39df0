package app.ui

import android.animation.TimeInterpolator

/** A motion curve: the platform's interpolator (Animations' curves are PathInterpolators). */
typealias MotionCurve = TimeInterpolator

/** A view that takes a motion curve for one of its [value] slots (DeferredAction's other kind). */
interface CurvePanel {
    fun applyCurve(curve: MotionCurve, value: Int)
}
