package app.util;

/**
 * The index checks of this package's read-only lists under the names they call (IndexChecks'
 * checks).
 */
public final class Preconditions2 {
    private Preconditions2() {
    }

    /** Throws unless 0 <= start <= end <= size. */
    public static void checkRangeIndex(int start, int end, int size) {
        IndexChecks.checkPositionIndexes(start, end, size);
    }

    /** Throws unless 0 <= index <= size. */
    public static int checkPositionIndex(int index, int size) {
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException(IndexChecks.positionIndexMessage(index, size, "index"));
        }
        return index;
    }

    /** Throws unless 0 <= index < size. */
    public static int checkElementIndex(int index, int size) {
        return IndexChecks.checkElementIndex(index, size);
    }

    /** Throws unless 0 <= index < size. */
    public static int checkIndex(int index, int size) {
        return IndexChecks.checkIndex(index, size);
    }
}
