/*
 * Parcelable answer to a service request carrying extras, supported features, a version number and
 * connection info. writeToParcel writes these as numbered fields 1 to 4 inside one object header.
 */
package app.connection;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.SafeParcelWriter;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class GetServiceResponse extends AbstractSafeParcelable {
    public static final Parcelable.Creator<GetServiceResponse> CREATOR = new androidx.activity.result.a_2(26);
    public Bundle extras;
    public Feature[] features;
    public AskMode connectionInfo;
    public int version;

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // The returned start position must be handed back to finishObjectHeader at the end to
        // close the object.
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(parcel, 20293);
        SafeParcelWriter.writeBundle(parcel, 1, this.extras);
        SafeParcelWriter.writeTypedArray(parcel, 2, this.features, i);
        int currentVersion = this.version;
        // Field 3 is a bare int, so its header is written by hand with a size of 4 bytes before
        // the value.
        SafeParcelWriter.writeFieldHeader(parcel, 3, 4);
        parcel.writeInt(currentVersion);
        SafeParcelWriter.writeParcelable(parcel, 4, this.connectionInfo, i);
        SafeParcelWriter.finishObjectHeader(parcel, beginObjectHeader);
    }
}
