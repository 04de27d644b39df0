package app.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

/**
 * Reads a safe-parcel object field by field, under the names the parcel creators use; the work is
 * play-services' SafeParcelReader. {@code header} is the field header read just before.
 */
public final class ParcelUtils {
    private ParcelUtils() {
    }

    /** Checks the object header and returns the position where the object ends. */
    public static int beginHeader(Parcel parcel) {
        return SafeParcelReader.validateObjectHeader(parcel);
    }

    /** Throws when the object was not read up to its end. */
    public static void finishHeader(Parcel parcel, int end) {
        SafeParcelReader.ensureAtEnd(parcel, end);
    }

    public static void skipField(Parcel parcel, int header) {
        SafeParcelReader.skipUnknownField(parcel, header);
    }

    public static int readIntField(Parcel parcel, int header) {
        return SafeParcelReader.readInt(parcel, header);
    }

    public static long readLongField(Parcel parcel, int header) {
        return SafeParcelReader.readLong(parcel, header);
    }

    public static boolean readBooleanField(Parcel parcel, int header) {
        return SafeParcelReader.readBoolean(parcel, header);
    }

    public static String readStringField(Parcel parcel, int header) {
        return SafeParcelReader.createString(parcel, header);
    }

    public static Object readParcelableField(Parcel parcel, int header, Parcelable.Creator<?> creator) {
        return SafeParcelReader.createParcelable(parcel, header, (Parcelable.Creator) creator);
    }

    public static <T> ArrayList<T> readListField(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        return SafeParcelReader.createTypedList(parcel, header, creator);
    }
}
