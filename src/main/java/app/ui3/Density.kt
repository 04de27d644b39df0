package app.ui3

import android.content.Context
import android.util.TypedValue
import android.view.View

/**
 * Spacing density. Entry order matters: TextStyles picks its size table and ToneLayout its
 * corner radius by ordinal. All sizes are in dp.
 */
enum class Density(
    val key: String,
    val label: String,
    /** Factor applied to spacing. */
    val scale: Float,
    private val rowHeight: Int,
    private val iconSize: Int,
    private val buttonHeights: IntArray,
    val paddingSmall: Int,
    val paddingLarge: Int,
    val minHeightNoSubtitle: Int,
    val minHeightWithSubtitle: Int,
    val cardPadding: Int,
) {
    COMFORTABLE("comfortable", "Comfortable", 1.0f, 52, 30, intArrayOf(36, 44, 50), 11, 14, 52, 64, 16),
    COMPACT("compact", "Compact", 0.9f, 44, 29, intArrayOf(32, 40, 46), 8, 12, 44, 58, 14),
    EXTRA_COMPACT("extra_compact", "Extra compact", 0.8f, 40, 26, intArrayOf(28, 36, 42), 6, 10, 40, 52, 12);

    val id: String get() = key

    /** Minimum height of a list row or input. */
    val rowMinDp: Int get() = rowHeight

    fun rowHeightDp(): Int = rowHeight

    fun minHeightDp(): Int = rowHeight

    fun step(): Int = rowHeight

    /** Row height, the size callers scale rows and tiles by. */
    fun scale(): Int = rowHeight

    /** Side of a settings icon tile. */
    fun iconSizeDp(): Int = iconSize

    /** Visible height of a button of [size]. */
    fun sizeFor(size: ButtonSize): Int = buttonHeights[size.ordinal]

    fun heightFor(size: ButtonSize): Int = sizeFor(size)

    /** Height of the inset pill drawn behind a button of [size]. */
    fun insetFor(size: ButtonSize): Int = sizeFor(size)

    companion object {
        /** [value] dp in whole pixels (truncated). */
        @JvmStatic
        fun dp(ctx: Context, value: Number): Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), ctx.resources.displayMetrics).toInt()

        @JvmStatic
        fun px(ctx: Context, value: Number): Int = dp(ctx, value)

        /** The same padding of [value] dp on every side. */
        @JvmStatic
        fun padAll(view: View, ctx: Context, value: Number) {
            val p = dp(ctx, value)
            view.setPadding(p, p, p, p)
        }
    }
}
