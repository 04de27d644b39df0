/*
 * Mutable width and height; the no-argument constructor sets both to zero.
 */
package overlay;

public final class Size {

    public int width;

    public int height;

    public Size(int i, int i2) {
        this.width = i;
        this.height = i2;
    }

    public Size() {
        this(0, 0);
    }
}
