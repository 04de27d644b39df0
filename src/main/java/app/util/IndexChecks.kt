package app.util

/** Index checks of the immutable lists, with the messages Guava's Preconditions give. */
object IndexChecks {
    /** Throws unless 0 <= [index] < [size]. */
    @JvmStatic fun checkIndex(index: Int, size: Int): Int {
        if (index < 0 || index >= size) throw IndexOutOfBoundsException("index ($index) must be less than size ($size)")
        return index
    }

    /** Throws unless 0 <= [start] <= [end] <= [size]. */
    @JvmStatic fun checkPositionIndexes(start: Int, end: Int, size: Int) {
        if (start < 0 || end < start || end > size) {
            throw IndexOutOfBoundsException(
                if (start < 0 || start > size) positionIndexMessage(start, size, "start index")
                else if (end < 0 || end > size) positionIndexMessage(end, size, "end index")
                else "end index ($end) must not be less than start index ($start)")
        }
    }

    /** The message for a position [index] outside 0..[size], naming it [desc]. */
    @JvmStatic fun positionIndexMessage(index: Int, size: Int, desc: String): String =
        if (index < 0) "$desc ($index) must not be negative"
        else "$desc ($index) must not be greater than size ($size)"

    @JvmStatic fun checkElementIndex(index: Int, size: Int): Int = checkIndex(index, size)
}
