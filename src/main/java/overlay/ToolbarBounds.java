/*
 * Immutable left, top, right and bottom edges, with value equality over all four fields and a
 * readable toString.
 */
package overlay;

import com.synoria.capture.assist.TextHelpers;

public final class ToolbarBounds {

    public final int left;

    public final int top;

    public final int right;

    public final int bottom;

    public ToolbarBounds(int i, int i2, int i3, int i4) {
        this.left = i;
        this.top = i2;
        this.right = i3;
        this.bottom = i4;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ToolbarBounds)) {
            return false;
        }
        ToolbarBounds toolbarBounds = (ToolbarBounds) obj;
        return this.left == toolbarBounds.left && this.top == toolbarBounds.top && this.right == toolbarBounds.right && this.bottom == toolbarBounds.bottom;
    }

    @Override
    public final int hashCode() {
        // left times 31 goes through TextHelpers.mixHash together with top, and that result goes
        // through mixHash with right, each with factor 31. bottom is added last.
        return Integer.hashCode(this.bottom) + TextHelpers.mixHash(this.right, TextHelpers.mixHash(this.top, Integer.hashCode(this.left) * 31, 31), 31);
    }

    @Override
    public final String toString() {
        return "ToolbarBounds(left=" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + ")";
    }
}
