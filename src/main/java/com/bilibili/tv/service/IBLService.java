/*
 * Defines a one-method Binder interface that returns a login URL string. It has a Stub that a
 * service subclasses and a Proxy that callers in other processes use. asInterface returns the Stub
 * itself when the binder lives in the caller's process, and otherwise wraps it in a Proxy. The
 * Proxy writes the descriptor token, sends TRANSACTION_getLoginUrl and reads back either an
 * exception or the string. The Stub's onTransact produces that reply by calling getLoginUrl.
 */
package com.bilibili.tv.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of {@link BLService}, written the way the aidl tool lays out
 * {@code interface IBLService { String getLoginUrl(); }}.
 */
public interface IBLService extends IInterface {

    public static abstract class Stub extends Binder implements IBLService {

        private static final String DESCRIPTOR = "com.bilibili.tv.service.IBLService";

        /**
         * The Proxy and onTransact must agree on this code; calls with any other code fall through
         * to Binder's default handling.
         */
        static final int TRANSACTION_getLoginUrl = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IBLService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface finds the object registered by attachInterface in the
            // constructor only when the binder is in this process; a remote binder yields null and
            // gets a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IBLService) {
                return (IBLService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getLoginUrl: {
                    // Checks the token written by writeInterfaceToken in the Proxy, so a caller
                    // with a different descriptor fails before getLoginUrl runs.
                    data.enforceInterface(DESCRIPTOR);
                    String result = this.getLoginUrl();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IBLService {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public String getLoginUrl() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getLoginUrl, data, reply, 0);
                    // Rethrows an exception the remote side wrote in place of writeNoException, so
                    // the string is read only after a successful call.
                    reply.readException();
                    result = reply.readString();
                } finally {
                    // Both parcels are recycled even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }

    public String getLoginUrl() throws RemoteException;
}
