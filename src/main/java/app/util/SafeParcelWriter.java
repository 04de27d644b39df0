package app.util;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Writes a safe-parcel object (the layout play-services' SafeParcelReader reads): an object header
 * with its size, then each field as a header (id and size) and its value. The writes go to the
 * library's SafeParcelWriter, except the bare field header, which the library keeps private.
 */
public final class SafeParcelWriter {
    private SafeParcelWriter() {
    }

    /** Starts the object; {@code header} is the object header id (20293). */
    public static int beginObjectHeader(Parcel parcel, int header) {
        // Long form, so finishObjectHeader can fill in the size once the fields are written.
        parcel.writeInt(0xFFFF0000 | header);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    public static void finishObjectHeader(Parcel parcel, int start) {
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    /** A field header of a known size: short form below 0xFFFF, else the size follows. */
    public static void writeFieldHeader(Parcel parcel, int id, int size) {
        if (size >= 0xFFFF) {
            parcel.writeInt(0xFFFF0000 | id);
            parcel.writeInt(size);
        } else {
            parcel.writeInt((size << 16) | id);
        }
    }

    public static void writeBundle(Parcel parcel, int id, Bundle value) {
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.writeBundle(parcel, id, value, false);
    }

    public static <T extends Parcelable> void writeTypedArray(Parcel parcel, int id, T[] value, int flags) {
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.writeTypedArray(parcel, id, value, flags, false);
    }

    public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags) {
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.writeParcelable(parcel, id, value, flags, false);
    }
}
