package app.auth;

import android.accounts.Account;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import app.odoo.sync2.ExtensionEntry;
import app.util.ParcelUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.SignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

/** Parcelable creator for GoogleSignInAccount, GoogleSignInOptions or SignInAccount, chosen by kind. */
public final class AuthParcelCreator implements Parcelable.Creator {
    public final int kind;

    public AuthParcelCreator(int kind) { this.kind = kind; }

    @Override public Object[] newArray(int size) {
        switch (kind) {
            case 0: return new GoogleSignInAccount[size];
            case 1: return new GoogleSignInOptions[size];
            default: return new SignInAccount[size];
        }
    }

    @Override public Object createFromParcel(Parcel p) {
        switch (kind) {
            case 0:
                int v0 = ParcelUtils.beginHeader(p);
                String idToken0 = null;
                String userId0 = null;
                String email0 = null;
                String displayName0 = null;
                Uri photoUrl0 = null;
                String tokenId0 = null;
                String serverAuthCode0 = null;
                ArrayList grantedScopes0 = null;
                String givenName0 = null;
                String familyName0 = null;
                long expirationTime = 0L;
                int versionCode0 = 0;
                while (p.dataPosition() < v0) {
                    int v2 = p.readInt();
                    switch ((char) v2) {
                        case 1:
                            versionCode0 = ParcelUtils.readIntField(p, v2);
                            break;
                        case 2:
                            idToken0 = ParcelUtils.readStringField(p, v2);
                            break;
                        case 3:
                            userId0 = ParcelUtils.readStringField(p, v2);
                            break;
                        case 4:
                            email0 = ParcelUtils.readStringField(p, v2);
                            break;
                        case 5:
                            displayName0 = ParcelUtils.readStringField(p, v2);
                            break;
                        case 6:
                            photoUrl0 = (Uri) ParcelUtils.readParcelableField(p, v2, Uri.CREATOR);
                            break;
                        case 7:
                            tokenId0 = ParcelUtils.readStringField(p, v2);
                            break;
                        case 8:
                            expirationTime = ParcelUtils.readLongField(p, v2);
                            break;
                        case 9:
                            serverAuthCode0 = ParcelUtils.readStringField(p, v2);
                            break;
                        case 10:
                            grantedScopes0 = ParcelUtils.readListField(p, v2, Scope.CREATOR);
                            break;
                        case 11:
                            givenName0 = ParcelUtils.readStringField(p, v2);
                            break;
                        case 12:
                            familyName0 = ParcelUtils.readStringField(p, v2);
                            break;
                        default:
                            ParcelUtils.skipField(p, v2);
                            break;
                    }
                }
                ParcelUtils.finishHeader(p, v0);
                return new GoogleSignInAccount(
                    versionCode0,
                    idToken0,
                    userId0,
                    email0,
                    displayName0,
                    photoUrl0,
                    tokenId0,
                    expirationTime,
                    serverAuthCode0,
                    grantedScopes0,
                    givenName0,
                    familyName0
                );
            case 1:
                int v1 = ParcelUtils.beginHeader(p);
                ArrayList extensions1 = null;
                ArrayList scopes1 = null;
                Account account1 = null;
                String logSessionId1 = null;
                String serverClientId1 = null;
                String nonce1 = null;
                int versionCode1 = 0;
                boolean forceCodeForRefreshToken = false;
                boolean serverAuthRequested = false;
                boolean idTokenRequested = false;
                while (p.dataPosition() < v1) {
                    int v2 = p.readInt();
                    switch ((char) v2) {
                        case 1:
                            versionCode1 = ParcelUtils.readIntField(p, v2);
                            break;
                        case 2:
                            scopes1 = ParcelUtils.readListField(p, v2, Scope.CREATOR);
                            break;
                        case 3:
                            account1 = (Account) ParcelUtils.readParcelableField(p, v2, Account.CREATOR);
                            break;
                        case 4:
                            forceCodeForRefreshToken = ParcelUtils.readBooleanField(p, v2);
                            break;
                        case 5:
                            serverAuthRequested = ParcelUtils.readBooleanField(p, v2);
                            break;
                        case 6:
                            idTokenRequested = ParcelUtils.readBooleanField(p, v2);
                            break;
                        case 7:
                            serverClientId1 = ParcelUtils.readStringField(p, v2);
                            break;
                        case 8:
                            nonce1 = ParcelUtils.readStringField(p, v2);
                            break;
                        case 9:
                            extensions1 = ParcelUtils.readListField(p, v2, ExtensionEntry.CREATOR);
                            break;
                        case 10:
                            logSessionId1 = ParcelUtils.readStringField(p, v2);
                            break;
                        default:
                            ParcelUtils.skipField(p, v2);
                            break;
                    }
                }
                ParcelUtils.finishHeader(p, v1);
                return new GoogleSignInOptions(
                    versionCode1,
                    scopes1,
                    account1,
                    forceCodeForRefreshToken,
                    serverAuthRequested,
                    idTokenRequested,
                    serverClientId1,
                    nonce1,
                    GoogleSignInOptions.c(extensions1),
                    logSessionId1
                );
            default:
                int v = ParcelUtils.beginHeader(p);
                String email = "";
                GoogleSignInAccount signInAccount = null;
                String idToken = "";
                while (p.dataPosition() < v) {
                    int v2 = p.readInt();
                    switch ((char) v2) {
                        case '\u0004':
                            email = ParcelUtils.readStringField(p, v2);
                            break;
                        case 7:
                            signInAccount = (GoogleSignInAccount) ParcelUtils.readParcelableField(p, v2, GoogleSignInAccount.CREATOR);
                            break;
                        case 8:
                            idToken = ParcelUtils.readStringField(p, v2);
                            break;
                        default:
                            ParcelUtils.skipField(p, v2);
                            break;
                    }
                }
                ParcelUtils.finishHeader(p, v);
                return new SignInAccount(email, signInAccount, idToken);
        }
    }
}
