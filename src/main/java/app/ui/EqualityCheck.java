/*
 * Reports whether the two ints given at construction are equal, boxed as a Boolean; for example, 3
 * and 3 give true.
 */
package app.ui;

public final class EqualityCheck implements o5.a_2 {
    public final int left;
    public final int right;

    public EqualityCheck(int i, int i2) {
        this.left = i;
        this.right = i2;
    }

    @Override
    public final Object a() {
        return Boolean.valueOf(this.left == this.right);
    }
}
