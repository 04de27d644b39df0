package z1;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel helpers of the Play services calls: a the class loader parcelables are read with; c writes
 * a parcelable, 1 and its body, or 0 for null.
 */
public final class a_2 {
    public static final ClassLoader a = a_2.class.getClassLoader();

    private a_2() {
    }

    public static void c(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }
}
