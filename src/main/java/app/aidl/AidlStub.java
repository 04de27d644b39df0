package app.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base for AIDL-style binder stubs. The variant selects which transaction handler a
 * subclass provides; this class handles the Binder dispatch plumbing.
 */
public abstract class AidlStub extends Binder implements IInterface {

    public final int mVariant;

    public AidlStub(String aInterfaceDescriptor, int aVariant) {
        mVariant = aVariant;
        // Lets queryLocalInterface return this stub directly to callers in the same process.
        attachInterface(this, aInterfaceDescriptor);
    }

    /** Transaction handler for variant 0; handles nothing unless overridden. */
    public boolean handleTransaction(int aServiceCallCode, Parcel aRequestParcel, Parcel aReplyParcel) {
        return false;
    }

    @Override
    public boolean onTransact(int aServiceCallCode, Parcel aRequestParcel, Parcel aReplyParcel, int aFlags)
            throws RemoteException {
        // Variants other than 0, 2 and 3 get only Binder's default handling.
        if (mVariant != 0 && mVariant != 2 && mVariant != 3) {
            return super.onTransact(aServiceCallCode, aRequestParcel, aReplyParcel, aFlags);
        }
        // Codes above 0x00ffffff are reserved for Binder itself; lower codes must carry this interface's token.
        if (aServiceCallCode > 0x00ffffff) {
            // A code Binder handles ends here. Unhandled high codes fall through to the variant
            // handler without an interface token check.
            if (super.onTransact(aServiceCallCode, aRequestParcel, aReplyParcel, aFlags)) {
                return true;
            }
        } else {
            aRequestParcel.enforceInterface(getInterfaceDescriptor());
        }
        switch (mVariant) {
            case 0:
                return handleTransaction(aServiceCallCode, aRequestParcel, aReplyParcel);
            case 2:
                return processTransaction(aServiceCallCode, aRequestParcel, aReplyParcel);
            // Variant 3 and only variant 3 reaches this branch.
            default:
                return performTransaction(aServiceCallCode, aRequestParcel, aReplyParcel);
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /** Transaction handler for variant 3; handles nothing unless overridden. */
    public boolean performTransaction(int aServiceCallCode, Parcel aRequestParcel, Parcel aReplyParcel) {
        return false;
    }

    /** Transaction handler for variant 2; handles nothing unless overridden. */
    public boolean processTransaction(int aServiceCallCode, Parcel aRequestParcel, Parcel aReplyParcel) {
        return false;
    }
}
