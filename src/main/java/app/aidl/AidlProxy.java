package app.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side base for AIDL-style remote interface proxies. Wraps the remote {@link IBinder}
 * and provides transaction-issuing helpers for proxy implementations.
 */
public abstract class AidlProxy implements IInterface {

    public final int mVariant;
    public final IBinder mRemote;
    public final String mDescriptor;

    public AidlProxy(IBinder aRemote, String aInterfaceDescriptor, int aVariant) {
        mVariant = aVariant;
        mRemote = aRemote;
        mDescriptor = aInterfaceDescriptor;
    }

    /** Returns a Parcel prepared with the interface token, ready for write calls. */
    public Parcel newRequestParcel() {
        // The caller owns this Parcel only until it is passed to a transact method below, which
        // always recycles it.
        Parcel dataAccumulator = Parcel.obtain();
        dataAccumulator.writeInterfaceToken(mDescriptor);
        return dataAccumulator;
    }

    /**
     * Sends {@code aParcel} with {@code aServiceCallCode} and discards the reply. A
     * RemoteException is rethrown without being declared.
     */
    public void transactVoid(Parcel aParcel, int aServiceCallCode) {
        // Both parcels are recycled in finally even when the call fails, so aParcel must not be
        // reused afterwards. readException rethrows an exception the remote side wrote into the
        // reply.
        try {
            Parcel replyAccumulator = Parcel.obtain();
            try {
                mRemote.transact(aServiceCallCode, aParcel, replyAccumulator, 0);
                replyAccumulator.readException();
            } finally {
                aParcel.recycle();
                replyAccumulator.recycle();
            }
        } catch (RemoteException e) {
            throw sneakyThrow(e);
        }
    }

    /** Same as {@link #transactVoid}. */
    public void transactAndCheck(Parcel aParcel, int aServiceCallCode) {
        try {
            Parcel replyAccumulator = Parcel.obtain();
            try {
                mRemote.transact(aServiceCallCode, aParcel, replyAccumulator, 0);
                replyAccumulator.readException();
            } finally {
                aParcel.recycle();
                replyAccumulator.recycle();
            }
        } catch (RemoteException e) {
            throw sneakyThrow(e);
        }
    }

    /** Sends {@code aParcel} and discards the reply, declaring RemoteException. */
    public void transactSilent(Parcel aParcel, int aServiceCallCode) throws RemoteException {
        Parcel replyAccumulator = Parcel.obtain();
        try {
            mRemote.transact(aServiceCallCode, aParcel, replyAccumulator, 0);
            replyAccumulator.readException();
        } finally {
            aParcel.recycle();
            replyAccumulator.recycle();
        }
    }

    /**
     * Sends {@code aParcel} and returns the reply. The caller is responsible for recycling
     * the returned Parcel after reading. On a RuntimeException the reply is recycled and
     * the exception rethrown.
     */
    public Parcel transactForReply(Parcel aParcel, int aServiceCallCode) throws RemoteException {
        // On success the reply is returned unrecycled. A RuntimeException, including one rethrown
        // by readException, recycles it first. The request parcel is always recycled.
        Parcel replyAccumulator = Parcel.obtain();
        try {
            mRemote.transact(aServiceCallCode, aParcel, replyAccumulator, 0);
            replyAccumulator.readException();
        } catch (RuntimeException e) {
            replyAccumulator.recycle();
            throw e;
        } finally {
            aParcel.recycle();
        }
        return replyAccumulator;
    }

    /** Same as {@link #transactForReply}. */
    public Parcel transactForResult(Parcel aParcel, int aServiceCallCode) throws RemoteException {
        return transactForReply(aParcel, aServiceCallCode);
    }

    @Override
    public final IBinder asBinder() {
        return mRemote;
    }

    /**
     * The unchecked cast is erased, so the checked exception escapes without a throws clause. The
     * return type lets callers write "throw sneakyThrow(e)", so the compiler sees the branch end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
