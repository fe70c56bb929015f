/*
 * Marshals DataShareInterface calls into Parcels and sends them through the wrapped IBinder. Each
 * call first writes the same interface token and then its arguments in a fixed order, which the
 * receiving side must read back in that same order. N is sent one-way with no reply parcel. p and
 * S0 wait for a reply, rethrow any remote exception through readException, and then unpack their
 * result.
 */
package cn.jiguang.d;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import datashare.DataShareInterface;

final class a_2 implements DataShareInterface {
    private IBinder t;

    a_2(IBinder iBinder) {
        this.t = iBinder;
    }

    @Override // datashare.DataShareInterface
    public final void N(String str, String str2, Bundle bundle) throws RemoteException {
        Parcel parcelObtain = Parcel.obtain();
        try {
            parcelObtain.writeInterfaceToken("cn.jiguang.android.IDataShare");
            parcelObtain.writeString(str);
            parcelObtain.writeString(str2);
            // A leading 1 or 0 tells the receiver whether a Bundle follows, so a null bundle goes
            // out as just the 0.
            if (bundle != null) {
                parcelObtain.writeInt(1);
                bundle.writeToParcel(parcelObtain, 0);
            } else {
                parcelObtain.writeInt(0);
            }
            // Flag 1 is IBinder.FLAG_ONEWAY, so transact returns without waiting. No reply parcel
            // is passed, and remote errors are never seen here.
            this.t.transact(2, parcelObtain, null, 1);
        } finally {
            parcelObtain.recycle();
        }
    }

    @Override // datashare.DataShareInterface
    public final IBinder asBinder() {
        return this.t;
    }

    @Override // datashare.DataShareInterface
    public final Bundle p(String str, String str2, Bundle bundle) throws RemoteException {
        Parcel parcelObtain = Parcel.obtain();
        Parcel parcelObtain2 = Parcel.obtain();
        try {
            parcelObtain.writeInterfaceToken("cn.jiguang.android.IDataShare");
            parcelObtain.writeString(str);
            parcelObtain.writeString(str2);
            if (bundle != null) {
                parcelObtain.writeInt(1);
                bundle.writeToParcel(parcelObtain, 0);
            } else {
                parcelObtain.writeInt(0);
            }
            this.t.transact(3, parcelObtain, parcelObtain2, 0);
            parcelObtain2.readException();
            // The reply uses the same flag encoding as the request: a nonzero int means a Bundle
            // follows, and zero gives null.
            return parcelObtain2.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcelObtain2) : null;
        } finally {
            parcelObtain2.recycle();
            parcelObtain.recycle();
        }
    }

    @Override // datashare.DataShareInterface
    public final String S0(DataShareInterface dataShareInterface, String str) throws RemoteException {
        Parcel parcelObtain = Parcel.obtain();
        Parcel parcelObtain2 = Parcel.obtain();
        try {
            parcelObtain.writeInterfaceToken("cn.jiguang.android.IDataShare");
            // Sends the other interface's binder so the remote side holds a reference it can call
            // back on; a null interface is written as a null binder.
            parcelObtain.writeStrongBinder(dataShareInterface != null ? dataShareInterface.asBinder() : null);
            parcelObtain.writeString(str);
            this.t.transact(4, parcelObtain, parcelObtain2, 0);
            parcelObtain2.readException();
            return parcelObtain2.readString();
        } finally {
            parcelObtain2.recycle();
            parcelObtain.recycle();
        }
    }
}
