package app.tasks2;

/**
 * Holds two strings as given; the constructor accepts nulls and does no checks.
 */
public final class LabelPair {
    public final String first;

    public final String second;

    public LabelPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    /** The first string, for destructuring in Kotlin. */
    public String component1() {
        return first;
    }

    /** The second string, for destructuring in Kotlin. */
    public String component2() {
        return second;
    }
}
