package app.media

/**
 * Where two neighbouring screens overlap: how sure the match is ([quality]) and how well the end
 * lines up ([score]); the number of lines of the lower screen the upper one already shows
 * ([firstNewLine]); the line of the upper screen where the overlap starts ([overlapStart]); the
 * lower screen's words for lines matched only loosely ([replacements]); and lines of the lower
 * screen inside the overlap that the upper one lacks ([prefixLines]).
 */
class LineOverlap(
    val quality: Comparator2,
    val score: Double,
    val firstNewLine: Int,
    val overlapStart: Int,
    val replacements: Map<Int, String>,
    val prefixLines: List<String>,
) {
    val hasOverlap: Boolean get() = quality != Comparator2.NONE

    companion object {
        /** Not compared. */
        @JvmField val NONE = LineOverlap(Comparator2.NONE, 0.0, 0, 0, emptyMap(), emptyList())

        /** Compared, and no overlap found. */
        @JvmField val NO_OVERLAP = LineOverlap(Comparator2.NONE, 0.0, 0, 0, emptyMap(), emptyList())
    }
}

/** How sure an overlap is. */
enum class Comparator2 { NONE, WEAK, GOOD }
