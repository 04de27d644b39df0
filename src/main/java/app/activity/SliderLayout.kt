/*
 * Converts between an item's pixel point and its stored side and fraction along the usable span.
 */
package app.activity

import app.bubble.Offset
import app.bubble.ScreenMetrics
import app.bubble.Side

internal fun sideOffset(side: Side, left: Int, m: ScreenMetrics) = if (side == Side.LEFT) 0 else kotlin.math.max(0, m.length - left)

/**
 * Pushes the offset outward by bleed: leftward for LEFT, rightward otherwise.
 */
internal fun edgeOffset(side: Side, left: Int, m: ScreenMetrics, bleed: Int): Int = sideOffset(side, left, m) + if (side == Side.LEFT) -bleed else bleed

internal fun pointForPosition(position: Offset, top: Int, m: ScreenMetrics): Pair<Int,Int> {
    val start = m.start; val end = kotlin.math.max(start, m.extent - m.end - top)
    // The fraction maps onto start..end, and the result is then clamped inset from the far end;
    // start 100, end 900 and fraction 0.5 give 500 before clamping.
    return sideOffset(position.side, top, m) to (start + (position.fraction * (end - start)).toInt()).coerceIn(start, kotlin.math.max(start, m.extent - m.end - m.inset - top))
}

// The side follows which half of the screen the item's centre is on.
internal fun positionForPoint(x: Int, y: Int, top: Int, m: ScreenMetrics): Offset {
    val start = m.start; val end = kotlin.math.max(start, m.extent - m.end - top); val span = end - start
    return Offset(if (top / 2 + x < m.length / 2) Side.LEFT else Side.RIGHT, if (span <= 0) 0f else ((y - start).toFloat() / span).coerceIn(0f, 1f))
}
