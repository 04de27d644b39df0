package app.ui3

/** Motion presets of Animations: duration, and whether the enter overshoots. */
enum class AnimationType(val durationMs: Long, val overshoot: Boolean) {
    BANNER_IN(280L, true),
    BANNER_OUT(200L, false),
    ROW_IN(240L, false),
    CARD_IN(300L, true),
    RAIL_OPEN(320L, true),
    RAIL_CLOSE(220L, false);

    val duration: Long get() = durationMs
}

/** The motion presets under the name the spinner uses. */
typealias MotionPreset = AnimationType
