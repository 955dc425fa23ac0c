/*
 * Defines the Binder IPC contract for a transaction inquiry service. Stub runs on the service
 * side: it checks the interface token, unpacks each incoming parcel and calls the matching
 * abstract method. Proxy runs on the client side: it packs the arguments and sends them through
 * the remote binder. asInterface chooses between the local object and a Proxy, and Default is a
 * do-nothing implementation. The two reserved calls are one-way and get no reply.
 * TransactionInquire is synchronous, sends a reference number and a listener binder, and its reply
 * carries only the exception status.
 */
package cn.dorvovan.smartconnect;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import cn.dorvovan.smartconnect.listener.IInquireResultListener;

public interface ISmartconnectService extends IInterface {

    /**
     * Interface token that every Proxy call writes and that onTransact enforces, so the client and
     * the service must hold the identical string.
     */
    String DESCRIPTOR = "cn.dorvovan.smartconnect.ISmartconnectService";

    abstract class Stub extends Binder implements ISmartconnectService {
        /**
         * Codes are consecutive from FIRST_CALL_TRANSACTION, with Register at +0, Request at +1
         * and Inquire at +2; Proxy and onTransact must agree on them, so reordering breaks peers
         * that were built against the old numbering.
         */
        static final int TRANSACTION___reserved_transactionRegister = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION___reserved_transactionRequest = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_TransactionInquire = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registers this object under DESCRIPTOR, so that queryLocalInterface in the same
            // process returns it directly instead of a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null; a binder from the same process returns the Stub itself with
         * no parceling; any other binder is wrapped in a Proxy that marshals every call.
         */
        public static ISmartconnectService asInterface(IBinder iBinder) {
            if (iBinder == null) return null;
            IInterface iin = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ISmartconnectService) return (ISmartconnectService) iin;
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() { return this; }

        private static class Proxy implements ISmartconnectService {
            /**
             * Binder of the remote service, which receives every transact call made by this Proxy.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) { mRemote = remote; }

            @Override
            public IBinder asBinder() { return mRemote; }

            public String getInterfaceDescriptor() { return DESCRIPTOR; }

            @Override
            public void __reserved_transactionRegister() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // FLAG_ONEWAY with a null reply means the call returns without waiting, so an
                    // exception on the service side never reaches this caller.
                    mRemote.transact(TRANSACTION___reserved_transactionRegister, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void __reserved_transactionRequest() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION___reserved_transactionRequest, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void TransactionInquire(String referenceNumber, IInquireResultListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                // A reply parcel is needed only here, because this call waits for the service to
                // finish.
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(referenceNumber);
                    // The listener travels as a binder so the service can call back into it; the
                    // write order of string then binder must match the read order in onTransact.
                    data.writeStrongInterface(listener);
                    mRemote.transact(TRANSACTION_TransactionInquire, data, reply, 0);
                    // Rethrows on this side any exception that the service reported in the reply.
                    reply.readException();
                } finally {
                    // Both parcels are recycled in finally, so they are returned to the pool even
                    // when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user transaction codes carry a token; system codes such as
            // INTERFACE_TRANSACTION are answered without enforceInterface.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers a descriptor query with the same token the proxies write.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION___reserved_transactionRegister:
                    // The one-way calls write nothing to the reply.
                    __reserved_transactionRegister();
                    return true;
                case TRANSACTION___reserved_transactionRequest:
                    __reserved_transactionRequest();
                    return true;
                case TRANSACTION_TransactionInquire: {
                    String referenceNumber = data.readString();
                    // A null binder gives a null listener, and the implementation receives it
                    // unchanged.
                    IInquireResultListener listener = IInquireResultListener.Stub.asInterface(data.readStrongBinder());
                    TransactionInquire(referenceNumber, listener);
                    // Marks success so that readException on the Proxy side returns normally.
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes that are not handled here fall through to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * Every method does nothing and asBinder returns null, so this class can stand in where no
     * service is bound.
     */
    class Default implements ISmartconnectService {
        @Override
        public void __reserved_transactionRegister() throws RemoteException {}

        @Override
        public void __reserved_transactionRequest() throws RemoteException {}

        @Override
        public void TransactionInquire(String referenceNumber, IInquireResultListener listener) throws RemoteException {}

        @Override
        public IBinder asBinder() { return null; }
    }

    void __reserved_transactionRegister() throws RemoteException;
    void __reserved_transactionRequest() throws RemoteException;
    void TransactionInquire(String referenceNumber, IInquireResultListener listener) throws RemoteException;
}
