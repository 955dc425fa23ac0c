/*
 * Binder interface through which an InquireResultEntity is delivered to a listener that may live
 * in another process. A caller holding an IBinder gets an implementation from Stub.asInterface. In
 * the same process that is the Stub itself; otherwise it is a Proxy that writes the call into a
 * Parcel and transacts. On the receiving side, Stub.onTransact checks the descriptor token,
 * rebuilds the entity and calls its own onInquireResult. Proxy and Stub must agree on the layout:
 * the token, then a presence int, then the entity's own parcel form.
 */
package cn.dorvovan.smartconnect.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import cn.dorvovan.smartconnect.model.InquireResultEntity;

public interface IInquireResultListener extends IInterface {

    /**
     * Written as the interface token by Proxy and checked by onTransact. Both sides must use the
     * same string, or enforceInterface rejects the call.
     */
    String DESCRIPTOR = "cn.dorvovan.smartconnect.listener.IInquireResultListener";

    abstract class Stub extends Binder implements IInquireResultListener {
        /**
         * The only call code; Proxy sends it and onTransact switches on it.
         */
        static final int TRANSACTION_onInquireResult = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface returns it,
            // letting asInterface skip marshalling within one process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IInquireResultListener asInterface(IBinder iBinder) {
            if (iBinder == null) return null;
            IInterface iin = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IInquireResultListener) return (IInquireResultListener) iin;
            // No local implementation was found, so every call goes through transact on the remote
            // binder.
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() { return this; }

        private static class Proxy implements IInquireResultListener {
            private IBinder mRemote;

            Proxy(IBinder remote) { mRemote = remote; }

            @Override
            public IBinder asBinder() { return mRemote; }

            public String getInterfaceDescriptor() { return DESCRIPTOR; }

            @Override
            public void onInquireResult(InquireResultEntity result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A 1 marks a present entity followed by its parcel; a 0 stands for null and
                    // nothing follows. onTransact reads the same flag.
                    if (result != null) {
                        data.writeInt(1);
                        result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 make this a two-way call: it blocks until the Stub has written its
                    // reply.
                    mRemote.transact(TRANSACTION_onInquireResult, data, reply, 0);
                    // Rethrows on this side an exception that the Stub recorded in the reply.
                    reply.readException();
                } finally {
                    // Both parcels come from a pool; recycling them in finally returns them even
                    // when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user call codes carry a token; system codes such as INTERFACE_TRANSACTION do
            // not.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onInquireResult: {
                    // Mirrors the Proxy's presence flag: 0 gives null, otherwise CREATOR reads the
                    // entity from the remaining data.
                    InquireResultEntity result = data.readInt() != 0
                            ? InquireResultEntity.CREATOR.createFromParcel(data) : null;
                    onInquireResult(result);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * No-op implementation that has no binder.
     */
    class Default implements IInquireResultListener {
        @Override
        public void onInquireResult(InquireResultEntity result) throws RemoteException {}

        @Override
        public IBinder asBinder() { return null; }
    }

    void onInquireResult(InquireResultEntity result) throws RemoteException;
}
