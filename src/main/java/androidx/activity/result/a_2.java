package androidx.activity.result;

import android.os.Parcel;
import android.os.Parcelable;

import app.connection.AskMode;
import app.connection.GetServiceResponse;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Parcel creator under its decompiled name. Kind 26 (the one in use) reads a service's
 * GetServiceResponse: 1 extras, 2 features, 3 version, 4 connection settings.
 */
public final class a_2 implements Parcelable.Creator<GetServiceResponse> {
    public final int kind;

    public a_2(int kind) {
        this.kind = kind;
    }

    @Override
    public GetServiceResponse createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        GetServiceResponse response = new GetServiceResponse();
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    response.extras = SafeParcelReader.createBundle(parcel, header);
                    break;
                case 2:
                    response.features = SafeParcelReader.createTypedArray(parcel, header, Feature.CREATOR);
                    break;
                case 3:
                    response.version = SafeParcelReader.readInt(parcel, header);
                    break;
                case 4:
                    response.connectionInfo = SafeParcelReader.createParcelable(parcel, header, AskMode.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return response;
    }

    @Override
    public GetServiceResponse[] newArray(int size) {
        return new GetServiceResponse[size];
    }
}
