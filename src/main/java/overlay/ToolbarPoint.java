/*
 * Immutable x, y pair with value equality and a matching hash.
 */
package overlay;

public final class ToolbarPoint {

    public final int x;

    public final int y;

    public ToolbarPoint(int i, int i2) {
        this.x = i;
        this.y = i2;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof ToolbarPoint) && this.x == ((ToolbarPoint) obj).x && this.y == ((ToolbarPoint) obj).y;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns the value itself, so the hash is 31 * x + y; for example, (2,
        // 3) hashes to 65.
        return Integer.hashCode(this.y) + (Integer.hashCode(this.x) * 31);
    }

    @Override
    public final String toString() {
        return "ToolbarPoint(x=" + this.x + ", y=" + this.y + ")";
    }
}
