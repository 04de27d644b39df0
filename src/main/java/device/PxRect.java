/*
 * Immutable holder of a rectangle's four integer pixel edges, with equality and hashing by field
 * and a readable text form.
 */
package device;

/** A rectangle in integer pixels. */
public final class PxRect {

	public final int left;
	public final int top;
	public final int right;
	public final int bottom;

	public PxRect(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PxRect)) {
			return false;
		}
		PxRect other = (PxRect) o;
		if (left != other.left) {
			return false;
		}
		if (top != other.top) {
			return false;
		}
		if (right != other.right) {
			return false;
		}
		return bottom == other.bottom;
	}

	@Override
	public final int hashCode() {
		// Folds the fields with multiplier 31 in declaration order. PxRect(1, 2, 3, 4) gives 31,
		// then 1023, then 31806, then 31810; int overflow wraps silently.
		int result = Integer.hashCode(left) * 31;
		result = (Integer.hashCode(top) + result) * 31;
		result = (Integer.hashCode(right) + result) * 31;
		return Integer.hashCode(bottom) + result;
	}

	@Override
	public final String toString() {
		return "PxRect(left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom + ")";
	}
}
