package androidx.emoji2.text

import android.text.TextPaint

/**
 * Tells whether the paint [a] can draw an emoji sequence; [b] is the per-thread builder the
 * sequence is copied into.
 */
class e_2 {
    @JvmField
    val a = TextPaint().apply { textSize = 10f }

    companion object {
        @JvmField
        val b = ThreadLocal<StringBuilder>()
    }
}
