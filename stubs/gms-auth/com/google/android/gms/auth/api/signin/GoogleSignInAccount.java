// Stand-in for Google sign-in's GoogleSignInAccount (play-services-auth is not served): the
// account's e-mail; called members only.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public class GoogleSignInAccount {
    private final String email;

    /** Reads a parcelled account (field 4 is the e-mail; the rest is passed over). */
    public static final Parcelable.Creator<GoogleSignInAccount> CREATOR = new Parcelable.Creator<GoogleSignInAccount>() {
        @Override
        public GoogleSignInAccount createFromParcel(Parcel parcel) {
            int end = SafeParcelReader.validateObjectHeader(parcel);
            String email = null;
            while (parcel.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(parcel);
                if (SafeParcelReader.getFieldId(header) == 4) {
                    email = SafeParcelReader.createString(parcel, header);
                } else {
                    SafeParcelReader.skipUnknownField(parcel, header);
                }
            }
            SafeParcelReader.ensureAtEnd(parcel, end);
            return new GoogleSignInAccount(email);
        }

        @Override
        public GoogleSignInAccount[] newArray(int size) {
            return new GoogleSignInAccount[size];
        }
    };

    public GoogleSignInAccount(String email) {
        this.email = email;
    }

    /** The parcelled account's fields; the stand-in keeps the e-mail. */
    public GoogleSignInAccount(int versionCode, String idToken, String id, String email, String displayName,
            Uri photoUrl, String serverAuthCode, long expirationTimeSecs, String obfuscatedIdentifier,
            ArrayList<?> grantedScopes, String givenName, String familyName) {
        this(email);
    }

    public String getEmail() {
        return email;
    }
}
