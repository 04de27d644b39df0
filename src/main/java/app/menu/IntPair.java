/*
 * Immutable value pairing an int with two Integer fields, either of which may be null.
 */
package app.menu;

public final class IntPair {
    public final int value;
    public final Integer first;
    public final Integer second;

    public IntPair(int i, Integer num, Integer num2) {
        this.value = i;
        this.first = num;
        this.second = num2;
    }
}
