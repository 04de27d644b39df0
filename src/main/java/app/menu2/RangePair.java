/*
 * Immutable triple of two ActionBinding endpoints and an integer offset, set once in the
 * constructor.
 */
package app.menu2;

public final class RangePair {
    public final ActionBinding from;

    public final ActionBinding to;

    public final int offset;

    public RangePair(ActionBinding from, ActionBinding to, int offset) {
        this.from = from;
        this.to = to;
        this.offset = offset;
    }

}
