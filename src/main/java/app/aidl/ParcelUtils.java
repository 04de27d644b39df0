package app.aidl;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reading helpers for AIDL-style transactions: a typed object is written as an int flag (0 for
 * null) followed by the object, and a handler checks afterwards that it read the whole request.
 */
public final class ParcelUtils {
    private ParcelUtils() {
    }

    /** The typed object at the parcel's position, or null when its flag is 0. */
    public static Object readParcelable(Parcel parcel, Parcelable.Creator<?> creator) {
        if (parcel.readInt() == 0) {
            return null;
        }
        return creator.createFromParcel(parcel);
    }

    /** Throws when the request still holds unread data, as a mismatched caller would leave. */
    public static void finishRead(Parcel parcel) {
        int unread = parcel.dataAvail();
        if (unread > 0) {
            throw new BadParcelableException("Parcel data not fully consumed, unread size: " + unread);
        }
    }
}
