package app.odoo.sync2;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.ParcelUtils;
import app.util.SafeParcelWriter;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

/** One extension of the sign-in options, as parcelled: 1 version, 2 its type, 3 its bundle. */
public final class ExtensionEntry extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ExtensionEntry> CREATOR = new Parcelable.Creator<ExtensionEntry>() {
        @Override
        public ExtensionEntry createFromParcel(Parcel p) {
            int end = ParcelUtils.beginHeader(p);
            int versionCode = 0;
            int type = 0;
            Bundle bundle = null;
            while (p.dataPosition() < end) {
                int header = p.readInt();
                switch ((char) header) {
                    case 1:
                        versionCode = ParcelUtils.readIntField(p, header);
                        break;
                    case 2:
                        type = ParcelUtils.readIntField(p, header);
                        break;
                    case 3:
                        bundle = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.createBundle(p, header);
                        break;
                    default:
                        ParcelUtils.skipField(p, header);
                        break;
                }
            }
            ParcelUtils.finishHeader(p, end);
            return new ExtensionEntry(versionCode, type, bundle);
        }

        @Override
        public ExtensionEntry[] newArray(int size) {
            return new ExtensionEntry[size];
        }
    };

    public final int versionCode;
    public final int type;
    public final Bundle bundle;

    public ExtensionEntry(int versionCode, int type, Bundle bundle) {
        this.versionCode = versionCode;
        this.type = type;
        this.bundle = bundle;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel, 20293);
        SafeParcelWriter.writeFieldHeader(parcel, 1, 4);
        parcel.writeInt(versionCode);
        SafeParcelWriter.writeFieldHeader(parcel, 2, 4);
        parcel.writeInt(type);
        SafeParcelWriter.writeBundle(parcel, 3, bundle);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
