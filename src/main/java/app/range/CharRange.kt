package app.range

/**
 * A range of values of type `Char`.
 */
public class CharRange(start: Char, endInclusive: Char) : CharProgression(start, endInclusive) {
    /**
     * Any two empty ranges (first after last) are equal whatever their bounds; otherwise both ends
     * must match.
     */
    override fun equals(other: Any?): Boolean =
            other is CharRange && (first.compareTo(last) > 0 && other.first.compareTo(other.last) > 0 ||
                    first == other.first && last == other.last)
    /**
     * Every empty range hashes to -1, keeping hashCode consistent with equals.
     */
    override fun hashCode(): Int =
            if (first.compareTo(last) > 0) -1
            else (31 * first.hashCode() + last.hashCode())
    override fun toString(): String = "$first..$last"

    companion object {
        /**
         * An empty range of values of type Char.
         */
        public val EMPTY: CharRange = CharRange(1.toChar(), 0.toChar())
    }
}
