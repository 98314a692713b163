/*
 * A Binder interface that declares two remote calls. Stub registers itself under the descriptor
 * string, so a local lookup with that descriptor finds the stub. asBinder returns the stub itself,
 * and subclasses supply the two methods.
 */
package cn.elnevo.rtoaapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * XmppService的绑定接口（AIDL形式）
 */
public interface ProgressConnection extends IInterface {

    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException;

    String getProName() throws RemoteException;

    abstract class Stub extends Binder implements ProgressConnection {
        private static final String DESCRIPTOR = "cn.elnevo.rtoaapp.ProgressConnection";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
